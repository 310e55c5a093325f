/*
 * Tracks and sends the user's XMPP presence. presence holds the mode last announced, while
 * desiredStatus and statusText hold what the user asked for. onStart must run first: it registers
 * three capabilities and listens for connection events, so the first roster load triggers
 * onConnect and a disconnect or reconnect drops the state to Offline. Each send of the desired
 * presence updates presence and then notifies the listener and posts "xmpp-status-changed".
 */
package unnamed;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresenceFeature extends AbstractXmppModule {
    private static final Logger LOG = LoggerFactory.getLogger(PresenceFeature.class);
    /**
     * Starts Offline and becomes another mode only through onConnect or a send of the desired
     * status.
     */
    PresenceMode presence = PresenceMode.Offline;
    private PresenceListener listener;
    /**
     * Starts Available, so a fresh connection announces plain availability unless another mode was
     * chosen first.
     */
    private PresenceMode desiredStatus = PresenceMode.Available;
    private String statusText;
    private final Set<String> capabilities = new HashSet<String>();

    public PresenceFeature(XmppConnection context) {
        super(context);
    }

    public final void onStart() {
        super.onStart();
        addCapability("phone-v1");
        addCapability("voice-v1");
        addCapability("sms-v1");
        context.addListener(
                "xmpp-roster-first-load",
                new BunchListener() {
                    public final void onEvent(String key, ConnectionEvent event) throws IOException {
                        PresenceFeature.this.onConnect();
                    }
                });
        // One listener serves both events; it only notifies and sends nothing, since the
        // connection is gone.
        BunchListener listener = new BunchListener() {
            public final void onEvent(String key, ConnectionEvent list) {
                presence = PresenceMode.Offline;
                notifyStatusChanged(PresenceMode.Offline);
            }
        };
        context.addListener(
                "xmpp-disconnected", listener);
        context.addListener(
                "xmpp-reconnect", listener);
    }

    public final void setDesiredStatus(PresenceMode mode) {
        if (desiredStatus == mode)
            return;
        this.desiredStatus = mode;
        // Choosing Offline only records the wish: nothing is sent, and presence keeps its value
        // until a disconnect.
        if (this.desiredStatus != PresenceMode.Offline)
            sendCurrentPresence();
    }


    public final PresenceMode getPresence() {
        return presence;
    }


    public final void setStatusText(String text) {
        if (StringUtils.areEqual(text, statusText))
            return;
        statusText = text;
        sendCurrentPresence();
    }

    /**
     * Sends only priority and capabilities, with config.initialRetry as priority and no show or
     * status element.
     */
    protected void sendInitialPresence(XmppConnection connection, CallHistoryRecord config) throws IOException {
        String caps = buildCapsExtension();
        connection.sendPacket(
                "<presence><priority>"
                        + config.initialRetry
                        + "</priority><caps:c node=\"http://mail.google.com/xmpp/client/caps\" ver=\"1.1\" ext=\""
                        + caps + "\" xmlns:caps=\"http://jabber.org/protocol/caps\"/></presence>", (byte) 1);
    }

    /**
     * Runs on the first roster load. It sends the initial presence, then only notifies Available
     * when desiredStatus is Available and statusText is empty. Otherwise it sends
     * the full desired presence.
     */
    public void onConnect() throws IOException {
        XmppConnection dyname = this.context;
        if (dyname == null) return;

        CallHistoryRecord config = dyname.getConfig();
        if (config == null) return;

        // Set before sending, so a listener notified below already reads Available.
        this.presence = PresenceMode.Available;
        sendInitialPresence(dyname, config);

        // A plain Available with no status text needs only the initial packet. Any other choice,
        // e.g. Away, is followed by a second packet that carries show "away".
        if ((this.desiredStatus == PresenceMode.Available) && (StringUtils.isEmpty(statusText)))
            notifyStatusChanged(PresenceMode.Available);
        else
            sendCurrentPresence();
    }


    public final void refreshPresence() {
        sendCurrentPresence();
    }

    /**
     * Available and Chat use config.initialRetry as priority and every other mode uses
     * config.maxRetry; Available and Offline send no show element. A failed send is logged and not
     * rethrown, so the caller still records and announces the status.
     */
    protected void sendPresenceWithStatus(XmppConnection connection, CallHistoryRecord config, PresenceMode status) {
        byte priority;
        switch (status) {
            case Chat:
            case Available:
                priority = config.initialRetry;
                break;
            case Offline:
            case ExtendedAway:
            case Away:
            case DnD:
            default:
                priority = config.maxRetry;
                break;
        }
        String packet = "<presence><priority>"
                + priority + "</priority><caps:c node=\"http://mail.google.com/xmpp/client/caps\" ver=\"1.1\" ext=\""
                + buildCapsExtension() + "\" xmlns:caps=\"http://jabber.org/protocol/caps\"/>";
        String show = null;
        switch (status) {
            default:
                break;
            case Away:
                show = "away";
                break;
            case ExtendedAway:
                show = "xa";
                break;
            case DnD:
                show = "dnd";
                break;
            case Chat:
                show = "chat";
        }

        if (show != null) {
            packet = packet + "<show>" + show + "</show>";
        }

        if (!StringUtils.isEmpty(statusText)) {
            packet = packet + "<status>" + XmlEscaper.escapeHtml(statusText) + "</status>";
        }
        packet = packet + "</presence>";
        try {
            connection.sendPacket(packet, (byte) 1);
        } catch (IOException e) {
            LOG.info("Cannot send presence", e);
        }
    }

    private void sendCurrentPresence() {
        // While disconnected, nothing is sent, presence keeps its value and no one is notified;
        // onConnect sends the desired status later.
        if (!context.isConnected()) return;

        CallHistoryRecord config = context.getConfig();

        sendPresenceWithStatus(context, config, desiredStatus);
        this.presence = desiredStatus;
        notifyStatusChanged(this.presence);
    }

    private String buildCapsExtension() {
        // The capacity allows eight characters per capability plus 16. The order follows the
        // HashSet, so the three default names, e.g. "phone-v1 voice-v1 sms-v1", may come in any
        // order.
        StringBuilder cap = new StringBuilder((capabilities.size() << 3) + 16);
        for (String capabilitie : capabilities) {
            cap.append(capabilitie).append(' ');
        }
        // Drops the trailing space; an empty set yields "".
        if (cap.length() != 0) {
            cap.setLength(cap.length() - 1);
        }
        return cap.toString();
    }

    private void addCapability(final String capability) {
        capabilities.add(capability);
    }


    /**
     * The listener is called first, and an exception from it propagates; an exception from posting
     * the event is only logged.
     */
    public void notifyStatusChanged(PresenceMode newStatus) {
        if (this.listener != null) {
            this.listener.onStatusChanged(this, newStatus);
        }
        try {
            this.context.postEvent("xmpp-status-changed", newStatus);
        } catch (Exception e) {
            LOG.warn("Cannot post status changed notification", e);
        }
    }

    public final void setListener(PresenceListener listener) {
        this.listener = listener;
    }
}
