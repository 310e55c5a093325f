package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Premium purchases of the older (Google) accounts, recorded with the server over the account's
 * connection. Every query names this device and the Google account. The premium, no-ads and
 * supporter expirations are only ever taken from the server's replies, which go to PremiumState.
 */
public class PurchaseReporter extends AbstractXmppModule {
    static final Logger LOG = LoggerFactory.getLogger(PurchaseReporter.class);
    static final String NS = "http://www.elderix.com/app/premium";

    public PurchaseReporter(XmppConnection connection) {
        super(connection);
    }

    /**
     * Asks the server for the payload a purchase of this product must carry. The callback gets the
     * product id and payload from the reply; onFailure runs on an error reply, a timeout or a send
     * failure. Both run on the UI thread.
     */
    public final void reportProblem(final String productId, final ReportCallback callback, final Runnable onFailure) {
        XmlElement c = query("payload");
        c.addChild(XmlElement.textElement("i", productId));
        send("get", c, new StanzaListener() {
            @Override
            public void handle(XmlElement reply) {
                final String i = reply.getChild("i").text;
                final String p = reply.getChild("p").text;
                UiThreads.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        callback.accept(i, p);
                    }
                });
            }
        }, onFailure);
    }

    /**
     * Sends the store receipt. Only when the server accepts it are the expirations in its reply
     * saved and onRecorded run (on the UI thread); an error reply or a timeout leaves both undone.
     */
    public final void reportPurchase(final PurchaseRequest request, final Runnable onRecorded) {
        XmlElement c = query("purchase");
        c.addChild(XmlElement.textElement("i", request.productId));
        c.addChild(XmlElement.textElement("oi", request.orderId));
        c.addChild(XmlElement.textElement("p", request.account));
        c.addChild(XmlElement.textElement("gs", request.signature));
        // The signed data goes as "gsd" in Base64 of its UTF-8 bytes, as CreditManager sends it.
        c.addChild(XmlElement.textElement("gsd", Base642.encode(StringUtils.toBytes(request.signedData))));
        send("set", c, new ExpirationsListener(onRecorded), null);
    }

    /**
     * Asks for the expirations the server holds for this device and account (claiming a
     * subscription bought before).
     */
    public final void sendDeviceInfo() {
        send("get", query("subscription"), new ExpirationsListener(null), null);
    }

    /**
     * Sends a promotion or free-trial code; the server answers with the expirations it grants.
     */
    public final void reportCode(String code) {
        XmlElement c = query("trial");
        c.addChild(XmlElement.textElement("c", code));
        send("set", c, new ExpirationsListener(null), null);
    }

    /**
     * Fetches the premium products with their group prices ("lprikllk?" with "k" the products and
     * "g" the prices by group) and, when this device may still start a free trial, its code, which
     * becomes PremiumState's pending token.
     */
    public final void checkTrial() {
        send("get", query("price-list"), new StanzaListener() {
            @Override
            public void handle(XmlElement reply) {
                final List<VoiceContact> products = new ArrayList<>();
                final Map<String, String> prices = new HashMap<>();
                for (XmlElement child : reply.children) {
                    if (child.name.equals("g"))
                        products.add(VoiceContact.parseVoiceContact(child));
                    else if (child.name.equals("price"))
                        prices.put(child.attributes.get("g"), child.text);
                }
                final String trial = reply.getChildText("trial");
                UiThreads.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        if (trial != null)
                            PremiumState.instance.setPendingToken(trial);
                        MessageDispatcher.instance.notifyAsync(PurchaseReporter.this, "lprikllk?",
                                MessageDispatcher.instance.createBunchWith("k", products, "g", prices));
                    }
                });
            }
        }, null);
    }

    /** A query element of this namespace naming the device and the Google account. */
    private static XmlElement query(String name) {
        XmlElement c = new XmlElement(name, null, null);
        c.attributes.put("xmlns", NS);
        c.addChild(XmlElement.textElement("d", DeviceIds.deviceKey));
        c.addChild(XmlElement.textElement("m", PremiumState.findGoogleAccountId()));
        return c;
    }

    /** Sends in the background; onFailure (may be null) is posted to the UI thread on any failure. */
    private void send(final String type, final XmlElement body, final StanzaListener onResult, final Runnable onFailure) {
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.sender.sendIq(type, null, body.toString(), onResult, new StanzaListener() {
                        @Override
                        public void handle(XmlElement param) {
                            LOG.info("{} refused or timed out", body.name);
                            if (onFailure != null)
                                UiThreads.postToUi(onFailure);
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

    /**
     * Reads a reply's expirations element (e premium, a no-ads, s supporter stamps in Apple
     * seconds, like the login's p-e; d device id, k marker, z signature), hands it to PremiumState
     * and then runs the follow-up, both on the UI thread. A result without that element records
     * nothing and runs nothing.
     */
    static final class ExpirationsListener implements StanzaListener {
        private final Runnable then;

        ExpirationsListener(Runnable then) {
            this.then = then;
        }

        @Override
        public void handle(XmlElement reply) {
            if (reply == null)
                return;
            final Expirations x = new Expirations();
            x.premiumExpiry = Integer.parseInt(reply.attributes.get("e"));
            x.noAdsExpiry = Integer.parseInt(reply.attributes.get("a"));
            x.supportExpiry = Integer.parseInt(reply.attributes.get("s"));
            x.deviceId = reply.attributes.get("d");
            x.marker = reply.attributes.get("k");
            x.signature = reply.attributes.get("z");
            UiThreads.postToUi(new Runnable() {
                @Override
                public void run() {
                    PremiumState.instance.parseExpirations(x);
                    if (then != null)
                        then.run();
                }
            });
        }
    }
}
