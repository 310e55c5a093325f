package unnamed;

/**
 * Base of the account modules that handle vCards: hooks for a presence, for a connect and for a
 * vCard request.
 */
public abstract class VCardProfile extends AbstractXmppModule {

    public VCardProfile(XmppConnection connection) {
        super(connection);
    }

    protected abstract void onPacket(XmppConnection connection, CallHistoryRecord account, PresenceMode mode);

    protected abstract void onConnected(XmppConnection connection, CallHistoryRecord account);

    protected abstract void requestVCard(CallHistoryRecord account);
}
