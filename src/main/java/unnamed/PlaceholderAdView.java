/*
 * Fills an ad slot with an empty container that never reports ready. load swaps in its own
 * container, the listener callbacks drop every ad, refresh and failure, and reset does nothing.
 */
package unnamed;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elderix.intandroid.R;

/**
 * Ad view that only shows an empty placeholder container.
 */
public final class PlaceholderAdView extends Ad2 implements AdListener2 {

    private ViewGroup adView;

    @Override
    protected final boolean isReady() {
        // Always false, so the slot never has content to show.
        return false;
    }

    @Override
    protected final View getAdView() {
        return adView;
    }

    @Override
    public final void onAd(AdUnit ad) {
    }

    @Override
    public final void onRefresh() {
        // we don't refresh
    }

    @Override
    public final void onFailed(String message) {
    }

    @Override
    protected final synchronized void load(Activity activity, ViewGroup view, boolean homeScreen) {
        // Gives the base class its own container instead of the caller's view.
        super.load(activity, adView, homeScreen);
    }

    @Override
    protected final void reset() {
    }

    @Override
    protected final void resetState() {
        // Create the container only once
        if (adView == null) {
            // Built only once, at full width and the default ad height.
            adView = AdManager.INSTANCE.createContainer(activity);
            adView.setLayoutParams(new FrameLayout.LayoutParams(-1,
                    (int) activity.getResources().getDimension(R.dimen.default_ad_height),
                    Gravity.CENTER));
        }
    }

    public static boolean attachView() {
        return false;
    }

    protected PlaceholderAdView() {
        // No slot name is passed to the base class, unlike the "s2s" used by AdViewController.
        super(null);
    }
}
