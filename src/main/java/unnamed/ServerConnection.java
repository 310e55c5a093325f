/*
 * Connection for one account slot owned by a ConnectionService. The constructor wires in a
 * BindStateListener as the login handler. Ready and reconnect notices fire events. Outgoing
 * packets go to the owner tagged with the slot, except at priorities -101, -100 and 10, which are
 * dropped. When isStarted reports true, writeStream writes the XML stream header before the data.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* 
 * Represents one jabber account. Incoming XML traffic assumed to be handled elsewhere
 */
public class ServerConnection extends BaseConnection {
	
	private static final Logger LOG = LoggerFactory.getLogger(ServerConnection.class);
	
	protected final ConnectionService owner;
	public final int slot;
	
	
	public ServerConnection(ConnectionService owner, int slot, CallHistoryRecord record) {
		super(owner.scheduler);
		this.owner = owner;
		this.slot = slot;
		this.config = record;
		// The listener uses sender as its IqRouter. registerListeners subscribes it to
		// 'connection' stanzas.
		BindStateListener listener = new BindStateListener(this, sender);
		tlsHandler = listener;
		listener.registerListeners();
	}
	
	@Override
	protected boolean allowsWrites() {
		return true;
	}
	
	@Override
	protected boolean allowsReads() {
		return true;
	}
	
	@Override
	protected void onOpen() { }
	
	@Override
	public final boolean isSecureLogin() {
		return true;
	}
	
	
	/* IO error happened */
	@Override
	protected final void onError(Exception e) {
		LOG.warn("Received unepected exception, restarting the service", e);
		ErrorReporter.report("Received unexpected exception " + e);
		owner.reportError();
	}
	
	@Override
	protected final void onClose() {
		super.onClose();
	}
	
	@Override
	protected final void onReady(String jid) {
		super.onReady(jid);
		try {
			fireEvent("xmpp-initialized", (Object) null);
		} catch (IOException e) {
			LOG.info("An error occurred during ready notification", e);
		}
	}
	
	final void onReconnecting() {
		// The connection is marked down before the event fires, so handlers already see it as
		// disconnected.
		connected = false;
		try {
			fireEvent("xmpp-reconnect", (Object) null);
		} catch (IOException e) {
			LOG.info("An error occurred during reconnect notification", e);
		}
	}
	
	@Override
	protected final void onIdle() {
	}
	
	@Override
	public final void sendPacket(byte[] data, byte priority) {
		switch (priority) {
		// In StreamNegotiator, -100 tags starttls and auth packets; in IqRouter, 10 tags replies
		// to get and set requests.
		case -101:
		case -100:
		case 10:
			break;
		default:
			// forward to owner
			owner.sendPacket(data, slot, priority);
		}
	}
	
	final void writeStream(byte[] data) {
		// write XML stream header
		if (isStarted()) {
			write(ByteBuffer.wrap(StringUtils.toBytes("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">")));
		}
		write(ByteBuffer.wrap(data));
	}
	
	@Override public InetSocketAddress getRemoteAddress() {
		return owner.getLocalAddress();
	}
	
	@Override
	protected final void onStart() {
		// there is nothing to do here
	}
}
