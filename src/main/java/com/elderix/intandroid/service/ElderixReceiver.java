/*
 * Acts on any broadcast it receives by reading the shared sign-in state and running the
 * application-wide sign-out only when that state is SIGNED_OUT; the intent itself is never
 * inspected.
 */
package com.elderix.intandroid.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elderix.intandroid.ElderixApplication;

import unnamed.AppSettings;

public class ElderixReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Only a signed-out state is acted upon
		switch (AppSettings.instance.getSignInState()) {
			case SIGNED_OUT:
				ElderixApplication.signOut();
				break;
		}
	}
}
