/*
 * Checks phone numbers against the server with did-check IQ stanzas and reports the results
 * through DidCache. checkDid collects numbers into pendingDids under the object lock and schedules
 * one flush 250 ms later. That flush, and another on each xmpp-initialized event, sends the batch
 * only while connected. Server pushes and inline query replies are parsed by collectDids and
 * broadcast as a dids report. The connected flag is set by the initialized event and cleared on
 * disconnect or reconnect.
 */
package unnamed;

import android.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DidChecker extends ContactListManager {
    static final Logger LOG = LoggerFactory.getLogger(DidChecker.class);
    /**
     * Numbers waiting for a batched check, each mapped to whether a caller reported it as
     * supported. Null means no batch is open. Guarded by this object's lock.
     */
    Map<String, Boolean> pendingDids;
    /**
     * True from an xmpp-initialized event until the next disconnect or reconnect. It is written
     * without the lock and read inside it.
     */
    boolean connected;

    public DidChecker(XmppConnection holder, BaseWorld parent) {
        super(holder, parent);
    }

    @Override
    public final void registerHandlers() {
        super.registerHandlers();

        connected = false;

        // Handles did-check IQs pushed by the server: the did children of the first child element
        // are parsed and broadcast. The handler returns an empty string in every case.
        sendQuery("set", "http://www.elderix.com/app/dids", "did-check", new IqHandler() {
            @Override
            public String handle(XmlElement stanza) {
                XmlElement child = stanza.getFirstChild();
                if (child != null) {
                    Map<String, Pair<String, String>> dids = new HashMap<>();
                    collectDids(child, dids);
                    sendDidReport(dids);
                }
                return "";
            }
        });

        // On each initialization any batch queued while offline is flushed. This repeats the
        // delayed flush from checkDid, so numbers checked before connecting still get sent.
        holder.addListener("xmpp-initialized", new BunchListener() {
            @Override
            public void onEvent(String id, ConnectionEvent evt) {
                connected = true;
                UiThreads.instance.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Boolean> pending;
                        synchronized (DidChecker.this) {
                            pending = pendingDids;
                            // When offline, this returns and leaves pendingDids in place for a
                            // later flush.
                            if (!connected || !holder.isConnected()) return;
                            pendingDids = null;
                        }
                        if (pending != null && !pending.isEmpty()) {
                            final String message;
                            StringBuilder sb = new StringBuilder();
                            appendDidXml(sb, Collections.<String, String>emptyMap(), pending);
                            message = sb.toString();
                            UiThreads.instance.executeInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // No result or error listener is passed, so nothing here
                                        // handles the reply to a batched check.
                                        holder.sender.sendIq("get", "", message, null, null);
                                    } catch (Exception exc) {
                                        LOG.info("Cannot send DID check stanza", exc);
                                    }
                                }
                            });
                        }
                    }
                }, true);
            }
        });

        BunchListener disconnectedHandler = new BunchListener() {
            @Override
            public void onEvent(String id, ConnectionEvent evt) {
                connected = false;
            }
        };

        // A reconnect is treated as a disconnect until the next xmpp-initialized event.
        holder.addListener("xmpp-disconnected", disconnectedHandler);
        holder.addListener("xmpp-reconnect", disconnectedHandler);

        // DidCache receives this checker as its backend only after the handlers above are
        // registered.
        DidCache.INSTANCE.setBackend(this);
    }

    private static void sendDidReport(Map<String, Pair<String, String>> dids) {
        // Wraps the parsed map under the key dids and notifies DidCache asynchronously.
        String report = MessageDispatcher.instance.createBunchWith("dids", dids);
        MessageDispatcher.instance.notifyAsync(DidCache.INSTANCE, "elderix-did-reported", report);
    }

    /**
     * Only did elements with non-empty n and type attributes are kept; g may be null. A repeated
     * number keeps its last entry. For example, a did element with n="+15551234" and type="mobile"
     * and no g yields +15551234 → (mobile, null).
     */
    static void collectDids(XmlElement didCheck, Map<String, Pair<String, String>> dids) {
        for (XmlElement did : didCheck.children) {
            if (did == null || !StringUtils.areEqual(did.name, "did")) continue;
            String number = did.attributes.get("n");
            String type = did.attributes.get("type");
            if (StringUtils.isEmpty(number) || StringUtils.isEmpty(type)) continue;
            String group = did.attributes.get("g");
            dids.put(number, new Pair<>(type, group));
        }
    }

    public final void checkDid(String number, boolean supported) {
        // Null, empty and non-'+' numbers are logged and skipped.
        if(StringUtils.isEmpty(number) || number.charAt(0) != '+'){
            LOG.warn("Not e164: {}, skip DID check", number);
            return;
        }
        synchronized (this) {
            // The first number of a batch creates the map and schedules a single flush 250 ms
            // later. Later numbers only join this map.
            if (pendingDids == null) {
                pendingDids = new HashMap<>();
                UiThreads.instance.postToUiDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Boolean> pending;
                        synchronized (DidChecker.this) {
                            pending = pendingDids;
                            // When offline the batch stays in pendingDids. Because the map is
                            // non-null, checkDid schedules no new delayed flush, and the batch
                            // waits for the next xmpp-initialized event.
                            if (!connected || !holder.isConnected()) return;
                            pendingDids = null;
                        }
                        if (pending != null && !pending.isEmpty()) {
                            final String message;
                            StringBuilder sb = new StringBuilder();
                            appendDidXml(sb, Collections.<String, String>emptyMap(), pending);
                            message = sb.toString();
                            UiThreads.instance.executeInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        holder.sender.sendIq("get", "", message, null, null);
                                    } catch (Exception exc) {
                                        LOG.info("Cannot send DID check stanza", exc);
                                    }
                                }
                            });
                        }
                    }
                }, 250L);
            }
            // Support is merged with OR. checkDid(n, false) followed by checkDid(n, true) leaves
            // TRUE, and the reverse order also leaves TRUE.
            Boolean captured = pendingDids.get(number);
            if (captured == null) {
                pendingDids.put(number, supported ? Boolean.TRUE : Boolean.FALSE);
            } else if (supported) {
                pendingDids.put(number, Boolean.TRUE);
            }
        }
    }

    /**
     * Builds a did-check element with escaped extra attributes and one did element per number.
     * Each did element carries lnk="true", and na="true" is added only for supported numbers. The
     * map's iteration order decides the element order. Attribute names are appended unescaped.
     */
    private static void appendDidXml(StringBuilder sb, Map<String, String> attrs, Map<String, Boolean> dids) {
        sb.append("<did-check xmlns=\"http://www.elderix.com/app/dids\"");

        for (Map.Entry<String, String> ent : attrs.entrySet()) {
            sb.append(' ').append(ent.getKey()).append("=\"").append(XmlEscaper.escape(ent.getValue())).append('"');
        }
        sb.append(">\n");

        for (Map.Entry<String, Boolean> ent : dids.entrySet()) {
            String number = ent.getKey();
            Boolean supported = ent.getValue();
            sb.append("<did lnk=\"true\"");
            // Comparing by identity works here because every stored value is one of the
            // Boolean.TRUE or Boolean.FALSE constants.
            if (supported == Boolean.TRUE) {
                sb.append(" na=\"true\"");
            }
            sb.append('>');
            sb.append(XmlEscaper.escape(number)).append("</did>\n");
        }

        sb.append("</did-check>");
    }

    /**
     * Sends a one-number check at once, outside the batch, with inline-result="true". The handler
     * gets (type, group) from the reply. It gets null when the reply lacks the number, when an
     * error stanza arrives, or when sending throws.
     */
    public final void queryDid(final String number, final ResultHandler<Pair<String, String>> handler) {
        StringBuilder sb = new StringBuilder();
        appendDidXml(sb, Collections.singletonMap("inline-result", "true"), Collections.singletonMap(number, Boolean.TRUE));
        final String message = sb.toString();

        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {

                try {
                    holder.sender.sendIq("get", "", message, new StanzaListener() {
                        @Override
                        public void handle(XmlElement stanza) {
                            Map<String, Pair<String, String>> dids = new HashMap<>();
                            // The result stanza itself is parsed as the did-check element, and
                            // every number in it is broadcast, not only the one requested.
                            collectDids(stanza, dids);
                            Pair<String, String> result = dids.get(number);
                            handler.accept(result);
                            sendDidReport(dids);
                        }
                    }, new StanzaListener() {
                        @Override
                        public void handle(XmlElement stanza) {
                            handler.accept(null);
                        }
                    });
                } catch (Exception exc) {
                    LOG.info("Cannot send DID check stanza", exc);
                    handler.accept(null);
                }
            }
        });
    }
}
