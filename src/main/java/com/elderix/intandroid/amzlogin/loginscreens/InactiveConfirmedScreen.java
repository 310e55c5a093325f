/*
 * Shows the confirmed-inactive account screen, whose Proceed button opens the choose-number step
 * and closes this screen. A receiver registered in onCreate for the XMPP OFFLINE broadcast closes
 * the screen when that broadcast arrives, and onDestroy unregisters it.
 */
package com.elderix.intandroid.amzlogin.loginscreens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elderix.intandroid.R;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;

import unnamed.AmazonLoginNavigator;
import unnamed.DialogBuilders;

public class InactiveConfirmedScreen extends AmazonLoginBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_confirmed_inactive);

		final View rootView = findViewById(android.R.id.primary);

		DialogBuilders.applyTypeface(this, rootView, null);

		Button proceed = (Button) findViewById(R.id.proceed);

		proceed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AmazonLoginNavigator.INSTANCE.launchChooseNumber(InactiveConfirmedScreen.this);
				// Closing here removes this screen from the back stack, so Back from the next step
				// does not return to it.
				finish();
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elderix.service.xmpp.OFFLINE");
		// The receiver field is set by its initializer before onCreate runs, so it is non-null
		// here.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate; each registered receiver must be unregistered
		// once.
		unregisterReceiver(receiver);
	}

	// closes the screen when the XMPP service goes offline
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
}
