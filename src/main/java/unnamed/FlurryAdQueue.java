/*
 * Keeps a set of Flurry native ads, either loading or already fetched, and tops it up in batches,
 * re-checking itself on a Handler timer that runs on the thread that built the queue. resume and
 * pause switch that timer on and off. fillQueue drops expired ads, then either schedules another
 * check or requests enough new ads to reach the configured inventory. The listener hands fetched
 * ads to NativeAdController. Failed ads and ads reported used are removed from the set, and each
 * removal calls fillQueue again.
 */
package unnamed;

import android.location.Location;
import android.os.Handler;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.flurry.android.ads.FlurryAdTargeting;
import com.flurry.android.ads.FlurryGender;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ad.ntv.NativeAdView;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlurryAdQueue {
	final static Logger log = LoggerFactory.getLogger(NativeAdView.class);

	/**
	 * Ads join this set as soon as they are requested and stay there after they are fetched; they
	 * leave only when used, failed or expired.
	 */
	private final Set<FlurryAdNative> fetchedAds = new HashSet<FlurryAdNative>();
	private final Handler handler = new Handler();
	/**
	 * The single pending timer callback, kept so that it can be cancelled before a new one is
	 * posted; at most one check is queued at a time.
	 */
	private Runnable scheduled = null;
	/**
	 * When true, scheduleFetch posts nothing, so the queue stays idle until resume clears the flag
	 * and refills.
	 */
	private boolean stopped = false;

	private long lastBatchTime = 0;

	/**
	 * lastTimeoutTime holds the last delay in milliseconds, or -1 when a check was skipped because
	 * the queue was paused; these three values are read only by getDebugInfo.
	 */
	private long lastTimeoutTime = 0, lastUnstickTime = 0, lastAttemptTime = 0;

	long lastSuccessTime = 0, lastFailTime = 0;

	public FlurryAdQueue() {
	}

	public void resume() {
		stopped = false;
		fillQueue();
	}

	public void pause() {
		stopped = true;
		cancelScheduled();
	}

	public void onAdUsed(FlurryAdNative fan) {
		removeAndRefill(fan);
	}

	private void scheduleFetch(final long timeout) {
		cancelScheduled();
		if (stopped) {
			// A request made while paused leaves no timer; filling starts again only from resume
			// or from a removal.
			lastTimeoutTime = -1;
		} else {
			lastTimeoutTime = timeout;
			handler.postDelayed(scheduled = new Runnable() {
				@Override
				public void run() {
					fillQueue();
				}
			}, timeout);
		}
	}

	private void cancelScheduled() {
		if (scheduled != null) {
			handler.removeCallbacks(scheduled);
			scheduled = null;
		}
	}

	final void fillQueue() {
		lastAttemptTime = System.currentTimeMillis();

		// Both times start at 0, so until the first fetch or error callback arrives this is true
		// and every held ad is dropped. Later it is true only when more than 30 minutes have
		// passed since both the last success and the last failure.
		boolean stuck = System.currentTimeMillis() - lastSuccessTime > 30 * 60 * 1000
				&& System.currentTimeMillis() - lastFailTime > 30 * 60 * 1000;

		Iterator<FlurryAdNative> iterator = fetchedAds.iterator();
		while (iterator.hasNext()) {
			FlurryAdNative ad = iterator.next();
			if (ad.isExpired() || stuck) {
				iterator.remove();
				lastUnstickTime = System.currentTimeMillis();
			}
		}

		// When enough ads are held, nothing is requested and the set is checked again 30 seconds
		// later.
		if (fetchedAds.size() >= ServerConfig.INSTANCE.getFryReloadThreshold()) {
			scheduleFetch(30 * 1000);
		} else {
			// Refresh is multiplied by inventory as a long to avoid int overflow. For example,
			// refresh 10 and inventory 3 give 30000 ms. If 12000 ms have passed since the last
			// batch, the next check comes in 18000 ms. A remaining time under 500 ms is raised to
			// 500.
			long totalRefreshPeriod = (long) ServerConfig.INSTANCE.getFryRefresh()
					* ServerConfig.INSTANCE.getFryInventoryToKeep() * 1000;
			long timePassed = System.currentTimeMillis() - lastBatchTime;
			if (timePassed < totalRefreshPeriod) {
				long timeLeft = totalRefreshPeriod - timePassed;
				scheduleFetch(timeLeft < 500 ? 500 : timeLeft);
			} else {
				// If the set is already at or above the inventory size, this is zero or negative
				// and the loop requests nothing, but lastBatchTime still moves forward. This
				// branch posts no timer, so the next fill comes from resume, onAdUsed or a fetch
				// error.
				int adsToRequest = ServerConfig.INSTANCE.getFryInventoryToKeep() - fetchedAds.size();

				for (int i = 0; i < adsToRequest; i++) {
					FlurryAdNative fan = new FlurryAdNative(ElderixApplication.getAppContext(), "android_native");
					fan.setListener(adListener);
					FlurryAdTargeting targeting = new FlurryAdTargeting();
					// Any gender other than exactly "M", including an unset one, is targeted as
					// female.
					targeting.setGender(StringUtils.areEqual(UserSettings.instance.getGender(), "M") ? FlurryGender.MALE
							: FlurryGender.FEMALE);
					if (UserSettings.instance.getAge() != null) {
						targeting.setAge(UserSettings.instance.getAge());
					}
					if (LocationProvider.INSTANCE.getLocation() != null) {
						Location location = LocationProvider.INSTANCE.getLocation();
						targeting.setLocation((float) location.getLatitude(), (float) location.getLongitude());
					}

					fan.setTargeting(targeting);

					// The ad is added before fetchAd so that it counts toward inventory while it
					// is still loading.
					fetchedAds.add(fan);
					fan.fetchAd();
				}
				lastBatchTime = System.currentTimeMillis();
			}
		}
	}

	public String getDebugInfo() {
		String ln = "\n";
		String debugInfo = "Stopped: " + stopped + ln;
		debugInfo += "ad queue size:" + fetchedAds.size() + ln;
		debugInfo += "last timeout:" + lastTimeoutTime + ln;
		debugInfo += "last batch request:" + new Date(lastBatchTime) + ln;
		debugInfo += "last fail:" + new Date(lastFailTime) + ln;
		debugInfo += "last success:" + new Date(lastSuccessTime) + ln;
		debugInfo += "last unsticking:" + new Date(lastUnstickTime) + ln;
		debugInfo += "last request attempt:" + new Date(lastAttemptTime) + ln;
		return debugInfo;
	}

	/**
	 * Used both when an ad has been shown and when its fetch failed; in both cases the freed slot
	 * is counted at once in the refill.
	 */
	final void removeAndRefill(FlurryAdNative fan) {
		fetchedAds.remove(fan);
		fillQueue();
	}

	private final FlurryAdNativeListener adListener = new FlurryAdNativeListener() {
		@Override
		public void onAppExit(FlurryAdNative arg0) {
		}

		@Override
		public void onClicked(FlurryAdNative arg0) {
			NativeAdController.instance.notifyNonHtmlClicked();
		}

		@Override
		public void onCloseFullscreen(FlurryAdNative arg0) {
			NativeAdController.instance.resumeView();
		}

		@Override
		public void onError(FlurryAdNative arg0, FlurryAdErrorType arg1, int arg2) {
			// The failed ad is removed and a refill is attempted, subject to the same batch timing
			// as any other fillQueue call.
			lastFailTime = System.currentTimeMillis();
			removeAndRefill(arg0);
		}

		@Override
		public void onFetched(FlurryAdNative arg0) {
			// The ad stays in the set; it leaves only when the controller reports it used or it
			// expires.
			lastSuccessTime = System.currentTimeMillis();
			AdUnit unit = AdUnit.fromFlurry(arg0);
			NativeAdController.instance.queueAd(unit);
		}

		@Override
		public void onImpressionLogged(FlurryAdNative arg0) {
		}

		@Override
		public void onShowFullscreen(FlurryAdNative arg0) {
			NativeAdController.instance.pauseView();
		}
	};
}
