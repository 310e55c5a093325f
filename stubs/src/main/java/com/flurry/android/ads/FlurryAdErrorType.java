// Stand-in for the Flurry SDK's com.flurry.android.ads.FlurryAdErrorType (Flurry ads are not rebuilt).
package com.flurry.android.ads;

/** What failed: the fetch, the display or the click of an ad. */
public enum FlurryAdErrorType {
	FETCH, RENDER, CLICK
}
