// Stand-in for the Flurry SDK's com.flurry.android.FlurryAgent (Flurry analytics is not rebuilt:
// nothing is sent anywhere).
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/** Flurry analytics session set-up. */
public final class FlurryAgent {
	private static boolean logEnabled = true;

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void init(Context context, String apiKey) {
		if (logEnabled) {
			Log.i("FlurryAgent", "Initialized Flurry for " + context.getPackageName() + " with key " + apiKey);
		}
	}
}
