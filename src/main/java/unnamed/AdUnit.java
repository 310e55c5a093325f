/*
 * Models one ad offer with its priority inputs, layout size, native text fields, tracking URLs and
 * timing. The offer comes from the ad server, Flurry, Facebook or the in-app credits promotion.
 * The XML constructor parses server attributes and child elements, and the static factories wrap
 * third-party native ads with a fixed eCpm and lifetimes read from ServerConfig. Expiry times use
 * SystemClock.elapsedRealtime, so they must be compared against that same clock. ORDER_BY_PRIORITY
 * ranks queued units, getRefresh returns per-reason refresh values, and firstClick lets callers
 * count one click per unit.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.flurry.android.ads.FlurryAdNative;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

public final class AdUnit {

    /**
     * Priority order. Higher priority items are closer to head.
     */
    public static final Comparator<AdUnit> ORDER_BY_PRIORITY = new Comparator<AdUnit>() {
        @Override
        public int compare(AdUnit lhs, AdUnit rhs) {
            // Uber units always sort ahead of non-uber ones; between units with the same uber flag
            // the higher eCpm comes first, then the one that expires sooner. Example: an uber unit
            // at eCpm 1 sorts before a non-uber unit at eCpm 50, and two non-uber units at eCpm 10
            // are ordered by the smaller expiresAt.
            if (lhs.uber && !rhs.uber) {
                return -1;
            }
            if (!lhs.uber && rhs.uber) {
                return 1;
            }
            if (lhs.eCpm < rhs.eCpm) {
                return 1;
            }
            if (lhs.eCpm > rhs.eCpm) {
                return -1;
            }
            if (lhs.expiresAt < rhs.expiresAt) {
                return -1;
            }
            if (lhs.expiresAt > rhs.expiresAt) {
                return 1;
            }
            return 0;
        }
    };

    public final String         vendor;
    final String                tag;
    public final String         id;
    public AdType               type;
    public final String         html;
    public final String         baseUrl;
    /**
     * Null when the attribute is absent, so callers can tell "unspecified" apart from false.
     */
    public final Boolean        nativeActions;

    /**
     * Estimated CPM: average price for 1000 ad impressions.
     */
    public float                eCpm;

    /**
     * Marks a unit that outranks every non-uber unit in ordering and that may replace the current
     * ad in a slot.
     */
    public final boolean        uber;
    /**
     * Size in dp; a zero or negative dimension makes the view fall back to full width or to the
     * default ad height.
     */
    public final Point          size;
    public final boolean        alwaysShowClose;

    /** Time of ad creation */
    private long                loadedAt;

    /** Time at which the ad expires */
    public long                 expiresAt;

    /**
     * Refresh values keyed by reason, filled from the "refresh" attribute or by the factories
     * under "native", and read by getRefresh.
     */
    private final Map<String, Double> refreshTimes = new HashMap<String, Double>();

    public ArrayList<String>       impressionTrackUrls = new ArrayList<String>();
    public ArrayList<String>       clickTrackUrls = new ArrayList<String>();

    public String actionUrl;
    public int    bgColor;
    public String titleText;
    public String subtitleText;
    public String cornerText;
    public String callToAction;
    public String logoUrl;

    public NativeAd fbNativeAd = null;
    public AdChoicesView adChoicesView = null;
    public FlurryAdNative flurryAd = null;

    private boolean clickRecorded;

    /**
     * Builds a unit with no vendor or markup: render type, eCpm 50, zero size and a 30-minute
     * (1,800,000 ms) lifetime.
     */
    public AdUnit(){
        this.vendor = null;
        this.type = AdType.NativeAdTypeRender;
        this.html = null;
        this.baseUrl = null;
        this.id = null;
        this.nativeActions = null;
        this.eCpm = 50;
        this.tag = "tag";
        this.uber = false;
        this.size = new Point(0, 0);
        new Point(0, 0);
        this.alwaysShowClose = false;
        this.loadedAt = SystemClock.elapsedRealtime();
        this.expiresAt = loadedAt + 30 * 60 * 1000;
    }

    /**
     * Parses an ad from its XML element.
     */
    public AdUnit(XmlElement ad){
        this.html = ad.text;
        // The type stays HTML unless render-type is exactly "native".
        this.type = AdType.NativeAdTypeHTML;
        Map<String, String> attrs = ad.attributes;
        if (attrs.containsKey("render-type"))
            if (attrs.get("render-type").equals("native"))
                this.type = AdType.NativeAdTypeRender;
        this.baseUrl = attrs.get("base-url");
        this.vendor = attrs.get("vendor");
        this. id = attrs.get("id");
        String nativeActions = attrs.get("native-actions");
        this.nativeActions = nativeActions == null ? null : Boolean.parseBoolean(nativeActions);
        // eCPM and sizes must be present and numeric; a missing or malformed value makes the
        // constructor throw.
        this.eCpm = Float.parseFloat(attrs.get("eCPM"));
        this.tag = attrs.get("tag");
        this.uber = Boolean.parseBoolean(attrs.get("uber"));

        // Only the first comma-separated size sets this.size; for example "320x50,728x90" gives
        // (320, 50).
        String[] sizes = attrs.get("sizes").split(",");
        this.size = parseSize(sizes[0]);
        if (sizes.length > 1)
            parseSize(sizes[1]);
        else
            new Point(0, 0);

        this.alwaysShowClose = Boolean.parseBoolean(attrs.get("always-show-close"));
        boolean proxyOverlayHtml = Boolean.parseBoolean(attrs.get("proxy-overlay-html"));
        String overlayHtmlUrl = attrs.get("overlay-html-url");

        final String refresh = attrs.get("refresh");
        // Parses "reason:value" pairs separated by semicolons, so "native:20; home:45" gives
        // native=20.0 and home=45.0. A token without a colon is skipped, a repeated key keeps its
        // last value, and a non-numeric value throws.
        if (!StringUtils.isEmpty(refresh)) {
            StringTokenizer st = new StringTokenizer(refresh, ";");
            while (st.hasMoreTokens()) {
                String ref = st.nextToken().trim();
                int i = ref.indexOf(':');
                if (i >= 0) {
                    String key = ref.substring(0, i).trim();
                    String value = ref.substring(i + 1).trim();
                    refreshTimes.put(key, Double.parseDouble(value));
                }
            }
        }

        final String expiresStr = attrs.get("expires-in");
        // Lifetime in seconds, defaulting to 1800. Unparsable text keeps the default, and zero or
        // negative values are reset to it.
        double expires = 30 * 60;  //30 min
        if (expiresStr != null)
            try {
                expires = Double.parseDouble(expiresStr);
            } catch (NumberFormatException e) {}
        if (expires <= 0)
            expires = 30 * 60; //default 30 min;

        this.loadedAt = SystemClock.elapsedRealtime();
        // Converts seconds to milliseconds; for example "90" gives expiresAt = loadedAt + 90000.
        this.expiresAt = loadedAt + (int) (expires * 1000);

        if (this.type == AdType.NativeAdTypeRender) {
            // Render-type ads require a fields child that holds the native texts and tracking
            // URLs.
            XmlElement fields = ad.getChild("fields");
            this.actionUrl = fields.getChildText("action-url");

            this.bgColor = 0;
            String bgColor = fields.getChildText("bg-color");
            if (bgColor != null) {
                // Rewrites a 0x prefix to the # form that Color.parseColor expects, so
                // "0xFF336699" becomes "#FF336699". An unparsable color leaves bgColor at 0, which
                // is fully transparent.
                bgColor = bgColor.replace("0x", "#");
                try {
                    this.bgColor = Color.parseColor(bgColor);
                } catch (IllegalArgumentException e) { }
            }

            this.titleText = fields.getChildText("title-text");
            this.subtitleText = fields.getChildText("subtitle-text");
            this.cornerText = fields.getChildText("corner-text");
            this.logoUrl = fields.getChildText("logo-url");
            XmlElement clickTrackUrl = fields.getChild("click-track-url");
            if(clickTrackUrl != null) {
                // Each child element's text is one URL, appended in document order.
                List<XmlElement> urls = clickTrackUrl.children;
                for (int i = 0; i < urls.size(); i++) {
                    clickTrackUrls.add(urls.get(i).text);
                }
            }
            XmlElement impressionTrackUrl = fields.getChild("impression-track-url");
            if(impressionTrackUrl != null) {
                List<XmlElement> urls = impressionTrackUrl.children;
                for (int j = 0; j < urls.size(); j++) {
                    impressionTrackUrls.add(urls.get(j).text);
                }
            }
        }
    }

    /**
     * Base for the factories: a random UUID id, render type, eCpm 0.01, zero size and a 10-minute
     * (600,000 ms) lifetime that the factories may override.
     */
    private AdUnit(String vendor){
        this.vendor = vendor;
        this.type = AdType.NativeAdTypeRender;
        this.html = null;
        this.baseUrl = null;
        this.id = UUID.randomUUID().toString();
        this.nativeActions = null;
        this.eCpm = 1.0f / 100;
        this.tag = "tag";
        this.uber = false;
        this.size = new Point(0, 0);
        new Point(0, 0);
        this.alwaysShowClose = false;
        this.loadedAt = SystemClock.elapsedRealtime();
        this.expiresAt = loadedAt + 10 * 60 * 1000;
    }

    /**
     * Parses "WxH" into a Point, so "320x50" gives (320, 50). Text without an 'x' gives (0, 0),
     * and non-numeric parts throw NumberFormatException.
     */
    private static final Point parseSize(final String size) {
        int x = 0, y = 0;
        int i = size.indexOf('x');
        if (i < 0)
            return new Point(x, y);
        else
            return new Point(Integer.parseInt(size.substring(0,i)),
                             Integer.parseInt(size.substring(i+1)));
    }

    /**
     * Looks up reason, then the defaultValue key, and otherwise returns 0; a null reason returns 0
     * at once. Example: with only home=30 stored, getRefresh("native", "home") returns 30.
     */
    public double getRefresh(final String reason, final String defaultValue) {
        if (reason == null)
            return 0;
        Double time = refreshTimes.get(reason);
        if (time == null)
            time = refreshTimes.get(defaultValue);
        if (time == null)
            return 0;
        else
            return time.doubleValue();
    }

    /**
     * Records that a click has been made on that ad.
     * @return true if a click had not been recorded before.
     */
    final boolean firstClick() {
        final boolean ret = !clickRecorded;
        clickRecorded = true;
        return ret;
    }

    /**
     * Creates an AdUnit without ad implementation behind it: one that shows
     * just a promotion of credits.
     */
    public static AdUnit createCreditsPromo() {
        // The base eCpm of 0.01 places this promo behind any unit with a higher eCpm in priority
        // order.
        AdUnit r = new AdUnit("btin");

        r.type = AdType.NativeAdTypeRender;
        r.logoUrl = "tktn-logo";
        r.titleText = "Low on Voxlane credits?";
        r.subtitleText = "Just $0.99 for 60 outbound minutes.";
        r.cornerText = null;
        r.bgColor = Color.argb(255, 248, 244, 228);
        r.actionUrl = "tkts://credits";

        return r;
    }

    /**
     * Creates an Ad from Flurry.
     */
    public static AdUnit fromFlurry(FlurryAdNative ad) {
        if (ad == null)
            return null;
        AdUnit r = new AdUnit("fry");
        r.type = AdType.NativeAdTypeRender;
        r.cornerText = "Ad";
        r.bgColor = Color.argb(255, 243, 243, 243);
        // A fixed eCpm of 10 ranks Flurry units ahead of the credits promo but behind server ads
        // with a higher eCpm.
        r.eCpm = 10;
        // A non-positive configured refresh falls back to 20, which is stored under the "native"
        // reason.
        double expired = ServerConfig.INSTANCE.getFryRefresh();
        if (expired <= 0.0) {
            expired = 20.0;
        }
        // The TTL is in minutes, so 15 gives an expiry 900,000 ms from now, replacing the base
        // 10-minute lifetime.
        r.expiresAt = SystemClock.elapsedRealtime() + 1000*60* ServerConfig.INSTANCE.getFryTTL();
        r.refreshTimes.put("native", expired);
        r.flurryAd = ad;

        return r;
    }

    public static AdUnit fromFacebook(NativeAd nad) {

        if (nad == null)
            return null;
        AdUnit r = new AdUnit("fbn");

        r.type = AdType.NativeAdTypeRender;
        r.logoUrl = nad.getAdIcon().getUrl();
        r.titleText = nad.getAdTitle();
        String subTitle = nad.getAdSubtitle();
        r.callToAction = nad.getAdCallToAction();
        // The subtitle is blanked when it is absent or identical to the title, so the same text is
        // not shown twice.
        boolean sameAsTitle = StringUtils.areEqual(nad.getAdSubtitle(), nad.getAdTitle());
        if (subTitle == null || sameAsTitle) {
            subTitle = "";
        }
        r.subtitleText = subTitle;
        r.cornerText = "";
        r.bgColor = Color.argb(255, 243, 243, 243);
        // The action URL holds the call-to-action text, the same value as callToAction.
        r.actionUrl = nad.getAdCallToAction();
        r.eCpm = 10;
        r.expiresAt = SystemClock.elapsedRealtime() + 1000*60 * ServerConfig.INSTANCE.getFbnTTL();
        r.fbNativeAd = nad;
        // A non-positive configured refresh falls back to 20 under the "native" reason, as for
        // Flurry.
        double expired = ServerConfig.INSTANCE.getFbnRefresh();
        if (expired <= 0.0) {
            expired = 20.0;
        }
        r.refreshTimes.put("native", expired);

        return r;
    }

}
