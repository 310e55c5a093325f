// Stand-in for the Flurry SDK's com.flurry.android.ads.FlurryAdNativeAsset (Flurry ads are not rebuilt).
package com.flurry.android.ads;

import android.view.View;
import android.widget.TextView;

/** One text part of a native ad. */
public final class FlurryAdNativeAsset {
	private final String value;

	FlurryAdNativeAsset(String value) {
		this.value = value;
	}

	public void loadAssetIntoView(View view) {
		((TextView) view).setText(value);
	}
}
