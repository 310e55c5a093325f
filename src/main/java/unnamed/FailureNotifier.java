/*
 * Module that registers itself for "failure" stanzas in initialize; each one disconnects the
 * connection and is then passed to an optional listener.
 */
package unnamed;

/**
 * Class is responsible for handling failure events
 */
public class FailureNotifier extends AbstractXmppModule implements StanzaListener {

    private FailureListener failureListener;

    public FailureNotifier(XmppConnection connection) {
        super(connection);
    }

    @Override
    public final void initialize() {
        super.initialize();
        this.connection.registerHandler("failure", this);
    }

    @Override
    public final void handle(XmlElement stanza) {
        XmlElement reason = stanza.getFirstChild();
        // The first child's name is the failure name; a stanza with no children reports "Unknown"
        // with a null reason.
        String name = reason == null ? "Unknown" : reason.name;

        this.connection.disconnect();

        // Read once into a local so a listener cleared by another thread between check and call
        // cannot cause a NullPointerException.
        FailureListener listener = this.failureListener;
        if (listener != null) {
            listener.onFailure(this.connection, name, reason);
        }
    }

    public final void setFailureListener(FailureListener listener) {
        this.failureListener = listener;
    }
}
