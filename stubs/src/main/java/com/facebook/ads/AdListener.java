// Stand-in for Facebook Audience Network's com.facebook.ads.AdListener (the ad network is not rebuilt).
package com.facebook.ads;

/** Events of a single ad. */
public interface AdListener {
	void onError(Ad ad, AdError error);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);
}
