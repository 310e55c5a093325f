// Stand-in for the Flurry SDK's com.flurry.android.ads.FlurryAdNative (Flurry ads are not rebuilt).
// A fetch brings one plain placeholder ad: its "headline" asset is the ad space of the request and
// its "source" asset tells the request's targeting; it has no other assets.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

/** A native ad for one ad space: fetched, shown in the app's own views, clicked. */
public final class FlurryAdNative {
	/** How long a fetched ad may be shown. */
	private static final long TTL_MILLIS = 60 * 60 * 1000;

	private final String adSpace;
	private FlurryAdNativeListener listener;
	private FlurryAdTargeting targeting;
	private long fetchedAt;
	private View trackingView;
	private boolean impressionLogged;

	public FlurryAdNative(Context context, String adSpace) {
		this.adSpace = adSpace;
	}

	public void setListener(FlurryAdNativeListener listener) {
		this.listener = listener;
	}

	public void setTargeting(FlurryAdTargeting targeting) {
		this.targeting = targeting;
	}

	/** Fetches on the main thread and tells the listener. */
	public void fetchAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fetchedAt = SystemClock.elapsedRealtime();
				if (listener != null) {
					listener.onFetched(FlurryAdNative.this);
				}
			}
		});
	}

	public boolean isExpired() {
		return fetchedAt != 0 && SystemClock.elapsedRealtime() - fetchedAt > TTL_MILLIS;
	}

	public FlurryAdNativeAsset getAsset(String name) {
		if (fetchedAt == 0) {
			return null;
		}
		if ("headline".equals(name)) {
			return new FlurryAdNativeAsset(adSpace);
		}
		if ("source".equals(name)) {
			return new FlurryAdNativeAsset(targeting == null ? "" : targeting.toString());
		}
		return null;
	}

	/** The ad is on screen in this view: its impression is logged once and its clicks are reported. */
	public void setTrackingView(View view) {
		trackingView = view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClicked(FlurryAdNative.this);
				}
			}
		});
		if (!impressionLogged) {
			impressionLogged = true;
			if (listener != null) {
				listener.onImpressionLogged(this);
			}
		}
	}

	public void removeTrackingView() {
		if (trackingView != null) {
			trackingView.setOnClickListener(null);
			trackingView = null;
		}
	}
}
