// Stand-in for the Flurry SDK's com.flurry.android.ads.FlurryAdNativeListener (Flurry ads are not rebuilt).
package com.flurry.android.ads;

/** Events of a native ad. */
public interface FlurryAdNativeListener {
	void onFetched(FlurryAdNative ad);

	void onError(FlurryAdNative ad, FlurryAdErrorType type, int errorCode);

	void onShowFullscreen(FlurryAdNative ad);

	void onCloseFullscreen(FlurryAdNative ad);

	void onAppExit(FlurryAdNative ad);

	void onClicked(FlurryAdNative ad);

	void onImpressionLogged(FlurryAdNative ad);
}
