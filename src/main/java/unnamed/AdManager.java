/*
 * Drives the banner ad waterfall as a singleton: one AdWaterfall per placement position picks
 * which Ad2 to load. Each load gets a timeout that marks the ad failed and moves on, plus a
 * rotation callback that restarts the whole cycle when the ad's display time runs out. Ad results
 * arrive through AdListener2 and are ignored unless they come from the current entry. isAdFresh
 * computes the remaining display time and schedules the rotation, which onLoadDone turns into a
 * reset and a new start.
 */
package unnamed;

import android.app.Activity;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.ViewGroup;

import com.elderix.intandroid.R;

import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AdManager extends AdController {
	private static final Logger log = LoggerFactory.getLogger(AdManager.class);
	public static final AdManager INSTANCE = new AdManager();
	/**
	 * Raw waterfall strings keyed by position; "" holds the default for positions without their
	 * own.
	 */
	private final Map<String, String> configs = new HashMap<String, String>();
	private final Map<String, Ad2> ads = new HashMap<String, Ad2>();
	private final Map<String, AdWaterfall> waterfalls = new HashMap<String, AdWaterfall>();
	WaterfallEntry curentWaterfallEntry;
	private AdWaterfall wf;
	private String forcedPlacement;
	/**
	 * Set once the ad has been created and registered; no method here clears it.
	 */
	private boolean loading;
	private final AdListener2 callback = new AdListener2(this);

	private AdManager() {}

	@Override
	protected final boolean isEnabled() {
		return PremiumState.instance.shouldShowAds();
	}

	/**
	 * An empty key is stored as the "" default; a waterfall already built for the key is
	 * reconfigured at once.
	 */
	public final void setConfig(String key, final String config) {
		if (StringUtils.isEmpty(key)) {
			key = "";
		}
		configs.put(key, config);
		final AdWaterfall wf = waterfalls.get(key);
		if (wf != null) {
			wf.configure(config);
		}
	}

	@Override
	protected final void hideCurrent() {
		if (curentWaterfallEntry != null) {
			curentWaterfallEntry.ad.hide();
		}
	}

	/**
	 * Creates and registers the ad the first time the AdClient service exists. Until then it
	 * returns false and isAdFresh(null, true) schedules a retry through onLoadDone after 5 s.
	 */
	@Override
	protected final boolean canLoadFor(final Activity activity) {
		boolean result = true;
		if (super.canLoadFor(activity)) {
			if (!loading) {
				if (!loading && ServiceBridge.INSTANCE.getService(AdClient.class) != null) {
					final Ad2 ad = new AdViewController();
					ad.listener = callback;
					ads.put(ad.key, ad);
					loading = true;
				}
				if (!loading) {
					result = false;
					isAdFresh(null, true);
				}
			}
		}
		else {
			result = false;
		}
		return result;
	}

	/**
	 * Restarts the current ad's timer. With no pending rotation, it reloads at once when the ad's
	 * time is used up or schedules the rotation for the rest. It returns true whenever an entry is
	 * current.
	 */
	@Override
	protected final boolean isShowing() {
		boolean f = false;
		if (curentWaterfallEntry != null) {
			log.info("Already trying to show ad {}", curentWaterfallEntry.ad);
			curentWaterfallEntry.ad.start();
			f |= (loadRunnable != null);
			if (!f && isAdFresh(curentWaterfallEntry, true)) {
				onLoadDone();
			}
			f = true;
		}
		return f;
	}

	@Override
	protected final void onConfigSet(final String position) {
		super.onConfigSet(position);
		// A waterfall only gets entries for ads registered when it is first built for this
		// position; later calls reuse it.
		AdWaterfall wf = waterfalls.get(position);
		if (wf == null) {
			String config = configs.get(position);
			if (config == null) {
				config = configs.get("");
			}
			// Falls back from the position's config to the "" default and then to the built-in
			// string.
			if (config == null) {
				config = "s2s:0:50:65:4:1;mop:1:70:65:4:1;mme:1:50:65:4:1;mcx:1:50:65:2:0;adm:1:50:65:2:0;gst:1:50:65:2:0";
			}
			// Position "is" builds a fallback waterfall, whose refresh admits no candidates, so
			// only a forced placement can be picked there.
			wf = new AdWaterfall(position, ads.values(), StringUtils.areEqual(position, "is"));
			wf.configure(config);
			waterfalls.put(position, wf);
		}
		this.wf = wf;
		wf.refresh();
	}

	/**
	 * Passing the current key lets the waterfall keep an ad that is still fresh. update=false
	 * always schedules the rotation, and the load timeout is the entry's short timeout. With
	 * nothing to pick, the forced placement is dropped and a retry is scheduled in 5 s.
	 */
	@Override
	protected final void requestAd() {
		cancelTimeout();
		final WaterfallEntry currentAd = curentWaterfallEntry;
		final WaterfallEntry e = wf.pickEntry(currentAd == null ? null : currentAd.ad.key, forcedPlacement);
		if (e != null) {
			if (e != null) {
				curentWaterfallEntry = e;
				final boolean fresh = isAdFresh(e, false);
				scheduleTimeout(e.timeout);
				e.ad.load(activity, container, fresh);
			}
		}
		else {
			forcedPlacement = null;
			curentWaterfallEntry = null;
			isAdFresh(null, false);
		}
	}

	/**
	 * Hides the failed ad and removes it from the candidates until the next refresh, then requests
	 * the next entry.
	 */
	@Override
	public final void onTimeout() {
		final WaterfallEntry e = this.curentWaterfallEntry;
		final boolean shown = e != null;
		if (shown) {
			final String event = e.ad.key + "-loadTimeout";
			getPlacementKey();
			AnalyticsTracker.instance.trackUiEvent(event);
			e.ad.hide();
			wf.removeEntry(e);
			super.onTimeout();
		}
	}

	/**
	 * Example: timeout 65 s and 30000 ms shown: 30000 < 55000, so not fresh and the rotation fires
	 * in 65 − 30 = 35 s. At 56000 ms it is fresh. canShowNow forces a 10 s wait, and the result
	 * never goes below 3 s.
	 */
	private boolean isAdFresh(final WaterfallEntry e, final boolean update) {
		cancelLoad();
		final boolean fresh;
		double timeout;
		if (e != null) {
			final String placement = getCurrentKey();
			timeout = e.getTimeoutFor(placement);
			final Ad2 ad = e.ad;
			AppSettings.isFeatureAlwaysOn();
			final long now = SystemClock.elapsedRealtime();
			final long firstRequestTime = ad.firstRequestTime;
			if (ad.canShowNow()) {
				fresh = false;
				timeout = 10.0;
			}
			else if (firstRequestTime != 0 && now > firstRequestTime + ServerConfig.INSTANCE.getMaxAgeToReuseAd()) {
				fresh = true;
			}
			else {
				final double elapsed = ad.getElapsedTime();
				if (elapsed >= 1000 * timeout - DateUtils.SECOND_IN_MILLIS * 10) {
					fresh = true;
				}
				else {
					fresh = false;
					timeout -= elapsed / 1000;
				}
			}
		}
		else {
			fresh = false;
			timeout = 5.0;
		}
		if (timeout < 3.0) {
			timeout = 3.0;
		}
		// With update=true a fresh result schedules nothing, leaving the caller to reload at once.
		if (!update || !fresh) {
			scheduleLoad(timeout);
		}
		return fresh;
	}

	@Override
	public final void onLoadDone() {
		AppSettings.isFeatureAlwaysOn();
		final Activity currentActivity = this.activity;
		final ViewGroup container = this.container;
		final String position = wf.key;
		reset();
		curentWaterfallEntry = null;
		start(currentActivity, container, position);
	}

	/**
	 * Builds "android" + app version name + "-" + position, using an empty position when none is
	 * set.
	 */
	public final String getPlacementKey() {
		final String position = wf.key;
		final String key2Track = position == null ? "" : position;
		return "android" + AppSettings.instance.getAppVersionName() + "-" + key2Track;
	}

	public final String getCurrentKey() {
		final AdWaterfall wf = this.wf;
		return wf == null ? null : wf.key;
	}

	final class AdListener2 {
		private AdManager owner;

		AdListener2(final AdManager owner) {
			this.owner = owner;
		}

		/**
		 * Results from an ad that is not the current entry are dropped. A success cancels the load
		 * timeout and either reloads at once or schedules the rotation. A failure takes the
		 * timeout path to the next ad.
		 */
		public final void onAdResult(final Ad2 ad, final boolean success) {
			final WaterfallEntry currentWaterfallEntry = owner.curentWaterfallEntry;
			if (currentWaterfallEntry == null || currentWaterfallEntry.ad != ad) {
				return;
			}
			owner.cancelTimeout();
			if (success) {
				if (owner.isAdFresh(owner.curentWaterfallEntry, true)) {
					owner.onLoadDone();
				}
			}
			else {
				owner.onTimeout();
			}
		}
	}

	public final void setForcedPlacement(final String forcedPlacement) {
		this.forcedPlacement = forcedPlacement;
	}

	/**
	 * Returns false after calling onShown when the current ad can show now, which makes canShowAds
	 * false; otherwise true.
	 */
	public final boolean tryHideAd() {
		final boolean result;
		if (curentWaterfallEntry != null && curentWaterfallEntry.ad.canShowNow()) {
			curentWaterfallEntry.ad.onShown();
			result = false;
		}
		else {
			result = true;
		}
		return result;
	}

	@Override
	protected final int getMinAdHeight() {
		return R.dimen.min_ad_height;
	}
}
