package unnamed;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * A UDP socket of the media path (BioUdpSocket, NioUdpSocket). Its listener gets every datagram
 * received; close runs doClose once.
 */
public abstract class DatagramConnection {
	protected final NetworkGroup group;
	protected String name;
	protected DataListener listener;
	protected volatile boolean closing;
	protected volatile boolean closed;

	protected DatagramConnection(NetworkGroup group) {
		this.group = group;
	}

	public abstract InetSocketAddress getLocalAddress();

	public abstract DatagramSocket getSocket();

	public abstract void sendTo(InetSocketAddress address, ByteBuffer buffer) throws IOException;

	/**
	 * Sets the listener and starts receiving.
	 */
	public void register(DataListener listener) {
		this.listener = listener;
	}

	/**
	 * The socket is about to close; it no longer takes writes.
	 */
	public void onClosing() {
		closing = true;
	}

	/**
	 * Marks the socket closed; only the first caller gets true and releases it.
	 */
	public boolean doClose() {
		synchronized (this) {
			if (closed) {
				return false;
			}
			closed = true;
		}
		return true;
	}

	public final void close() {
		doClose();
	}

	public final String getDescription() {
		return name;
	}
}
