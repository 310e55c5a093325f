package unnamed;

import java.net.InetSocketAddress;

/* A server connection that reads and writes only while it is active.
 */
public final class ManagedConnection extends ServerConnection {
	
	/* reads and writes are allowed only while active */
	boolean active;
	
	protected ManagedConnection(ConnectionService owner, int slot, CallHistoryRecord record) {
		super(owner, slot, record);
	}
	
	@Override
	protected final boolean allowsWrites() {
		return active;
	}
	
	@Override
	protected final boolean allowsReads() {
		return active;
	}
	
	@Override
	protected final void onOpen() {
		// On open, the owner is asked to activate this stream.
		owner.activateStream(this);
	}
	
	@Override
	public final void close() {
		// Deactivated before the base class closes, so the owner stops using it first.
		owner.deactivateStream(this);
		super.close();
	}
	
	@Override public final InetSocketAddress getRemoteAddress() {
		return owner.getLocalAddress();
	}
	
	@Override
	protected final void onFailure(String message) {
		// Failures are passed up to the owner as errors.
		super.onFailure(message);
		owner.reportError();
	}
}
