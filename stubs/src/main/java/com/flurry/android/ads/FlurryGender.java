// Stand-in for the Flurry SDK's com.flurry.android.ads.FlurryGender (Flurry ads are not rebuilt).
package com.flurry.android.ads;

/** Gender to target ads at. */
public enum FlurryGender {
	MALE, FEMALE
}
