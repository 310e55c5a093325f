/*
 * Result callback for the resource-bind IQ: it reports the bound JID to the connection, sends a
 * session request, cancels the login timeout and fires the initialized event.
 */
package unnamed;

import java.io.IOException;

final class BindCallback implements StanzaListener {
    private StreamNegotiator owner;
    
    BindCallback(StreamNegotiator requester) {
        this.owner = requester;
    }
    
    @Override public final void handle(XmlElement stanza) throws IOException {
        String jid = null;
        XmlElement jidNode = stanza.getChild("jid");
        if (jidNode != null) {
            jid = jidNode.text;
        }
        // A missing jid child and empty jid text both report null rather than an empty string.
        if (!StringUtils.isEmpty(jid)) {
            owner.connection.onReady(jid);
        } else {
            owner.connection.onReady(null);
        }
        // send session stanza before reporting about being ready
        owner.iqRouter.sendIq("set", null, "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>", null, null);

        StreamNegotiator.LOG.info("XMPP {}: ready for service.", owner.connection.config.getJid());
        // Binding ends login, so the pending LoginTimeoutTask must not close and reopen the stream
        // after this.
        owner.cancelLoginTimeout();
        owner.connection.fireEvent("xmpp-initialized", null);
    }
}
