package com.elderix.intandroid.ui.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.Loading;
import com.elderix.intandroid.base.activity.ElderixActivity;

import unnamed.AppSettings;

/**
 * The launcher. Opening the app clears the signed-out flag, so the Application's sign-in check
 * two seconds after start lets the process live, starts the XMPP service and goes on to Loading.
 */
public class SplashActivity extends ElderixActivity {
	private static boolean splashShown;
	private static SplashActivity current;

	/**
	 * True once the splash has been shown in this process.
	 */
	public static boolean isSplashShown() {
		return splashShown;
	}

	/**
	 * The splash while it exists, else null.
	 */
	public static Activity getCurrent() {
		return current;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		splashShown = true;
		current = this;
		AppSettings.instance.setSignedOut(false);
		((ElderixApplication) getApplication()).startXmppIfNeeded();
		startActivity(new Intent(this, Loading.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		if (current == this)
			current = null;
		super.onDestroy();
	}
}
