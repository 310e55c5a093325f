package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * A connection in both of its roles. As a transport it carries PacketHandler frames (TlsConnection,
 * started with a PacketHandler) or selector-driven bytes (started with a ChannelSelector). As an XML
 * stream it feeds the bytes read for it to the parser and sends its stanzas with sendPacket;
 * ServerConnection is such a stream whose transport is one slot of the main connection.
 */
public abstract class BaseConnection extends XmppConnection2 {

	/**
	 * Set once the application has finished starting.
	 */
	public static boolean appInitialized;

	protected String name;
	protected final ConnectionErrorListener errorListener;
	protected volatile boolean closed;
	protected ChannelSelector selector;
	/**
	 * Frame streams of a socket transport, read and written by its PacketHandler.
	 */
	protected DataInputStream input;
	protected DataOutputStream output;
	private PacketHandler handler;
	long idleTimeout;
	/**
	 * Status text of this stream, such as why its login failed.
	 */
	public String statusMessage;
	/**
	 * True until the first bytes of a new stream are read.
	 */
	private boolean started = true;

	protected BaseConnection(TaskScheduler scheduler) {
		this(scheduler, null, null);
	}

	protected BaseConnection(TaskScheduler scheduler, String name, ConnectionErrorListener errorListener) {
		super(scheduler);
		this.name = name;
		this.errorListener = errorListener;
	}

	/**
	 * Starts a frame transport. A client sends its login frame; a server (the accepting end) waits
	 * for the peer's.
	 */
	public void start(boolean server, PacketHandler handler) throws IOException {
		this.handler = handler;
		onStart();
		if (!server) {
			handler.sendLogin();
		}
	}

	/**
	 * Starts a selector-driven transport.
	 */
	public void start(boolean server, ChannelSelector selector) throws IOException {
		this.selector = selector;
		onStart();
	}

	public final PacketHandler getHandler() {
		return handler;
	}

	/**
	 * Read timeout and idle interval, in ms; a socket transport applies the read timeout.
	 */
	public void setTimeouts(long readTimeout, long idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	/**
	 * Null while this connection has no socket of its own.
	 */
	public InetSocketAddress getLocalAddress() {
		return null;
	}

	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (handler != null) {
			handler.onClose();
		}
		onClose();
	}

	public final String getStatusText() {
		return statusMessage;
	}

	/**
	 * Whether bytes read for this stream reach its parser.
	 */
	protected boolean allowsReads() {
		return true;
	}

	/**
	 * Whether this stream's stanzas go out.
	 */
	protected boolean allowsWrites() {
		return true;
	}

	/**
	 * The stream was opened by its account and may log in.
	 */
	protected void onOpen() {
	}

	/**
	 * The transport started, or TLS starts on it.
	 */
	protected void onStart() {
	}

	/**
	 * Nothing went either way for the idle interval.
	 */
	protected void onIdle() {
	}

	protected void onClose() {
	}

	/**
	 * The server bound the stream to the jid.
	 */
	protected void onReady(String jid) {
		onBind(jid);
	}

	/**
	 * The stream failed, with the reason shown to the user.
	 */
	protected void onFailure(String message) {
		statusMessage = message;
	}

	/**
	 * The main connection came up: the server begins this stream anew.
	 */
	final void onConnected() {
		resetParser();
		started = true;
	}

	protected final boolean isStarted() {
		return started;
	}

	/**
	 * Feeds bytes read for this stream to its XML parser.
	 */
	protected final void write(ByteBuffer buffer) {
		started = false;
		if (allowsReads()) {
			ensureParser();
			processBuffer(buffer);
		}
	}

	@Override
	public final void sendBytes(byte[] data, byte type) {
		if (allowsWrites()) {
			sendPacket(data, type);
		}
	}

	/**
	 * Sends one packet of this stream; on a frame transport it goes as a one-way frame on slot 0.
	 */
	public void sendPacket(byte[] data, byte type) {
		handler.invoke((short) (type & 0xff), data, false);
	}

	/**
	 * Logs in again with the record, after a close.
	 */
	public final void openStream(CallHistoryRecord record) throws IOException {
		connect(record);
	}

	/**
	 * A closed stream may be connected again.
	 */
	@Override
	protected boolean canRestart() {
		return closed;
	}

	@Override
	protected void startConnecting() {
		closed = false;
		resetParser();
		started = true;
		onOpen();
	}

	/**
	 * A stream error is reported as a failure and the stream stays for the next connection.
	 */
	@Override
	protected boolean tryReconnect() {
		String error = streamError;
		if (error == null) {
			return false;
		}
		streamError = null;
		onFailure(error);
		return true;
	}

	/**
	 * The server's ready state (onReady) stands for the stream being ready.
	 */
	@Override
	protected void onStreamReady() {
	}
}
