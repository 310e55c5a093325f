package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Negotiator for connections whose login is done elsewhere; it only follows ready and reconnecting
 * states.
 */
class BindStateListener extends StreamNegotiator {

	private static final Logger LOG = LoggerFactory.getLogger(BindStateListener.class);
	
	public BindStateListener(BaseConnection connection, IqRouter iqRouter) {
		super(connection, iqRouter);
	}
	
	@Override protected final void registerListeners() {
		connection.addListener("connection", this);
	}

	/**
	 * Left empty so no login timeout is ever scheduled for these connections.
	 */
	@Override protected final void startLoginTimeout() { }
	
	@Override
	public final void handleStanza(XmlElement stanza) {
		String state = stanza.attributes.get("state");
		final ServerConnection conn = (ServerConnection) connection;
		if (StringUtils.equals(state, "ready")) {
			String jid = stanza.attributes.get("jid");
			LOG.info("{} Ready for service", jid);
			conn.onReady(jid);
			if (null != conn.record) {
				// Cleared only when a record exists; the record may be null.
				conn.record.waitingForReady = false;
			}
		} else if (StringUtils.equals(state, "reconnecting")) {
			conn.onReconnecting();
		}
	}
}
