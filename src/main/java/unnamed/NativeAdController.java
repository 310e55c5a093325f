/*
 * Runs the single native ad slot: picks which ad fills the container, swaps ad views with a random
 * animation, and keeps the ad sources stocked. Facebook ads come straight from a NativeAdsManager
 * batch. Flurry ads and ads from the AdClient service land in pendingAds through queueAd. A
 * configured default ad or a credits promo is the fallback. requestAd is called again on load
 * completion, on each newly queued ad and on each Facebook batch, and every pass schedules the
 * next one with postLoad or scheduleTimeout. Set-up is lazy: initAds runs on the first requestAd
 * that has a container and a reachable AdClient service.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAdsManager;
import com.mopub.mobileads.MraidView;
import com.mopub.mobileads.MraidView.AdCloseListener;
import com.mopub.mobileads.MraidView.AdCollapseListener;
import com.mopub.mobileads.MraidView.AdExpandListener;
import com.mopub.mobileads.MraidView.AdLoadListener;
import com.mopub.mobileads.MraidView.AdOpenListener;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ad.ntv.NativeAdView;
import com.elderix.intandroid.ad.ntv.NonHtmlNativeAdView;
import com.elderix.intandroid.service.XmppService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NativeAdController extends AdController implements AdListener, NativeAdsManager.Listener,
		AdExpandListener, AdCollapseListener, AdLoadListener, AdCloseListener, AdOpenListener, AdListener2 {
	private final static Logger log = LoggerFactory.getLogger(NativeAdController.class);

	public static NativeAdController instance = new NativeAdController();

	/**
	 * Three states: -1 means not yet resolved, 1 means an internal account, 0 means any other
	 * account. It is filled lazily by isInternalUser and shared by all callers.
	 */
	private static int talkmeCheck = -1;

	private NativeAdsManager fbAdsManager;
	private boolean adsReady;

	private AdClient adEvents;

	private int animationDelay;
	private int animationDuration;

	private final ArrayList<AdUnit> pendingAds = new ArrayList<AdUnit>();

	/**
	 * lastFbLoad starts a minute in the past, so the first loadAds is not held back by the
	 * one-minute spacing. lastDefaultRequest starts at 0, so the first default request goes out at
	 * once.
	 */
	private long lastFbLoad = System.currentTimeMillis() - 60000, lastDefaultRequest = 0;

	private AdUnit defaultAd;

	private NativeAdView adView;

	/**
	 * shownCount counts Facebook ads shown since the last batch arrived, and is reset in
	 * onAdsLoaded. sinceBatchCount counts Facebook ads shown since a Flurry ad was last given a
	 * turn. batchSize is the size of the last Facebook batch.
	 */
	private int shownCount = 0, sinceBatchCount = 0, batchSize = 0;

	/**
	 * Set when the view is detached, so the next attachView reloads the ad instead of marking it
	 * shown again.
	 */
	private boolean needsReattach;

	/**
	 * loadAds does nothing before fbRetryAt; onAdError moves it forward to back off.
	 */
	private long fbRetryAt = System.currentTimeMillis(), lastExpiryCheck = 0;

	private final FlurryAdQueue flurryQueue = new FlurryAdQueue();

	private NativeAdController() {
	}

	/**
	 * Returns false without setting adsReady when the AdClient service is not available, so the
	 * next requestAd tries again. The manager is asked for batches of 10 Facebook ads.
	 */
	private synchronized boolean initAds() {
		if (adsReady)
			return true;
		adEvents = ServiceBridge.INSTANCE.getService(AdClient.class);
		if (adEvents == null)
			return false;

		// Registers this controller with the ad service under the slot name "native".
		adEvents.registerSlot("native", this);

		String placementId = AppSettings.isLargeLayout() ? "YOUR_FACEBOOK_PLACEMENT_ID_LARGE"
				: "YOUR_FACEBOOK_PLACEMENT_ID";
		fbAdsManager = new NativeAdsManager(ElderixApplication.getAppContext(), placementId, 10);
		fbAdsManager.setListener(this);
		loadAds();

		flurryQueue.resume();

		adsReady = true;
		return true;
	}

	@Override
	protected boolean isEnabled() {
		return PremiumState.instance.adsAllowed();
	}

	@Override
	protected void hideCurrent() {
		if (adView != null) {
			adView.pauseVisibleTimer();
		}
		flurryQueue.pause();
	}

	@Override
	protected void requestAd() {
		// With no container, or when the base class refuses to load for this activity, nothing is
		// shown and no follow-up load is scheduled.
		if (container == null || !canLoadFor(activity))
			return;

		if (!adsReady) {
			if (!initAds())
				return;
		}

		AppSettings.instance.isFeatureAlwaysOn();

		boolean isCurrentFlurry = adView != null && adView.adData != null && adView.adData.flurryAd != null;
		boolean isCurrentFB = adView != null && adView.adData != null && adView.adData.fbNativeAd != null;
		boolean isCurrentNative = isCurrentFlurry || isCurrentFB;

		AdUnit ad = null;

		// The && parts bind tighter than ||. The current ad is replaced when there is no view,
		// when the default ad is showing, or when it has expired. It is also replaced when it is
		// neither a Flurry nor a Facebook ad, Facebook or queued Flurry inventory exists, and it
		// is not expanded. Otherwise it is simply reattached.
		if (adView == null || adView.adData == defaultAd || adView.isExpired()
				|| fbAdsManager.getUniqueNativeAdCount() > 0 && !isCurrentNative && !adView.isExpanded()
				|| !isCurrentNative && hasNativeAd() && !adView.isExpanded()) {
			if (fbAdsManager.getUniqueNativeAdCount() > 0) {
				boolean skip = false;
				int fryPerFbn = ServerConfig.INSTANCE.getFryPerFbn();
				// This interleaves the two sources. With fryPerFbn 3, after three Facebook ads a
				// waiting Flurry ad skips the fourth Facebook pick, the counter restarts at 0, and
				// the pendingAds path below is used. If fryPerFbn is 0, the interleaving is off.
				if (fryPerFbn > 0 && sinceBatchCount >= fryPerFbn && hasNativeAd()) {
					// give a queued Flurry ad its turn and start counting again
					sinceBatchCount = 0;
					skip = true;
				}
				if (!skip) {
					com.facebook.ads.NativeAd fba = fbAdsManager.nextNativeAd();
					ad = AdUnit.fromFacebook(fba);
					if (ad != null) {
						shownCount++;
						sinceBatchCount++;
					}
				}
			}

			if (ad == null) {
				if (!pendingAds.isEmpty()) {
					long now = SystemClock.elapsedRealtime();
					// purging
					if (System.currentTimeMillis() - lastExpiryCheck > 10 * 60 * 1000) {
						lastExpiryCheck = System.currentTimeMillis();
						Iterator<AdUnit> it = pendingAds.iterator();
						while (it.hasNext()) {
							AdUnit check = it.next();
							if (check.flurryAd != null && (check.expiresAt < now || check.flurryAd.isExpired())) {
								flurryQueue.onAdUsed(check.flurryAd);
								it.remove();
							}
						}
					}
					// Ads are taken from the front after sorting. Each taken Flurry ad is released
					// from the Flurry queue whether or not it is still valid. Expired ads are
					// reported as "expired" and skipped. If every ad has expired, ad ends up null
					// and the current view is just reattached.
					Collections.sort(pendingAds, AdUnit.ORDER_BY_PRIORITY);
					while (!pendingAds.isEmpty()) {
						ad = pendingAds.remove(0);
						if (ad.flurryAd != null) {
							flurryQueue.onAdUsed(ad.flurryAd);
						}
						if (ad.expiresAt >= now) {
							break;
						} else {
							adEvents.reportAd(ad, "expired", null);
							ad = null;
						}
					}
				} else {
					// The default ad is asked for at most once every 30 seconds. Until it arrives,
					// the stored default ad is shown, or a credits promo if there is none.
					if (System.currentTimeMillis() - lastDefaultRequest > 30000) {
						requestDefaultAd();
						lastDefaultRequest = System.currentTimeMillis();
					}
					ad = defaultAd != null ? defaultAd : AdUnit.createCreditsPromo();
				}
			}
			if (ad != null) {
				// showAd replaces adView, so current keeps a handle on the outgoing view. The
				// prepare callback makes the new view fully transparent before it is attached, so
				// it can fade in.
				final NativeAdView current = adView;
				if (current != null) {
					showAd(ad, new ResultHandler<MraidView>() {
						@Override
						public void accept(MraidView mv) {
							mv.setAlpha(0);
						}
					});

					// The outgoing ad's tracking is unregistered before that view goes away.
					if (current.adData.fbNativeAd != null) {
						current.adData.fbNativeAd.unregisterView();
					}

					if (current.adData.flurryAd != null) {
						current.adData.flurryAd.removeTrackingView();
					}

					// Animation timings are read from resources once; a value of 0 means they have
					// not been loaded yet.
					if (animationDuration == 0) {
						Resources res = activity.getResources();
						animationDuration = res.getInteger(R.integer.native_ad_animation_duration);
						animationDelay = res.getInteger(R.integer.native_ad_animation_delay);
					}

					// The outgoing view is removed and destroyed only after the incoming view's
					// animation ends, so it stays visible underneath while the new one slides in.
					AnimatorListenerAdapter deleteListener = new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);

							current.removeFromParent();
							current.destroy();
						}
					};

					adView.setAlpha(0);
					// Four variants: slide in from above, slide in from the left, crossfade, and
					// slide in from the right.
					switch (new Random().nextInt(4)) {
					case 0:
						adView.setTranslationY(0 - current.getHeight());
						adView.animate().alpha(1).translationY(0).setStartDelay(animationDelay)
								.setDuration(animationDuration).setListener(deleteListener);
						break;
					case 1:
						adView.setTranslationX(0 - current.getWidth());
						adView.animate().alpha(1).translationX(0).setStartDelay(animationDelay)
								.setDuration(animationDuration).setListener(deleteListener);
						break;
					case 2:
						adView.setVisibility(View.VISIBLE);
						adView.animate().alpha(1).setStartDelay(animationDelay).setDuration(animationDuration)
								.setListener(null);
						current.animate().alpha(0).setStartDelay(animationDelay).setDuration(animationDuration)
								.setListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										current.setVisibility(View.GONE);
										current.removeFromParent();
										current.destroy();
									}
								});
						// In the crossfade, the outgoing view is hidden at once even though its
						// fade-out animation has been started.
						current.setVisibility(View.GONE);
						break;
					default:
						adView.setTranslationX(current.getWidth());
						adView.animate().alpha(1).translationX(0).setStartDelay(animationDelay)
								.setDuration(animationDuration).setListener(deleteListener);
						break;
					}
				} else {
					showAd(ad, null);
				}
			} else {
				attachView();
			}
		} else {
			attachView();
		}

		// A non-default ad with at least one second left, or an expanded ad, stays for its
		// remaining time; for example, 4500 ms left leads to postLoad(4500). Otherwise a default
		// ad is requested and a timeout of 8 is scheduled.
		if (adView != null) {
			long left = adView.getRemainingTime();
			if (adView.adData != defaultAd && left >= 1000 || adView.isExpanded() || !adsReady) {
				postLoad(left);
			} else {
				requestDefaultAd();

				scheduleTimeout(8);
			}

			// Facebook inventory is topped up when it drops below the configured minimum or a
			// forced refresh is due; loadAds applies its own back-off and spacing.
			if (fbAdsManager.getUniqueNativeAdCount() < ServerConfig.INSTANCE.getFbnMinInventory()
					|| shouldForceRefresh()) {
				loadAds();
			}
		}
	}

	/**
	 * Only pending Flurry ads count here; service ads and promos in pendingAds do not.
	 */
	private boolean hasNativeAd() {
		for (AdUnit check : pendingAds) {
			if (check.flurryAd != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * HTML ads get an MRAID NativeAdView; every other type gets a NonHtmlNativeAdView. Clearing
	 * needsReattach makes attachView mark the new ad shown rather than reload it.
	 */
	private void showAd(AdUnit ad, ResultHandler<MraidView> prepare) {
		if (ad.type == AdType.NativeAdTypeHTML) {
			adView = new NativeAdView(activity, ad);
		} else {
			adView = new NonHtmlNativeAdView(activity, ad);
		}
		adView.setListener((AdOpenListener) this);
		adView.setListener((AdCloseListener) this);
		adView.setListener((AdLoadListener) this);
		adView.setListener((AdExpandListener) this);
		adView.setListener((AdCollapseListener) this);

		if (prepare != null) {
			prepare.accept(adView);
		}

		needsReattach = false;
		attachView();
	}

	/**
	 * Also used to re-show the current view without changing the ad. The visible timer restarts on
	 * every attach, and hideCurrent pauses it.
	 */
	private void attachView() {
		if (adView != null) {
			adView.attachTo(container);

			if (needsReattach) {
				adView.reload();
				needsReattach = false;
			} else {
				adView.markShown();
			}

			adView.startVisibleTimer();
		}
	}

	/**
	 * The slot name "native" must match the one registered with the ad service in initAds.
	 */
	public void show(Activity activity, ViewGroup container) {
		start(activity, container, "native");

		flurryQueue.resume();
	}

	@Override
	protected void onLoadDone() {
		super.onLoadDone();
		requestAd();
	}

	@Override
	protected void onTimeout() {
		super.onTimeout();
	}

	/**
	 * If parsing fails, the error is logged and the previous default ad is kept.
	 */
	public void setDefaultAdJson(String jsonContent) {
		XmlElement adData = null;
		try {
			adData = StanzaParser.parse(jsonContent);
		} catch (Exception e) {
			log.error("Cannot parse default native ad", e);
			return;
		}
		defaultAd = new AdUnit(adData);
	}

	@Override
	public int getMinAdHeight() {
		// Returns a dimension resource id, not a size in pixels.
		return R.dimen.native_min_ad_height;
	}

	/**
	 * Each default-ad request also gives Facebook a chance to reload, subject to loadAds' limits.
	 */
	private void requestDefaultAd() {
		loadAds();
		adEvents.requestAd("native", "native", activity);
	}

	@Override
	public void onAd(final AdUnit ad) {
		// Service callbacks are moved to the UI thread, because queueAd changes pendingAds and may
		// swap views.
		UiThreads.instance.runOnUi(new Runnable() {
			@Override
			public void run() {
				queueAd(ad);
			}
		}, true);
	}

	/**
	 * The ad is kept even when there is nowhere to show it, so a later requestAd can still pick it
	 * up.
	 */
	void queueAd(AdUnit ad) {
		pendingAds.add(ad);

		if (container == null || activity == null) {
			log.info("Have nowhere to show ad");
			return;
		}

		requestAd();
	}

	@Override
	public void onRefresh() {
		queueAd(AdUnit.createCreditsPromo());
	}

	@Override
	public void onFailed(String error) {
		queueAd(AdUnit.createCreditsPromo());
	}

	@Override
	public void onAdExpanded(MraidView arg0) {
		if (arg0 == adView) {
			MessageDispatcher.instance.notifyWithNewBunch(this, "ntf.ad.vrl.shwn");
			log.info("Expanded");
		}
	}

	@Override
	public void onAdCollapsed(MraidView arg0) {
		if (arg0 == adView) {
			// The ad's preferred height is given in dp. For example, a height of 100 at density
			// 2.0 becomes 200 px. Without a positive preferred height, the minimum native ad
			// height is used.
			Point preferred = adView.adData.size;
			int newHeight;
			if (preferred != null && preferred.y > 0) {
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				newHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, preferred.y, metrics);
			} else {
				newHeight = (int) activity.getResources().getDimension(R.dimen.native_min_ad_height);
			}

			adView.setLayoutParams(
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight, Gravity.CENTER));

			MessageDispatcher.instance.notifyWithNewBunch(this, "ntf.ad.vrl.hddn");
		}
	}

	@Override
	public void onAdLoaded(MraidView arg0) {
	}

	@Override
	public void onAdClosed(MraidView arg0) {
	}

	@Override
	public void onAdOpened(MraidView arg0) {
	}

	/**
	 * Returns false after collapsing an expanded ad, which means the call was used up by the
	 * collapse; otherwise it returns true.
	 */
	public boolean tryReleaseAd() {
		if (adView != null && adView.isExpanded()) {
			adView.collapse();
			return false;
		}
		return true;
	}

	/**
	 * After this, adView is null, so the next requestAd chooses a new ad. needsReattach only
	 * matters if a view is attached before showAd runs.
	 */
	public void onViewDetached() {
		if (adView != null) {
			adView.destroy();
		}
		adView = null;
		needsReattach = true;
	}

	/**
	 * Three gates apply in order: the error back-off, at most one load per minute, and no load
	 * while inventory is at its minimum unless a forced refresh is due. Only a load that passes
	 * all three updates lastFbLoad.
	 */
	private void loadAds() {
		if (fbRetryAt > System.currentTimeMillis()) {
			if (isInternalUser()) {
				log.info("Facebook: skipping fb reload due to waiting");
			}
			return;
		}
		if (System.currentTimeMillis() - lastFbLoad > 60 * 1000) {
			if (fbAdsManager.getUniqueNativeAdCount() >= ServerConfig.INSTANCE.getFbnMinInventory()
					&& !shouldForceRefresh()) {
				if (isInternalUser()) {
					log.info("Facebook: not loading fb right now because there are {} ads",
							fbAdsManager.getUniqueNativeAdCount());
				}
				return;
			}

			lastFbLoad = System.currentTimeMillis();

			if (isInternalUser()) {
				log.info("Facebook: requesting fb ads ");
			}
			fbAdsManager.loadAds();
		} else {
			if (isInternalUser()) {
				log.info("Facebook: not loading fb right now due to too often");
			}
			return;
		}
	}

	/**
	 * A refresh is forced when the interval in minutes has passed since the last load; 15 gives
	 * 900000 ms. It is also forced when the current batch has been walked through enough times.
	 * For example, 10 shown from a batch of 5 is 2 walk-throughs, which meets a setting of 2.
	 */
	private boolean shouldForceRefresh() {
		boolean expired = System.currentTimeMillis() - lastFbLoad > ServerConfig.INSTANCE.getFbnForceRefreshInterval()
				* 60 * 1000;
		if (!expired) {
			if (ServerConfig.INSTANCE.getFbnBatchWalkThroughs() > 0 && batchSize > 0) {
				int walkThroughCount = (int) Math.floor((double) shownCount / batchSize);
				if (walkThroughCount >= ServerConfig.INSTANCE.getFbnBatchWalkThroughs()) {
					expired = true;
				}
			}
		}
		return expired;
	}

	@Override
	public void onAdError(AdError error) {
		if (isInternalUser()) {
			log.error("FacebookAd onAdError: error code:{} error={}", error.getErrorCode(), error.getErrorMessage());
		}

		// Only these error codes postpone loading: code 1001 waits 400 seconds, and the other
		// three wait 5 minutes. Any other error leaves fbRetryAt unchanged.
		if (error.getErrorCode() == 1001 || error.getErrorCode() == 1002 || error.getErrorCode() == 2001
				|| error.getErrorCode() == 1203) {
			int retryAge = 5 * 60 * 1000;
			if (error.getErrorCode() == 1001) {
				retryAge = 400 * 1000;
			}
			fbRetryAt = System.currentTimeMillis() + retryAge;
			if (isInternalUser()) {
				log.info("FacebookAd: postponed fb ads for {}", retryAge);
			}
		}
	}

	@Override
	public void onAdsLoaded() {
		if (isInternalUser()) {
			log.info("FacebookAd onAdsLoaded: {}", fbAdsManager.getUniqueNativeAdCount());
		}

		// A new batch restarts the walk-through count used by shouldForceRefresh.
		shownCount = 0;
		batchSize = fbAdsManager.getUniqueNativeAdCount();

		requestAd();
	}

	// cached once the account's host is known
	private static boolean isInternalUser() {
		// While the XMPP service or its account is unavailable, the flag stays at -1; the lookup
		// repeats on each call, and the method returns false in the meantime.
		if (talkmeCheck < 0) {
			XmppService service = ElderixApplication.getXmppService();
			if (service != null && service.getSipWorld() != null) {
				talkmeCheck = StringUtils.equalsIgnoreCase(ActivityThemer.getLowerCaseHost(service.getSipWorld().login.getUsername()),
						"internal.example") ? 1 : 0;
			}
		}
		return talkmeCheck == 1;
	}

	@Override
	public void onAdClicked(Ad ad) {
		// Only non-HTML views report clicks here; an MRAID view handles its own.
		if (adView != null && adView instanceof NonHtmlNativeAdView) {
			((NonHtmlNativeAdView) adView).reportClick();
		}
	}

	@Override
	public void onAdLoaded(Ad ad) {
	}

	@Override
	public void onError(Ad ad, AdError error) {
		if (isInternalUser()) {
			log.error("FacebookAd individual onError: error code:{} error={}", error.getErrorCode(),
					error.getErrorMessage());
		}
	}

	public void notifyNonHtmlClicked() {
		if (adView != null && adView instanceof NonHtmlNativeAdView) {
			((NonHtmlNativeAdView) adView).reportClick();
		}
	}

	public void pauseView() {
		if (adView == null || adView.adData == null || adView.adData.flurryAd == null)
			return;
		// Only views backed by a Flurry ad are affected; this is set while Flurry shows full
		// screen and cleared by resumeView when it closes.
		adView.forceVisible = true;
	}

	public void resumeView() {
		if (adView == null || adView.adData == null || adView.adData.flurryAd == null)
			return;
		adView.forceVisible = false;
	}

	public String getDebugInfo() {
		return flurryQueue.getDebugInfo();
	}
}
