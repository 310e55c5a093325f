/*
 * Non-blocking UDP endpoint on a DatagramChannel driven by a NetworkGroup. The constructor binds
 * the channel in non-blocking mode, register hands it to the group, and receive drains every
 * waiting datagram into one reused direct buffer and passes each to the listener. stop makes
 * receive ignore later events, and doClose closes the channel and unregisters it from the group.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NioUdpSocket extends DatagramConnection implements SelectableHandler {
	private static final Logger logger = LoggerFactory.getLogger(NioUdpSocket.class);

	private final DatagramChannel channel;
	private final InetSocketAddress localAddress;

	private boolean stopped;
	private final ByteBuffer receiveBuffer;

	public NioUdpSocket(InetSocketAddress bindAddress, NetworkGroup group) throws SocketException {
		this(bindAddress, group, (byte) 0);
	}

	private NioUdpSocket(InetSocketAddress bindAddress, NetworkGroup group, byte unused) throws SocketException {
		// Datagrams longer than this 1400-byte direct buffer are truncated by
		// DatagramChannel.receive.
		this(bindAddress, ByteBuffer.allocateDirect(1400), group);
	}

	private NioUdpSocket(InetSocketAddress bindAddress, ByteBuffer receiveBuffer, NetworkGroup group) throws SocketException {
		super(group);

		try {
			DatagramChannel channel = DatagramChannel.open();
			// Non-blocking mode is needed before a selector can take the channel, and it makes
			// receive return null when nothing is waiting.
			channel.configureBlocking(false);
			channel.socket().bind(bindAddress);
			this.channel = channel;

			localAddress = (InetSocketAddress) this.channel.socket().getLocalSocketAddress();
			name = localAddress.toString();
			this.receiveBuffer = receiveBuffer;

			if (logger.isDebugEnabled()) {
				Logger logger = NioUdpSocket.logger;
				String name = this.name;
			}
		}
		catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	@Override
	public final InetSocketAddress getLocalAddress() {
		return localAddress;
	}

	@Override
	public final void register(DataListener listener) {
		super.register(listener);

		try {
			group.register(this);
		}
		catch (IOException e) {
			// If the group refuses it, the socket is closed rather than left open with no reader.
			logger.warn("Already closed?", e);
			close();
		}
	}

	@Override
	public final DatagramSocket getSocket() {
		return channel.socket();
	}

	@Override
	public final SelectableChannel getChannel() {
		return channel;
	}

	@Override
	public final void sendTo(InetSocketAddress address, ByteBuffer buffer) {
		try {
			try {
				channel.send(buffer, address);
			}
			catch (NoRouteToHostException e) {
				// The message names the destination, and the original exception is kept as the
				// cause.
				NoRouteToHostException noRouteToHostException = new NoRouteToHostException("No route to " + address);
				noRouteToHostException.initCause(e);
				throw noRouteToHostException;
			}
		}
		catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	@Override
	public final void receive(SelectionKey key) throws IOException {
		// Returns early after stop, or when the key is cancelled or not ready to read.
		if (stopped || !key.isValid() || !key.isReadable()) {
			return;
		}

		// Loops until no datagram is left, so one readiness event drains the whole queue.
		do {
			((Buffer) receiveBuffer).position(0);
			((Buffer) receiveBuffer).limit(receiveBuffer.capacity());
			// The buffer is reset to full capacity before each receive, which returns null once
			// the queue is empty.
			SocketAddress address = channel.receive(receiveBuffer);
			if (address == null) {
				Logger logger = NioUdpSocket.logger;
				return;
			}
			((Buffer) receiveBuffer).flip();

			if (!(address instanceof InetSocketAddress)) {
				logger.warn("{} is not internet address", address);
				continue;
			}

			// The listener sees the buffer only during this call; the next iteration overwrites
			// it, so anything kept must be copied.
			listener.onReceive((InetSocketAddress) address, receiveBuffer);
			// Stops if the listener closed the channel, since a further receive would throw.
			if (!channel.isOpen()) {
				return;
			}
		} while (true);
	}

	@Override
	public final void stop() {
		stopped = true;
	}

	@Override
	public final void onClosing() {
		super.onClosing();

		try {
			group.register(this);
		}
		catch (IOException e) {
			logger.warn("An error occurred while closing channel", e);
		}
	}

	@Override
	public final boolean doClose() {
		if (!super.doClose()) {
			return false;
		}

		try {
			group.register(this);
		}
		catch (Exception e) {
			logger.warn("An error occurred while deregistering channel (pre-close)", e);
		}

		try {
			channel.close();
		}
		catch (IOException e) {
			logger.warn("An error occurred while closing channel", e);
		}

		group.unregister(this);
		return true;
	}

	@Override
	public final int canWrite() {
		// 1 while open, 0 once closing or closed.
		return (closed || closing) ? 0 : 1;
	}

	@Override
	public final boolean isOpen() {
		return !closed;
	}

	@Override
	public final String toString() {
		return "NonBlockingUDP: " + name;
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
