// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAdsManager (the ad network is
// not rebuilt). A load brings one plain placeholder ad: its title is the placement id of the
// request, with no subtitle, call to action or icon.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Loads a batch of native ads for one placement and hands them out in turn. */
public final class NativeAdsManager {

	public interface Listener {
		void onAdsLoaded();

		void onAdError(AdError error);
	}

	private final String placementId;
	private final List<NativeAd> ads = new ArrayList<NativeAd>();
	private int next;
	private Listener listener;

	public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
		this.placementId = placementId;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** Replaces the batch on the main thread and tells the listener. */
	public void loadAds() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ads.clear();
				ads.add(new NativeAd(placementId, null, null, null));
				next = 0;
				if (listener != null) {
					listener.onAdsLoaded();
				}
			}
		});
	}

	public int getUniqueNativeAdCount() {
		return ads.size();
	}

	/** The next ad of the batch, starting over after the last; null when none is loaded. */
	public NativeAd nextNativeAd() {
		if (ads.isEmpty()) {
			return null;
		}
		NativeAd ad = ads.get(next);
		next = (next + 1) % ads.size();
		return ad;
	}
}
