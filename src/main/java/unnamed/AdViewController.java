/*
 * Drives the "regular" ad slot, which shows server-supplied HTML ads in an MRAID view. Ads arrive
 * through onAd from AdClient and either become currentAd or wait in pendingAds; reset and
 * startTimer pull the highest-priority unexpired pending ad when none is current. startTimer marks
 * the current ad as shown, reports it and builds the MraidView on the UI thread. The MRAID
 * callbacks then report readiness, clicks and closes, ignoring any view that has been replaced.
 * currentAd, shownAd and mraidView are shared between that UI task and the base-class calls, so
 * the task rechecks shownAd before drawing.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mopub.mobileads.MraidView;
import com.mopub.mobileads.MraidView.CloseButtonListener;
import com.mopub.mobileads.MraidView.CloseListener;
import com.mopub.mobileads.MraidView.ExpandListener;
import com.mopub.mobileads.MraidView.ExpansionStyle;
import com.mopub.mobileads.MraidView.FailureListener;
import com.mopub.mobileads.MraidView.NativeCloseButtonStyle;
import com.mopub.mobileads.MraidView.OpenListener;
import com.mopub.mobileads.MraidView.PlacementType;
import com.mopub.mobileads.MraidView.ReadyListener;
import com.elderix.intandroid.R;

import java.util.ArrayList;
import java.util.Collections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AdViewController extends Ad2 implements CloseButtonListener, CloseListener,
        ExpandListener, FailureListener, OpenListener, ReadyListener, AdListener2 {

    static final Logger log = LoggerFactory.getLogger(AdViewController.class);

    /**
     * Ad ready to be shown
     */
    private AdUnit currentAd;

    /**
     * We have marked this ad as shown to the user
     */
    AdUnit shownAd;

    /**
     * MraidView instance with the current ad. May be null
     */
    MraidView mraidView;

    /**
     * Number of ads displayed
     */
    int impressions;

    /**
     * Ads waiting for the slot. They are sorted by priority only when showNextPending drains the
     * list, so insertion order carries no meaning.
     */
    private final ArrayList<AdUnit> pendingAds = new ArrayList<AdUnit>();

    /**
     * Looked up once at construction. The controller registers with it as the "regular" slot, the
     * same name later passed to requestAd.
     */
    final AdClient adTracker = ServiceBridge.INSTANCE.getService(AdClient.class);

    /**
     * Container holding the ad view
     */
    ViewGroup container2;

    public AdViewController() {
        super("s2s");
        adTracker.registerSlot("regular", this);
    }

    @Override
    protected final View getAdView() {
        return container2;
    }

    @Override
    protected final String getSubtitle() {
        return shownAd == null ? null : shownAd.vendor;
    }

    @Override
    protected final void resetState() {
        // Create the container only once
        if (container2 == null) {
            container2 = AdManager.INSTANCE.createContainer(activity);
            // Full width (-1) at the default ad height until an ad's own size is applied.
            container2.setLayoutParams(new FrameLayout.LayoutParams(-1,
                    (int) activity.getResources().getDimension(R.dimen.default_ad_height),
                    Gravity.CENTER));
        }
    }

    @Override
    protected final boolean isReady() {
        return currentAd != null;
    }

    @Override
    protected final void reset() {
        // Order matters: clearing currentAd first lets showNextPending install the next pending
        // ad. If no pending ad is usable, a new request goes out, and a false result from
        // requestAd is reported as a failed load.
        currentAd = null;
        if (showNextPending())
            notifyLoaded(true);
        else
            if (!adTracker.requestAd(AdManager.INSTANCE.getCurrentKey(), "regular", activity))
                notifyLoaded(false);

    }

    private boolean showNextPending() {
        final long currentTime = SystemClock.elapsedRealtime();
        AdUnit ad = null;
        boolean sorted = false;
        // Sorts once, then pops from the head until an unexpired ad turns up; each expired ad is
        // reported and dropped. Example: pending [expired uber A, B at eCpm 20, C at eCpm 10]
        // drops A, installs B and leaves C queued.
        while (!pendingAds.isEmpty()) {
            if (!sorted) {
                Collections.sort(pendingAds, AdUnit.ORDER_BY_PRIORITY);
                sorted = true;
            }
            ad = pendingAds.remove(0);
            // An ad whose expiry equals the current time still counts as valid.
            if (ad.expiresAt >= currentTime)
                break;
            adTracker.reportAd(ad, "expired", null);
            ad = null;
        }
        if (ad != null) {
            setCurrentAd(ad);
            return true;
        } else {
            return false;
        }
    }

    private void setCurrentAd(AdUnit ad) {
        this.currentAd = ad;

        // Removes and discards the old view so startTimer builds a new one for the new ad.
        // Clearing shownAd gives the new ad its own "show" report.
        if (mraidView != null) {
            container2.removeView(mraidView);
            mraidView.b();
            this.mraidView = null;
            this.shownAd = null;
        }
    }

    @Override
    protected final void startTimer() {
        // With no current ad this falls back to the pending queue; if that is empty too, the load
        // is reported failed and the timer is not started.
        if (currentAd == null && !showNextPending()) {
            log.warn("Attempt to start impression while have no ad");
            notifyLoaded(false);
            return;
        }
        super.startTimer();

        // Reports "show" only the first time the timer starts for a given ad, so restarting it for
        // the same ad does not repeat the report.
        if (shownAd != currentAd) {
            shownAd = currentAd;
            adTracker.reportAd(shownAd, "show", null);
        }

        // Create the ad view on the UI thread
        if (mraidView == null) {
            Logger logger = log;
            final AdUnit ad = shownAd;
            final String vendor = ad.vendor;
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The task runs later on the UI thread, so it stops if another ad was marked
                    // shown in between.
                    if (shownAd != ad) {
                        logger.info("Active ad or mraid view had been changed already, skip display");
                        return;
                    }

                    container2.removeAllViews();

                    final MraidView mraidView = AdViewController.this.mraidView = new MraidView(activity,
                            ExpansionStyle.ENABLED,
                            ad.alwaysShowClose ?
                                    NativeCloseButtonStyle.ALWAYS_VISIBLE : NativeCloseButtonStyle.AD_CONTROLLED,
                            PlacementType.INLINE);

                    // A null nativeActions is passed on as false.
                    if (ad.nativeActions != null)
                        mraidView.a = ad.nativeActions;
                    else
                        mraidView.a = false;

                    final Point size = ad.size;
                    final String html = ad.html;
                    final String baseUrl = ad.baseUrl;
                    Resources res = activity.getResources();
                    DisplayMetrics metrics = res.getDisplayMetrics();
                    // Converts the ad's dp size to pixels, so 320 dp at density 2.0 gives 640 px.
                    // A missing or non-positive width becomes -1 (match parent), and a missing or
                    // non-positive height uses the default ad height.
                    int width = size == null || size.x <= 0 ? -1 :
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.x, metrics);
                    int height = size == null || size.y <= 0 ?
                            (int) res.getDimension(R.dimen.default_ad_height) :
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.y, metrics);
                    mraidView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
                    // The container takes the same height so that it fits the ad view.
                    container2.setLayoutParams(new FrameLayout.LayoutParams(-1, height, Gravity.CENTER));
                    container2.addView(mraidView);
                    // Every listener is attached before the markup is loaded.
                    mraidView.a((ReadyListener) AdViewController.this);
                    mraidView.a((ExpandListener) AdViewController.this);
                    mraidView.a((CloseListener) AdViewController.this);
                    mraidView.a((CloseButtonListener) AdViewController.this);
                    mraidView.a((OpenListener) AdViewController.this);
                    mraidView.a((FailureListener) AdViewController.this);
                    mraidView.a(html, baseUrl);
                    // Counted once per built view; getLabelNumber returns this count.
                    impressions++;
                    adTracker.reportAd(ad, "impr", null);
                }
            };
            UiThreads.runOnUi(r, true);
        }
    }

    @Override
    protected final int getLabelNumber() {
        return impressions;
    }

    @Override
    protected final double getBidPrice(String reason) {
        // Returns the current ad's refresh value for the reason, falling back to its "home" entry,
        // or 0 when there is no ad.
        return currentAd == null ? 0.0 : currentAd.getRefresh(reason, "home");
    }

    @Override
    protected final boolean canShowNow() {
        // Requires a built view as well as that view's own check.
        return mraidView != null && mraidView.a();
    }

    @Override
    protected final void onShown() {
        if (mraidView != null)
            mraidView.k();
    }

    @Override
    public final void onAd(AdUnit ad) {
        // With an ad already current, the new one is queued unless it is uber and the current one
        // is not, in which case it replaces the current ad. With no current ad, the new one
        // becomes current if the slot is active or the ad is uber; otherwise it is queued.
        // notifyLoaded(true) is skipped only when the ad is queued behind a current ad.
        if (currentAd != null) {
            if (currentAd.uber || !ad.uber) {
                pendingAds.add(ad);
                return;
            } else
                setCurrentAd(ad);
        } else {
            if (active || ad.uber) {
                setCurrentAd(ad);
            } else {
                pendingAds.add(ad);
            }
        }
        notifyLoaded(true);
    }

    @Override
    public final void onRefresh() {
        notifyLoaded(false);
    }

    @Override
    public final void onFailed(String reason) {
        // Passes the failure reason to AdManager as the forced placement before reporting the
        // failed load.
        AdManager.INSTANCE.setForcedPlacement(reason);
        notifyLoaded(false);
    }

    @Override
    public final void onFailure(MraidView mraidView) {
        // The identity checks in the MRAID callbacks ignore events from views that setCurrentAd
        // has already replaced.
        if (mraidView == this.mraidView)
            notifyLoaded(false);
    }

    @Override
    public final void onReady(MraidView mraidView) {
        if (mraidView == this.mraidView)
            adTracker.reportAd(shownAd, "impr2", null);
    }

    @Override
    public final void onClose(MraidView mraidView) {
        if (mraidView == this.mraidView) {
            final AdUnit ad = shownAd;
            if (ad != null) {
                Point size = ad.size;
                int width, height;
                // Restores the collapsed size. Unlike startTimer, if either dimension is
                // non-positive both fall back, to full width and the default height.
                if (size == null || size.x <= 0 || size.y <= 0) {
                    width = -1;
                    height = (int) (activity.getResources().getDimension(R.dimen.default_ad_height));
                } else {
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.x, metrics);
                    height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.y, metrics);
                }

                mraidView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
                container2.setLayoutParams(new FrameLayout.LayoutParams(-1, height, Gravity.CENTER));
            }
            MessageDispatcher.instance.notifyWithNewBunch(this, "ntf.ad.vrl.hddn");
            log.info("Closed");
        }
    }

    @Override
    public final void onExpand(MraidView mraidView) {
        if (mraidView == this.mraidView) {
            MessageDispatcher.instance.notifyWithNewBunch(this, "ntf.ad.vrl.shwn");
            log.info("Expanded");
            // Expanding counts as a click; trackClick reports at most one click per ad.
            trackClick();
        }
    }

    @Override
    public final void onOpen(MraidView mraidView) {
        if (mraidView == this.mraidView) {
            log.info("Opened");
            trackClick();
        }
    }

    @Override
    public final void onCloseButtonClicked() {
        final AdUnit ad = shownAd;
        if (ad != null)
            adTracker.reportAd(ad, "naughty", null);
    }

    private void trackClick() {
        final AdUnit ad = shownAd;
        // firstClick sets the ad's flag, so an expand and an open on the same ad produce a single
        // "click" report.
        if (ad != null && ad.firstClick())
            adTracker.reportAd(ad, "click", null);
    }
}
