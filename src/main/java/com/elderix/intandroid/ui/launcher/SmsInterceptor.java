package com.elderix.intandroid.ui.launcher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.base.activity.ElderixActivity;

/**
 * Takes the system's SENDTO and VIEW intents for sms: and smsto: numbers while IntegrationSettings
 * lets it: the main tabs get sms:number with any sms_body, and open the chat with that number.
 */
public class SmsInterceptor extends ElderixActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		Intent intent = ElderixApplication.tabsIntent(this);
		if (uri != null) {
			// The tabs know only the sms scheme, so smsto: is handed on as sms:.
			intent.setData(Uri.fromParts("sms", uri.getSchemeSpecificPart(), null));
			intent.putExtra("sms_body", getIntent().getStringExtra("sms_body"));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
