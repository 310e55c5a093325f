/*
 * Blocking UDP endpoint built on java.net.DatagramSocket. The constructor binds the socket and
 * prepares a ReceiveLoop thread, register starts that thread so incoming datagrams reach the
 * listener, and sendTo writes through one shared packet. Closing interrupts the thread and closes
 * the socket, which also ends a receive that is blocked.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BioUdpSocket extends DatagramConnection {
	static final Logger logger = LoggerFactory.getLogger(BioUdpSocket.class);

	/**
	 * Reused for every send, so sendTo synchronizes on it while filling and sending it.
	 */
	private final DatagramPacket sendPacket = new DatagramPacket(Constants.empty, 0);

	final DatagramSocket socket;
	private final InetSocketAddress localAddress;
	private final Thread thread;

	public BioUdpSocket(InetSocketAddress bindAddress, NetworkGroup group) {
		super(group);

		try {
			socket = new DatagramSocket(bindAddress);
			localAddress = (InetSocketAddress) socket.getLocalSocketAddress();
			name = localAddress.toString();
			// Created here but started only in register, after super.register has run.
			thread = new Thread(new ReceiveLoop(this), name);
			if (logger.isDebugEnabled()) {
				Logger logger = BioUdpSocket.logger;
				String name = this.name;
			}
		}
		catch (Throwable throwable) {
			// Passes checked exceptions such as SocketException on without declaring them.
			throw rethrowUnchecked(throwable);
		}
	}

	@Override
	public final InetSocketAddress getLocalAddress() {
		return localAddress;
	}

	@Override
	public final DatagramSocket getSocket() {
		return socket;
	}

	@Override
	public final void register(DataListener listener) {
		super.register(listener);

		// A Thread can start only once, so a second register call throws
		// IllegalThreadStateException.
		thread.setPriority(group.getThreadPriority());
		thread.start();
	}

	@Override
	public final boolean doClose() {
		if (!super.doClose()) {
			return false;
		}

		thread.interrupt();

		try {
			socket.close();
		}
		catch (Exception e) {
			logger.warn("An error occurred while closing channel", e);
		}

		return true;
	}

	@Override
	public final void onClosing() {
		super.onClosing();
		thread.interrupt();
	}

	@Override
	public final void sendTo(InetSocketAddress address, ByteBuffer buffer) throws IOException {
		byte[] data;
		int offset;
		int remaining;
		// Array-backed buffers are sent in place from position to limit; direct buffers are copied
		// into a new array. For example, arrayOffset 4 and position 10 send from array index 14.
		if (buffer.hasArray()) {
			data = buffer.array();
			offset = buffer.arrayOffset();
			offset += buffer.position();
			remaining = buffer.remaining();
		}
		else {
			remaining = buffer.remaining();
			offset = 0;
			data = new byte[remaining];
			buffer.get(data);
		}

		synchronized (sendPacket) {
			sendPacket.setData(data, offset, remaining);
			sendPacket.setSocketAddress(address);
			socket.send(sendPacket);
		}
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
