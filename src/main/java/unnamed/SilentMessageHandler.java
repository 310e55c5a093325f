/*
 * Subclasses VCardProfile with empty bodies for the packet, connection and vCard-request hooks, so
 * none of those events triggers any action here.
 */
package unnamed;

public final class SilentMessageHandler extends VCardProfile {

    public SilentMessageHandler(XmppConnection connection) {
        super(connection);
    }

    @Override
    protected final void onPacket(XmppConnection connection, CallHistoryRecord account, PresenceMode mode) {}
    @Override
    protected final void onConnected(XmppConnection connection, CallHistoryRecord state) {}

    @Override
    protected final void requestVCard(CallHistoryRecord account) {}
}
