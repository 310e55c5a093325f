/*
 * Connects credit and purchase traffic to the XMPP connection. registerListeners installs two
 * server-push handlers; each reads its stanza on the receiving thread, then posts a UI-thread task
 * that updates AdConsent.instance and broadcasts a bundle through MessageDispatcher. The four
 * request methods each send a get IQ from a background task run by UiThreads.instance. fetchInfo,
 * sendSession and lookupUser also hand the reply to a result or an error StanzaListener. The
 * static getters read the credit strings kept in AdConsent, so they show only what the last
 * CREDITS push stored.
 */
package unnamed;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The module keeps no instance state beyond the inherited connection, so credit state lives in
 * AdConsent.instance and is shared with the rest of the app.
 */
public class CreditManager extends AbstractXmppModule {
    static final Logger LOG = LoggerFactory.getLogger(CreditManager.class);

    public CreditManager(XmppConnection connection) {
        super(connection);
    }

    @Override
    public final void registerListeners() {
        // The base class's registration runs first, and the two credit handlers are added on top
        // of it.
        super.registerListeners();

        // credit balance pushed by the server
        connection.registerHandler(SubscriptionKeys.CREDITS, new StanzaListener() {
            @Override
            public void handle(final XmlElement iq) {
                // Unlike the three children below, cb is read without a null check; cbe, cbp and
                // cbf stay null when their child is absent.
                final String cb = iq.getChild("cb").text;

                String cbe = null;
                if (iq.getChild("cbe") != null)
                    cbe = iq.getChild("cbe").text;
                String cbp = null;
                if (iq.getChild("cbp") != null)
                    cbp = iq.getChild("cbp").text;
                String cbf = null;
                if (iq.getChild("cbf") != null)
                    cbf = iq.getChild("cbf").text;

                // These final copies are needed because the anonymous Runnable can capture only
                // effectively final locals, and cbe, cbp and cbf are reassigned above.
                final String cb2 = cbe;
                final String cb3 = cbp;
                final String cb4 = cbf;

                getModule(AvatarLoader2.class).refreshIfEnabled();

                // Every write to AdConsent.instance in this handler happens inside this UI-thread
                // task, not on the thread that delivered the stanza.
                UiThreads.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        AdConsent.instance.setCredits(cb, cb2, cb3, cb4);
                        // The bundle always carries the balance. The detail entry is added only
                        // when AdConsent has one, so listeners of crdt-blnc-rcvd must treat it as
                        // optional.
                        String bunch = MessageDispatcher.instance.createBunchWith("crdt-blnc-key", AdConsent.instance.getBalance());
                        if (AdConsent.instance.getDetail() != null)
                            MessageDispatcher.instance.addToBunch(bunch, "crdt-detail-key", (Object) AdConsent.instance.getDetail());

                        MessageDispatcher.instance.notifyAsync(this, "crdt-blnc-rcvd", bunch);
                    }
                });
            }
        });
        connection.registerHandler(SubscriptionKeys.NO_CREDITS, new StanzaListener() {
            @Override
            public void handle(final XmlElement iq) {
                // getChildren may return null, which the guard below handles. Each action element
                // adds its text to actions in document order.
                List<XmlElement> l = iq.getChildren("action");

                // Each attribute is looked up by key, so a missing one comes through as null and
                // is put into the bundle as null.
                final String destKey = iq.attributes.get("dest");
                final String purpose = iq.attributes.get("purpose");
                final String title = iq.attributes.get("title");
                final String message = iq.attributes.get("message");

                final List<String> actions = new ArrayList<>();
                if (l != null)
                    for (XmlElement action : l)
                        actions.add(action.text);

                UiThreads.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        // The low-credit flag is set before the event is queued, so listeners of
                        // low_crdt-rcvd see it already set.
                        AdConsent.instance.lowCredit = true;
                        String bunch = MessageDispatcher.instance.createBunchWith("low_crdt-dst-key", destKey);
                        MessageDispatcher.instance.addToBunch(bunch, "low_crdt-actns-key", actions);
                        MessageDispatcher.instance.addToBunch(bunch, "low_crdt-prps-key", (Object) purpose);
                        MessageDispatcher.instance.addToBunch(bunch, "low_crdt-ttl-key", (Object) title);
                        MessageDispatcher.instance.addToBunch(bunch, "low_crdt-msg-key", (Object) message);

                        MessageDispatcher.instance.notifyAsync(this, "low_crdt-rcvd", bunch);
                    }
                });
            }
        });
    }

    /** The free part of the balance the server last pushed ("cbf"); 0 before any push. */
    public static Double getFreeCredits() {
        return amount(AdConsent.instance.free);
    }

    /** The paid part of the balance the server last pushed ("cbp"); 0 before any push. */
    public static Double getPaidCredits() {
        return amount(AdConsent.instance.paid);
    }

    /** A number is bought with paid credits, so choosing one needs a paid balance above 0. */
    public static boolean hasEnoughForNumber() {
        // Example: a pushed paid value of "0.5" gives 0.5 > 0, which is true. With no push the
        // value is 0, which gives false.
        return getPaidCredits().doubleValue() > 0;
    }

    /**
     * A null string returns 0 without parsing. Otherwise Double.valueOf parses the text, so "2.50"
     * becomes 2.5.
     */
    private static Double amount(String value) {
        return value == null ? Double.valueOf(0) : Double.valueOf(value);
    }

    /**
     * No reply listeners are passed, so nothing handles the answer here. A send failure is only
     * logged, and balance updates reach this module only through the CREDITS handler.
     */
    public final void requestStatus() {
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.sender.sendIq("get", null, String.format("<%s xmlns='%s'/>", "k", "http://www.messenger.example/kmvp-p"), null, null);
                } catch (IOException e) {
                    LOG.error("", e);
                }
            }
        });
    }

    /**
     * The callback gets the pair on a result reply and null on an error reply or an IOException,
     * so a null value means the request failed.
     */
    public final void fetchInfo(final AsyncCallback<Pair<List<VoiceContact>, List<String>>> callback) {
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.sender.sendIq("get", null, String.format("<%s xmlns='%s'/>", "i", "http://www.messenger.example/kmvp-p"), new StanzaListener() {
                        @Override
                        public void handle(XmlElement iq) {
                            List<XmlElement> children = iq.children;

                            List<VoiceContact> entries = new ArrayList<>();
                            List<String> links = new ArrayList<>();

                            // Both links default to the empty string. So links always holds two
                            // entries, linkHow at index 0 and linkFreeCredits at index 1, even if
                            // the reply has no ih or if child.
                            String linkHow = "";
                            String linkFreeCredits = "";

                            // Each g child becomes one VoiceContact in reply order. A repeated ih
                            // or if keeps the last text, and any other child is ignored.
                            for (XmlElement child : children) {
                                if (child.name.equals("g"))
                                    entries.add(VoiceContact.parseVoiceContact(child));
                                else if (child.name.equals("ih"))
                                    linkHow = child.text;
                                else if (child.name.equals("if"))
                                    linkFreeCredits = child.text;
                            }

                            links.add(linkHow);
                            links.add(linkFreeCredits);

                            callback.post(new Pair<List<VoiceContact>, List<String>>(entries, links));
                        }
                    }, new StanzaListener() {
                        @Override
                        public void handle(XmlElement param) {
                            callback.post(null);
                        }
                    });
                } catch (IOException e) {
                    LOG.error("", e);
                    callback.post(null);
                }
            }
        });
    }

    /**
     * Builds a j element from the device key, the own JID and the purchase fields, then sends it.
     * The outcome is reported by posting onSuccess or onFailure to the UI thread, and either
     * runnable may be null.
     */
    public final void sendSession(final PurchaseRequest request, final Runnable onSuccess, final Runnable onFailure) {
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                XmlElement c = new XmlElement("j", null, null);
                c.attributes.put("xmlns", "http://www.messenger.example/kmvp-p");

                c.addChild(XmlElement.textElement("d", DeviceIds.deviceKey));
                c.addChild(XmlElement.textElement("m", connection.config.getJid()));

                c.addChild(XmlElement.textElement("i", request.productId));
                c.addChild(XmlElement.textElement("oi", request.orderId));
                c.addChild(XmlElement.textElement("gs", request.signature));
                // The signed data goes as "gsd" in Base64 of its UTF-8 bytes.
                c.addChild(XmlElement.textElement("gsd", Base642.encode(StringUtils.toBytes(request.signedData))));

                // The account is split at its first '@'. For "user@host", n is "user" and os is
                // "host". A null account sends neither element.
                if (request.account != null) {
                    int a = request.account.indexOf('@');
                    String name = request.account.substring(0, a);
                    String netName = request.account.substring(a + 1);

                    c.addChild(XmlElement.textElement("os", netName));
                    c.addChild(XmlElement.textElement("n", name));
                }

                try {
                    connection.sender.sendIq("get", null, c.toString(), new StanzaListener() {
                        @Override
                        public void handle(XmlElement param) {
                            // A result callback that delivers a null stanza counts as failure, not
                            // success.
                            if (param == null) {
                                if (onFailure != null)
                                    UiThreads.postToUi(onFailure);
                            } else if (onSuccess != null)
                                UiThreads.postToUi(onSuccess);
                        }
                    }, new StanzaListener() {
                        @Override
                        public void handle(XmlElement param) {
                            if (onFailure != null)
                                UiThreads.postToUi(onFailure);
                        }
                    });
                } catch (IOException e) {
                    // A send failure is logged and then reported through onFailure, the same as an
                    // error reply.
                    LOG.error("", e);
                    UiThreads.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            if (onFailure != null)
                                UiThreads.postToUi(onFailure);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the device key, the own JID and peerId in an m element. On a result, callback receives
     * the i text and an n@s address; on an error reply, onFailure runs.
     */
    public final void lookupUser(final String peerId, final ReportCallback callback, final Runnable onFailure) {
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    XmlElement c = new XmlElement("m", null, null);
                    c.attributes.put("xmlns", "http://www.messenger.example/kmvp-p");

                    c.children.add(XmlElement.textElement("d", DeviceIds.deviceKey));
                    c.children.add(XmlElement.textElement("m", connection.config.getJid()));
                    c.children.add(XmlElement.textElement("p", peerId));
                    connection.sender.sendIq("get", null, c.toString(), new StanzaListener() {
                        @Override
                        public void handle(XmlElement param) {
                            // Example: children i "7", s "host" and n "user" lead to
                            // callback.accept("7", "user@host").
                            String i = param.getChild("i").text;
                            String s = param.getChild("s").text;
                            String n = param.getChild("n").text;
                            callback.accept(i, n + "@" + s);
                        }
                    }, new StanzaListener() {
                        @Override
                        public void handle(XmlElement param) {
                            onFailure.run();
                        }
                    });
                } catch (Exception e) {
                    LOG.error("", e);
                    if (onFailure != null)
                        UiThreads.postToUi(onFailure);
                }
            }
        });
    }
}
