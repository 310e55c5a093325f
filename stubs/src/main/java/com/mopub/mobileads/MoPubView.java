// Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubView (the MoPub ad network is not rebuilt).
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

/** A MoPub banner ad view. */
public class MoPubView extends FrameLayout {

	/** Told when the banner has loaded an ad. */
	public interface AdLoadListener {
		void onAdLoaded(MoPubView view);
	}

	public MoPubView(Context context) {
		super(context);
	}
}
