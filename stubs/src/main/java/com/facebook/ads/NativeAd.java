// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAd (the ad network is not rebuilt).
// The NativeAdsManager stand-in makes one placeholder ad per request, titled with the placement id.
package com.facebook.ads;

import android.view.View;

/** A native ad whose parts (title, subtitle, call to action, icon) the app lays out itself. */
public final class NativeAd implements Ad {

	/** An image of the ad, by address. */
	public static final class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final String title;
	private final String subtitle;
	private final String callToAction;
	private final Image icon;

	NativeAd(String title, String subtitle, String callToAction, String iconUrl) {
		this.title = title;
		this.subtitle = subtitle;
		this.callToAction = callToAction;
		this.icon = new Image(iconUrl);
	}

	public String getAdTitle() {
		return title;
	}

	public String getAdSubtitle() {
		return subtitle;
	}

	public String getAdCallToAction() {
		return callToAction;
	}

	public Image getAdIcon() {
		return icon;
	}

	/** The network tracks impressions and clicks on this view; the stand-in tracks nothing. */
	public void registerViewForInteraction(View view) {
	}

	public void unregisterView() {
	}
}
