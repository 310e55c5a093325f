package com.elderix.intandroid.ui.launcher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.base.activity.ElderixActivity;

/**
 * Takes the system's CALL intents for tel: numbers while IntegrationSettings lets it: the number
 * goes to the main tabs as tel:number;delay=0, which the dialpad calls at once.
 */
public class OutgoingCallInterceptor extends ElderixActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		if (uri != null) {
			Intent intent = ElderixApplication.tabsIntent(this);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.fromParts("tel", uri.getSchemeSpecificPart() + ";delay=0", null));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
}
