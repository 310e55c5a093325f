package unnamed;

/**
 * Base of the account modules that serve the contact list (DidChecker).
 */
public abstract class ContactListManager extends AbstractXmppModule {

    public ContactListManager(XmppConnection connection, BaseWorld world) {
        super(connection);
    }
}
