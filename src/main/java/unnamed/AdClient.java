/*
 * Builds ad request, report and location messages as XML and hands each to a background task. That
 * task sends the XML over the analytics connection when it is up, and otherwise sends requests and
 * reports by HTTP. Each registered ad type has one AdSlot holding a throttle timestamp and the id
 * of its one outstanding request. requestAd sets both; handle clears the id and passes results,
 * failovers or errors to the slot's listener through UiThreads. Answers from the connection and
 * connection events reach this object only after registerListeners has run. A location message
 * that repeats the last one is skipped until a connection event clears that memory.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdClient extends AbstractXmppModule implements StanzaListener {
    final static Logger LOG = LoggerFactory.getLogger(AdClient.class);

    /**
     * Keyed by the name given to registerSlot; requestAd and handle look entries up by ad
     * type, so that name must equal the ad type.
     */
    private final ConcurrentMap<String, AdSlot> slots = new ConcurrentHashMap<String, AdSlot>();

    /**
     * XML of the last ordinary location message queued; an identical next one is skipped. It is
     * set before the send task knows whether the connection is up, and ResetListener clears it.
     */
    String lastLocationStanza;

    /**
     * Set by LocationSendTask when an ordinary location message was dropped because the connection
     * was down; the next sendLocation call clears it.
     */
    boolean pendingReconnect;

    /**
     * Shared by all instances and filled by the first requestAd call that gets a non-null
     * activity. Until then, requests and location messages carry no user agent.
     */
    private static String userAgent;

    protected AdClient(XmppConnection xmpp) {
        super(xmpp);
    }

    @Override
    public final void registerListeners() {
        // Keeps the base registration. One ResetListener instance serves both the disconnect and
        // the reconnect events.
        super.registerListeners();
        final ResetListener resetListener = new ResetListener(this);
        this.analytics.addListener("xmpp-disconnected", resetListener);
        this.analytics.addListener("xmpp-reconnect", resetListener);
        this.analytics.addListener("xmpp-initialized",
            new ConnectListener(this));

        // Registers this object under "ad" so answers from the connection reach handle;
        // AdRequestTask calls handle directly for HTTP answers.
        this.analytics.registerHandler("ad", this);
    }

    /**
     * Registering a name again replaces its slot, which drops that slot's throttle time and
     * pending id. A null delegate makes AdSlot throw NullPointerException.
     */
    public final void registerSlot(String slotName, AdListener2 delegate) {
        AdSlot slot = new AdSlot(delegate);
        this.slots.put(slotName, slot);
    }

    /**
     * On API 17 and later, for any manufacturer except alcatel (compared ignoring case), asks
     * WebSettings for the default user agent. Older devices, that manufacturer, or a
     * NullPointerException from that call fall back to creating a WebView with the given context
     * and reading its user agent string.
     */
    @SuppressLint("NewApi")
    private static final String getUserAgent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !StringUtils.equalsIgnoreCase(Build.MANUFACTURER, "alcatel")) {
            try {
                return WebSettings.getDefaultUserAgent(context);
            }
            catch (NullPointerException e) {
                // fall back to the WebView user agent below
            }
        }
        final WebView webView = new WebView(context);
        final WebSettings settings = webView.getSettings();
        final String ua = settings.getUserAgentString();
        return ua;
    }

    /**
     * Returns false only when no slot is registered for adType; a throttled call and a queued
     * request both return true, so true does not mean a request went out. Each queued request gets
     * a fresh UUID as pendingId, replacing any earlier id, so late answers to the earlier request
     * fail the id checks in handle and AdSlot.onError.
     */
    public final boolean requestAd(String slotName, String adType, Activity olympus) {
        final long now = SystemClock.elapsedRealtime();

        final AdSlot slot = this.slots.get(adType);
        if (slot == null) {
            LOG.warn("Unknown ad format {}", adType);
            return false;
        }

        // throttle-ish
        final long lastRqTime = slot.lastRequestTime;
        // Example: last request at 10,000 ms elapsed and now 13,000 gives 3,000 < 5,000, so
        // nothing is sent. A value of zero means no request is in the window; the result, failover
        // and error tasks and a failed AdRequestTask reset it to zero so the next call goes
        // through at once.
        if (lastRqTime != 0 && now - lastRqTime < 5000) {
            return true;
        }
        // Stamped before the XML is built, so a second call that arrives while this one is still
        // running is throttled.
        slot.lastRequestTime = now;

        String ua = userAgent;
        if (ua == null && olympus != null) {
            ua = getUserAgent(olympus);
            userAgent = ua;
        }

        final String adId;
        // Written under the slot's monitor, the same lock that AdSlot.onError and handle take when
        // they read or clear pendingId.
        synchronized (slot) {
            adId = UUID.randomUUID().toString();
            slot.pendingId = adId;
        }

        StringBuilder rqXml = new StringBuilder(512);
        rqXml.append("<ad");
        rqXml.append(" type=\"").append("request").append('"');
        rqXml.append(" id=\"").append(XmlEscaper.escape(adId)).append('"');
        // The size value depends only on whether adType equals native; the ctag attribute below is
        // added for native only.
        if (!StringUtils.areEqual("native", adType)) {
            rqXml.append(" size=\"").append("0").append('"');
        } else {
            rqXml.append(" size=\"").append("2").append('"');
        }
        if (!StringUtils.isEmpty(ua)) {
            rqXml.append(" ua=\"").append(XmlEscaper.escape(ua)).append('"');
        }
        if (!StringUtils.isEmpty(slotName)) {
            rqXml.append(" slot=\"").append(XmlEscaper.escape(slotName)).append('"');
        }
        if (!StringUtils.isEmpty(adType)) {
            rqXml.append(" ad-type=\"").append(XmlEscaper.escape(adType)).append('"');
        }
        if (StringUtils.areEqual("native", adType)) {
            rqXml.append(" ctag=\"").append(XmlEscaper.escape("notused")).append('"');
        }

        PlaceholderAdView.attachView();

        final String geo = GeoLocator.getGeo();
        if (!StringUtils.isEmpty(geo)) {
            rqXml.append(" geo=\"").append(XmlEscaper.escape(geo)).append('"');
        }

        int age = UserProfile.INSTANCE.getAge();
        if (age > 0) {
            rqXml.append(" age=\"").append(age).append('"');
        }

        String gender = UserProfile.INSTANCE.getGender();
        if (!StringUtils.isEmpty(gender)) {
            rqXml.append(" gender=\"").append(XmlEscaper.escape(gender)).append('"');
        }

        // May return a stale cached pair, or null, and schedule a background lookup; null adds no
        // location attributes.
        final Pair<Location, Address> loc = LocationCache.INSTANCE.getLocationAddress();
        LocationCache.appendLocationAttributes(rqXml, loc);

        rqXml.append("/>");

        final String xml = rqXml.toString();
        // The same XML goes either over the connection or by HTTP, and AdRequestTask chooses which
        // when it runs.
        UiThreads.instance.executeInBackground(new AdRequestTask(this, adId, slot, xml, olympus));

        return true;
    }

    /**
     * Fire and forget: builds an ad element with one action child. When meta is non-empty, an
     * extra element is added with one child per entry, named by its key and holding the escaped
     * value, e.g. {clicks=1} gives <clicks>1</clicks>. No answer is processed.
     */
    public final void reportAd(AdUnit ad, String eventName, Map<String, String> meta) {
        StringBuilder reportXml = new StringBuilder(256);
        reportXml.append("<ad");
        reportXml.append(" type=\"").append("report").append('"');
        reportXml.append(" id=\"").append(XmlEscaper.escape(ad.id)).append('"');
        reportXml.append(" vendor=\"").append(XmlEscaper.escape(ad.vendor)).append('"');
        if (!StringUtils.isEmpty(ad.tag)) {
            reportXml.append(" tag=\"").append(XmlEscaper.escape(ad.tag)).append('"');
        }
        reportXml.append('>');

        reportXml.append('\n').append("<action name=\"").append(XmlEscaper.escape(eventName)).append("\">");
        if (meta != null && !meta.isEmpty()) {
            reportXml.append('\n').append("<extra>");
            for (final Map.Entry<String, String> x : meta.entrySet()) {
                reportXml.append('<').append(x.getKey()).append('>').append(XmlEscaper.escape(x.getValue())).append("</")
                    .append(x.getKey()).append(">\n");
            }
            reportXml.append("</extra>").append('\n');
        }
        reportXml.append("</action>").append('\n');

        reportXml.append("</ad>");

        final String xml = reportXml.toString();
        UiThreads.instance.executeInBackground(new AdReportTask(this, xml));
    }

    /**
     * Entry point for ordinary updates, which are checked against the last message sent.
     */
    public final void sendLocation(Location locationData) {
        sendLocation(locationData, false);
    }

    /**
     * Null locations are ignored. Reconnect sends from ConnectListener skip the duplicate check
     * and do not update lastLocationStanza, so they never suppress a later ordinary send.
     */
    void sendLocation(Location locationData, boolean reconnect) {
        if (locationData == null) {
            return;
        }
        final XmlElement le = new XmlElement("loc", null, null);
        // A set pending flag takes precedence: it is used up here, and from-reconnect is then left
        // out even when reconnect is true.
        if (this.pendingReconnect) {
            this.pendingReconnect = false;
        } else if (reconnect) {
            le.attributes.put("from-reconnect", Boolean.toString(reconnect));
        }
        final String ua = userAgent;
        if (!StringUtils.isEmpty(ua)) {
            le.attributes.put("user-agent", ua);
        }
        LocationProvider.writeTo(le, locationData);

        final String locxml = le.toString();
        // Only ordinary sends are compared; an equal string means the same attributes in the same
        // order, so nothing is queued.
        if (!reconnect) {
            if (StringUtils.areEqual(this.lastLocationStanza, locxml)) {
                return;
            }
            this.lastLocationStanza = locxml;
        }
        UiThreads.instance.executeInBackground(new LocationSendTask(this, reconnect, locxml));
    }

    /**
     * Chooses the action by the type attribute and finds the slot by ad-type; messages for
     * unregistered ad types are dropped. A result is delivered whatever pendingId holds, while
     * try-other and error messages count only when their id matches the pending one.
     */
    @Override
    public final void handle(XmlElement stanza) {
        final String type = stanza.attributes.get("type");
        if (StringUtils.areEqual(type, "result")) {
            final String adType = stanza.attributes.get("ad-type");
            final AdSlot slot = this.slots.get(adType);
            if (slot != null) {
                // Built outside the lock; only resetting pendingId needs the slot monitor.
                AdUnit adUnit = new AdUnit(stanza);
                synchronized (slot) {
                    slot.pendingId = null;
                }
                UiThreads.runOnUi(new ResultTask(slot, adUnit), true);
            }
        } else if (StringUtils.areEqual(type, "try-other")) {
            final String adType = stanza.attributes.get("ad-type");
            final AdSlot slot = this.slots.get(adType);
            if (slot != null) {
                String adId = stanza.attributes.get("id");
                String vendor = stanza.attributes.get("vendor");

                synchronized (slot) {
                    // Example: with pendingId A, a try-other for B comes from a replaced request
                    // and is ignored, and A stays pending.
                    if (!StringUtils.areEqual(slot.pendingId, adId)) {
                        // answer to a request that is no longer pending
                        return;
                    }
                    slot.pendingId = null;
                    // FailoverTask clears the throttle time and passes the vendor from the message
                    // to onFailed.
                    UiThreads.postToUi(new FailoverTask(slot, vendor));
                }
            }
        } else if (StringUtils.areEqual(type, "html-result")) {
            // nothing to do
        } else if (StringUtils.areEqual(type, "html-failed")) {
            // nothing to do
        } else {
            // Any other type, including a missing one, counts as an error for the message's id;
            // AdSlot.onError ignores it unless that id is still pending.
            final String adType = stanza.attributes.get("ad-type");
            final AdSlot slot = this.slots.get(adType);
            if (slot != null) {
                String adId = stanza.attributes.get("id");
                slot.onError(adId);
            }
        }
    }


}
