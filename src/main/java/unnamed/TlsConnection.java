package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import javax.net.ssl.SSLSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main connection: one TLS socket carrying PacketHandler frames, read by a thread of its own.
 * A server wraps each accepted SSLSocket the same way and starts it in server mode, so that it
 * waits for the client's login frame.
 */
public class TlsConnection extends BaseConnection {
	private static final Logger LOG = LoggerFactory.getLogger(TlsConnection.class);

	private final SSLSocket socket;

	public TlsConnection(SSLSocket socket, TaskScheduler scheduler, ConnectionErrorListener errorListener) throws IOException {
		super(scheduler, "TLS " + socket.getRemoteSocketAddress(), errorListener);
		this.socket = socket;
		input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	@Override
	public final void start(boolean server, PacketHandler handler) throws IOException {
		super.start(server, handler);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// frames are read until the socket ends or fails
				try {
					while (getHandler().receive(input)) {
					}
					throw new EOFException("Closed by peer");
				}
				catch (Exception e) {
					onError(e);
				}
			}
		}, name).start();
	}

	@Override
	public final void setTimeouts(long readTimeout, long idleTimeout) {
		super.setTimeouts(readTimeout, idleTimeout);
		try {
			socket.setSoTimeout((int) readTimeout);
		}
		catch (SocketException e) {
			LOG.warn("Cannot set read timeout on {}", name, e);
		}
	}

	/**
	 * Closes and reports the connection; errors after a close are the close's own.
	 */
	@Override
	protected final void onError(Exception e) {
		if (closed) {
			return;
		}
		LOG.info("Connection {} failed", name, e);
		close();
		if (errorListener != null) {
			errorListener.onConnectionError(this);
		}
	}

	@Override
	public final void close() {
		super.close();
		try {
			socket.close();
		}
		catch (IOException e) {
			LOG.info("An error occurred while closing {}", name, e);
		}
	}

	@Override
	public final InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) socket.getLocalSocketAddress();
	}

	@Override
	public final InetSocketAddress getRemoteAddress() {
		return (InetSocketAddress) socket.getRemoteSocketAddress();
	}

	@Override
	public final boolean isSecureLogin() {
		return true;
	}

	@Override
	public String toString() {
		return name;
	}
}
