// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (Facebook login is not rebuilt).
package com.facebook;

import android.content.Context;

/** SDK initialisation flag. */
public final class FacebookSdk {
	private static volatile boolean initialized;

	public static void sdkInitialize(Context context) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
