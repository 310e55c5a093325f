/*
 * Base for ad controllers that schedules two delayed callbacks on one Handler: a load timeout that
 * calls onTimeout and then requestAd, and a load callback that calls onLoadDone. start stores the
 * activity and container, lets the subclass set up for the position through onConfigSet and then
 * calls requestAd. reset clears them and cancels both callbacks. A registered notification
 * listener resets the controller when it reports ads disabled.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class AdController {
	private final Handler handler = new Handler();
	public Activity activity;
	public ViewGroup container;
	private Runnable timeoutRunnable;
	Runnable loadRunnable;

	public AdController() {
		// When the named notification arrives while isEnabled is false, the controller drops its
		// activity, hides the current ad and cancels pending callbacks.
		MessageDispatcher.instance.register(new EventListener2() {
			@Override
			public final void onNotify(final KeyValueMap bunch, final String notification) {
				if (notification.equals("acapaca")) {
					if (!AdController.this.isEnabled()) {
						reset();
					}
				}
			}
		}, "acapaca", (Object) null);
	}

	/**
	 * Nulling activity and container first makes any timeout that still fires skip onTimeout.
	 */
	public final void reset() {
		activity = null;
		container = null;
		hideCurrent();
		cancelLoad();
		cancelTimeout();
	}

	/**
	 * Cancels any earlier timeout, so at most one is pending; seconds become milliseconds, e.g.
	 * 2.0 becomes 2000 ms.
	 */
	protected final void scheduleTimeout(final double timeout) {
		cancelTimeout();
		timeoutRunnable = new Runnable() {
			@Override
			public final void run() {
				cancelTimeout();
				if (activity != null && container != null) {
					onTimeout();
				}
			}
		};
		handler.postDelayed(timeoutRunnable, (long) (1000 * timeout));
	}

	protected final void cancelTimeout() {
		if (timeoutRunnable != null) {
			handler.removeCallbacks(timeoutRunnable);
			timeoutRunnable = null;
		}
	}

	protected void onTimeout() {
		requestAd();
	}

	protected final void scheduleLoad(final double timeout) {
		postLoad((long) (1000 * timeout));
	}

	/**
	 * The posted task clears loadRunnable before onLoadDone, so the subclass sees no pending load.
	 */
	protected final void postLoad(final long delay) {
		loadRunnable = new Runnable() {
			@Override
			public final void run() {
				cancelLoad();
				onLoadDone();
			}
		};
		handler.postDelayed(loadRunnable, delay);
	}

	protected final void cancelLoad() {
		if (loadRunnable != null) {
			handler.removeCallbacks(loadRunnable);
			loadRunnable = null;
		}
	}

	protected abstract boolean isEnabled();

	protected abstract void hideCurrent();

	protected void onLoadDone() {
	}

	public final synchronized void start(final Activity activity, final ViewGroup container, final String position) {
		if (canLoadFor(activity)) {
			// Skips a second request when the same activity already has an ad in progress;
			// isShowing may itself trigger a reload.
			if (!(this.activity == activity && isShowing())) {
				this.activity = activity;
				this.container = container;
				onConfigSet(position);
				requestAd();
			}
		}
	}

	protected boolean canLoadFor(final Activity activity) {
		return isEnabled() && activity != null && ServiceRefCounter.INSTANCE.isInUse();
	}

	protected boolean isShowing() {
		return false;
	}

	protected void onConfigSet(final String position) {
	}

	protected abstract void requestAd();

	protected abstract int getMinAdHeight();

	/**
	 * Full-width FrameLayout, wrap-content height, centered, transparent, with a minimum height
	 * from the subclass's dimension resource.
	 */
	public final ViewGroup createContainer(final Context context) {
		final ViewGroup container = new FrameLayout(context);
		final Resources resources = context.getResources();
		container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		container.setMinimumHeight(resources.getDimensionPixelSize(getMinAdHeight()));
		container.setBackgroundColor(Color.TRANSPARENT);
		container.setVisibility(View.VISIBLE);
		return container;
	}

	/**
	 * True only when both clauses hold. Short-circuiting means tryReleaseAd runs only when
	 * adsAllowed is true, and tryHideAd only when shouldShowAds is true.
	 */
	public static boolean canShowAds() {
		return (!PremiumState.adsAllowed() || NativeAdController.instance.tryReleaseAd()) &&
				(!PremiumState.instance.shouldShowAds() || AdManager.INSTANCE.tryHideAd());
	}
}
