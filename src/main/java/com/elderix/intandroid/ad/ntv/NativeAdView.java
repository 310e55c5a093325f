/*
 * An inline MRAID ad view for one AdUnit. It sizes itself from the ad or a minimum height, holds a
 * hidden inflated container for subclasses to fill, and can show a label with the vendor and a
 * shared impression counter. Its lifetime is counted in visible time: startVisibleTimer and
 * pauseVisibleTimer add up on-screen spans, and getRemainingTime checks them against the ad's
 * refresh period. It also cuts off at the server's maximum reuse age, counted from creation.
 * markShown counts an impression once per view, and attachTo moves the view between parents unless
 * a() returns true.
 */
package com.elderix.intandroid.ad.ntv;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mopub.mobileads.MraidView;
import com.elderix.intandroid.R;

import java.util.Map;

import unnamed.AdType;
import unnamed.AdUnit;
import unnamed.AppSettings;
import unnamed.CountdownTextView;
import unnamed.NativeAdController;
import unnamed.ServerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeAdView extends MraidView
{
    private static final Logger log = LoggerFactory.getLogger(NativeAdView.class);

    public final AdUnit   adData;

    /**
     * Creation time on the boot-relative clock; it starts the maximum-reuse-age window checked in
     * getRemainingTime.
     */
    private final long    createdAtMillis = SystemClock.elapsedRealtime();
    /**
     * Visible-time budget in milliseconds, set once in the constructor from the ad's refresh
     * seconds.
     */
    private final long    timeoutMillis;
    /**
     * Start of the current visible span, or 0 while the timer is paused; the start and pause
     * methods test this value instead of a separate flag.
     */
    private long          visibleStartMillis;
    /**
     * Sum of all finished visible spans in milliseconds.
     */
    private long          visibleMillis;
    /**
     * Guards markShown so the shared counter rises only once per view.
     */
    private boolean       impressionRecorded;
    /**
     * When true, a() returns true even if the superclass says otherwise, which also stops attachTo
     * from moving the view.
     */
    public boolean        forceVisible    = false;

    /**
     * Shared by all instances and starts at 1; the label shows the value at construction time, so
     * a view built after two recorded impressions reads 3.
     */
    private static long   impressionCount = 1;

    public NativeAdView(Activity activity, AdUnit adData) {
        // The close button is always visible when the ad asks for it; otherwise the ad content
        // controls it.
        super(activity, ExpansionStyle.ENABLED, (adData.alwaysShowClose ? NativeCloseButtonStyle.ALWAYS_VISIBLE : NativeCloseButtonStyle.AD_CONTROLLED), PlacementType.INLINE);
        // The inherited field a takes the ad's nativeActions value, falling back to true when the
        // ad gives none.
        if(adData.nativeActions == null) {
            a = true;
        }
        else {
            a = adData.nativeActions;
        }
        this.adData = adData;

        Point overrideSize = adData.size;

        // resize the native view
        Resources res = activity.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int height;
        // A positive height is in dp and becomes pixels through the display density, e.g. 50 dp at
        // density 2.0 gives 100 px; zero or negative uses the controller's minimum-height
        // dimension resource.
        if (overrideSize.y > 0)
        {
            // ad can define custom size
            height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, overrideSize.y, metrics);
        }
        else
        {
            // otherwise use the minimum ad height
            height = (int) res.getDimension(NativeAdController.instance.getMinAdHeight());
        }

        // make it cover the whole view
        this.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.CENTER));
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The Flurry layout is used only when the ad carries a Flurry native ad; subclasses must
        // look up the container id that matches this choice.
        View adContainer = inflater.inflate((adData.flurryAd == null ? R.layout.native_ad_non_html : R.layout.native_ad_flurry), null);
        adContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.CENTER));
        // Kept hidden until a subclass fills it and makes it visible in markShown.
        adContainer.setVisibility(View.INVISIBLE);
        this.addView(adContainer);

        // draw label
        if(AppSettings.instance.isAdLabelsOn()) {
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
            final CountdownTextView label = new CountdownTextView(this, activity);
            // Label text is the vendor, a space, the shared counter and a comma.
            StringBuilder formatted = new StringBuilder(16);
            formatted.append(adData.vendor).append(' ').append(impressionCount).append(',');

            label.setLabel(formatted.toString());
            label.setTextColor(Color.WHITE);
            label.setShadowLayer(3, 2, 2, Color.BLACK);
            this.addView(label, labelParams);
        }


        // A refresh of zero or less falls back to 60 seconds, so 30 gives a 30000 ms budget and 0
        // gives 60000 ms.
        double refresh = adData.getRefresh("native", "*");
        if(refresh <= 0) {
            refresh = 60;
        }
        timeoutMillis = (long)(refresh * 1000);
    }

    /**
     * Returns null, so click reports that pass it carry no extra parameters.
     */
    protected static Map<String, String> getDefaultParams()
    {
        return null;
    }

    @Override
    public final void b()
    {
        super.b();
    }

    /**
     * True once either the visible-time budget is spent or the maximum reuse age has passed.
     */
    public final boolean isExpired() {
        return getRemainingTime() == 0;
    }

    /**
     * Failures while detaching are logged and swallowed, so callers can detach without checks.
     */
    public final void removeFromParent() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            try {
                parent.removeView(this);
            }
            catch (Exception e) {
                log.warn("Cannot remove from parent", e);
            }
        }
    }

    /**
     * Does nothing if the view is already in the target parent or a() is true. Otherwise it first
     * detaches from any current parent, since a view has at most one parent, then adds itself,
     * logging rather than throwing on failure.
     */
    public final void attachTo(ViewGroup parent) {
        ViewGroup currentParent = (ViewGroup) getParent();
        if (currentParent != parent && !a()) {
            if (currentParent != null) {
                try {
                    currentParent.removeView(this);
                }
                catch (Exception e) {
                    log.warn("Cannot remove from parent", e);
                }
            }
            try {
                parent.addView(this);
            }
            catch (Exception e) {
                log.warn("Cannot add native ad to parent", e);
            }
        }
    }

    /**
     * Only the first call per view raises the shared counter and, for HTML ads, passes the ad's
     * HTML and base URL to a(); later calls do nothing here.
     */
    public void markShown()
    {
        if(!impressionRecorded) {
            ++impressionCount;
            impressionRecorded = true;
            if(adData.type == AdType.NativeAdTypeHTML) {
                a(adData.html, adData.baseUrl);
            }
        }
    }

    /**
     * Unlike markShown, this resends the HTML on every call and never touches the impression
     * counter.
     */
    public void reload() {
        if(adData.type == AdType.NativeAdTypeHTML) {
            a(adData.html, adData.baseUrl);
        }
    }

    /**
     * Repeated starts keep the original start time, so overlapping calls don't reset a running
     * span.
     */
    public void startVisibleTimer() {
        if(visibleStartMillis == 0) {
            visibleStartMillis = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Adds the running span to the total and marks the timer paused; a start at 1000 ms and a
     * pause at 4000 ms adds 3000 ms.
     */
    public void pauseVisibleTimer() {
        if(visibleStartMillis != 0) {
            visibleMillis += SystemClock.elapsedRealtime() - visibleStartMillis;
            visibleStartMillis = 0;
        }
    }

    /**
     * Within the age limit, the result is the budget minus visible time, floored at 0, e.g. a
     * 30000 budget with 12000 visible leaves 18000. Past the limit it is 0 whatever the visible
     * time.
     */
    public final long getRemainingTime() {
        if (createdAtMillis + ServerConfig.INSTANCE.getMaxAgeToReuseAd() >= SystemClock.elapsedRealtime()) {
            return Math.max(0, timeoutMillis - getVisibleTime());
        }
        return 0;
    }

    /**
     * Includes the span still running, so the value keeps growing while the timer is on.
     */
    public final long getVisibleTime() {
        long result = visibleMillis;
        if (visibleStartMillis > 0) {
            result += SystemClock.elapsedRealtime() - visibleStartMillis;
        }
        return result;
    }

    /**
     * True when the superclass returns true or forceVisible is set.
     */
    @Override
    public final boolean a() {
        return super.a() ? true : forceVisible;
    }
}
