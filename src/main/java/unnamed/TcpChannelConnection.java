/*
 * Base for a TCP connection driven by a NetworkGroup selector. In server mode start registers the
 * connection with the group. In client mode it uses a known remote address, parsed address bytes,
 * or a DNS lookup handled by AddressResolveCallback, then connect2 starts a non-blocking connect.
 * An optional SSLEngine is held atomically and cleared on close.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TcpChannelConnection extends BaseConnection implements StreamConnection, SelectableHandler {
	private static final Logger logger = LoggerFactory.getLogger(TcpChannelConnection.class);

	/**
	 * Thread-locals give each thread its own pool, so no pool is shared across threads.
	 */
	private static final ThreadLocal<BufferPool> readBuffers = new ReadBufferLocal();
	private static final ThreadLocal<BufferPool> writeBuffers = new WriteBufferLocal();

	private static ConstructorToken marker = new ConstructorToken();

	/**
	 * Atomic, so releaseEngine clears a given engine only once even if close runs again; readTo
	 * treats null as closed.
	 */
	private AtomicReference<SSLEngine> engine = new AtomicReference<SSLEngine>();

	public static Logger getLogger() {
		return logger;
	}

	InetSocketAddress remoteAddress;

	private AtomicInteger pendingCount = new AtomicInteger();

	@Override
	public final InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) ((SocketChannel) null).socket().getLocalSocketAddress();
	}

	@Override
	public final void handleRead(ByteBuffer  byteBuffer) {
		if (closed) {
		}
	}

	@Override
	public final void start(boolean server, ChannelSelector channelSelector) throws IOException {
		Logger logger = TcpChannelConnection.logger;
		// Server mode needs a preset remoteAddress, so this check comes before super.start.
		if (server && remoteAddress == null) {
			throw new IllegalStateException("Cannot start " + this + " in server mode - you must use constructor which takes InetSocketAddress");
		}

		super.start(server, channelSelector);
		if (server) {
			((NetworkGroup) null).register(this);
		}
		else {
			// A known address connects at once; otherwise address bytes are parsed first, and DNS
			// is the fallback.
			if (remoteAddress != null) {
				connect2();
			}
			else {
				byte[] addressBytes = AddressUtil.parseAddressQuiet(null, true);
				if (addressBytes != null) {
					InetAddress byAddress;
					try {
						byAddress = InetAddress.getByAddress(addressBytes);
					}
					catch (IOException e) {
						TcpChannelConnection.logger.warn(new StringBuilder("Cannot create InetAddress from ").append((String) null).toString(), e);
						close();
						return;
					}

					remoteAddress = new InetSocketAddress(byAddress, 0);
					try {
						connect2();
					}
					catch (IOException e) {
						TcpChannelConnection.logger.warn("Cannot connect to " + byAddress + ":" + 0, e);
						close();
					}
				}
				else {
					ConstructorToken token = TcpChannelConnection.marker;
					// Both outcomes go through the callback: a resolved address connects, and an
					// UnknownHostException becomes null, which the callback treats as failure and
					// closes.
					ResultHandler<InetAddress> resultHandler = new AddressResolveCallback(this);
					try {
						InetAddress address = DnsResolver.resolveOne(null);

						resultHandler.accept(address);
					}
					catch (UnknownHostException e) {
						resultHandler.accept(null);
					}
				}
			}
		}
	}

	final void connect2() throws ClosedChannelException {
		try {
			logger.info("Trying to connect to {}", this);
			if (remoteAddress.getAddress().isAnyLocalAddress()) {
				throw new IOException("It's impossible to connect to " + remoteAddress);
			}

			// connect returns true only when the connection completes at once; otherwise the
			// pending connect is left to the scheduler and the group.
			if (((SocketChannel) null).connect(remoteAddress)) {
				synchronized (this) {
				}
			}
			else {
				scheduler.scheduleAfter(null, 0L, false);
				((NetworkGroup) null).register(this);
			}
		}
		catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	private synchronized void releaseEngine() {
		SSLEngine sslEngine = engine.get();
		if (sslEngine != null) {
			// compareAndSet lets only one caller release a given engine.
			if (engine.compareAndSet(sslEngine, null)) {
				writeBuffers.get();
				readBuffers.get();
			}
		}
	}

	@Override
	public final synchronized void onClose() {
	}

	@Override
	public final int readTo(ByteBuffer headerBuffer) {
		try {
			SSLEngine localSslEngine = engine.get();
			if (localSslEngine == null) {
				// A released engine is reported as end of stream.
				throw new EOFException("Already Closed");
			}

			try {
				headerBuffer.remaining();
				return 0;
			}
			catch (RuntimeException e) {
				logger.warn("Oppsss! Cannot process readTo", e);
				IOException exception = new IOException();
				exception.initCause(e);
				throw exception;
			}
		}
		catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
	}

	protected final void ensureOpen() throws EOFException {
		ChannelSelector selector = this.selector;
		// Without a selector the connection has not been started, so it counts as not yet open.
		if (selector == null) {
			throw new EOFException("Not yet open");
		}

		selector.register(this);
	}

	@Override
	public final SelectableChannel getChannel() {
		return null;
	}

	@Override
	public final void cancelKey(SelectionKey key) {
		logger.info("Invoked to process key after connection fully closed {} - will just cancel key", this);
		try {
			// The handler is detached before the key is cancelled, so the selector stops
			// dispatching to this closed connection.
			key.attach(null);
			key.cancel();
		}
		catch (Exception e) {
			logger.info("Error during attempt to cancel closed key on " + this, e);
		}
	}

	@Override
	public String toString() {
		return "<NIO: " + name + ">";
	}

	@Override
	public final synchronized void close() {
		releaseEngine();
		super.close();
	}

	@Override
	public final int getState() {
		// 1 while any pending operation is counted, else 0.
		return pendingCount.get() != 0 ? 1 : 0;
	}

	@Override
	public final boolean hasPendingData() {
		return false;
	}

	protected TcpChannelConnection() {
		super(null, null, null);
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
