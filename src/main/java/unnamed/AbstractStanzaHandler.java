/*
 * Base for stanza listeners that hold their XmppConnection and report stream errors to it through
 * onStreamError.
 */
package unnamed;

abstract class AbstractStanzaHandler implements StanzaListener
{
    protected final XmppConnection connection;
    
    protected AbstractStanzaHandler(final XmppConnection connection) {
        this.connection = connection;
    }
    
    protected final void reportError(final String s) {
        this.connection.onStreamError(s);
    }
}
