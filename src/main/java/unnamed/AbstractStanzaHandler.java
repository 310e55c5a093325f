package unnamed;

abstract class AbstractStanzaHandler implements StanzaListener
{
    protected final XmppConnection stream;
    
    protected AbstractStanzaHandler(final XmppConnection stream) {
        this.stream = stream;
    }
    
    /**
     * Passes the error to the stream's onStreamError, which in XmppConnection2 also disconnects.
     */
    protected final void reportError(final String s) {
        this.stream.onStreamError(s);
    }
}
