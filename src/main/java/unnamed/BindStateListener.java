/*
 * Login handler that receives 'connection' stanzas and acts on their state attribute instead of
 * running the TLS and SASL sequence.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BindStateListener extends StreamNegotiator {

	private static final Logger LOG = LoggerFactory.getLogger(BindStateListener.class);
	
	public BindStateListener(BaseConnection connection, IqRouter iqRouter) {
		super(connection, iqRouter);
	}
	
	@Override protected final void registerListeners() {
		connection.registerHandler("connection", this);
	}

	/**
	 * Left empty, so this negotiator never schedules a login timeout.
	 */
	@Override protected final void startLoginTimeout() { }
	
	@Override
	public final void handle(XmlElement stanza) {
		String state = stanza.attributes.get("state");
		// The cast requires a ServerConnection, and ServerConnection's constructor creates this
		// listener with itself as the connection.
		final ServerConnection conn = (ServerConnection) connection;
		// Any other state, including a missing attribute, is ignored.
		if (StringUtils.areEqual(state, "ready")) {
			String jid = stanza.attributes.get("jid");
			LOG.info("{} Ready for service", jid);
			conn.onReady(jid);
			if (null != conn.config) {
				conn.config.waitingForReady = false;
			}
		} else if (StringUtils.areEqual(state, "reconnecting")) {
			conn.onReconnecting();
		}
	}
}
