// Stand-in for Facebook Audience Network's com.facebook.ads.AdChoicesView (the ad network is not rebuilt).
package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

/** The "AdChoices" badge shown on a native ad. */
public final class AdChoicesView extends TextView {
	public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
		super(context);
		setText("AdChoices");
	}
}
