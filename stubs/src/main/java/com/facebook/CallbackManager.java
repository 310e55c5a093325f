// Stand-in for the Facebook SDK's com.facebook.CallbackManager (Facebook login is not rebuilt).
package com.facebook;

import android.content.Intent;

/**
 * Routes activity results to the SDK. The stand-in login never runs an activity (LoginManager
 * delivers its result straight to the registered callback), so no activity result is ever one of
 * the SDK's.
 */
public interface CallbackManager {

	/** Returns true when the result belonged to the SDK and was handled. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
