package com.elderix.intandroid.ui.launcher;

import android.content.Intent;
import android.os.Bundle;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.base.activity.ElderixActivity;

/**
 * Takes the system's dial intents (DIAL, VIEW of tel:, CALL_BUTTON) while IntegrationSettings
 * lets it: the main tabs open on the dialpad, with a tel: number filled in.
 */
public class DialInterceptor extends ElderixActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = ElderixApplication.tabsIntent(this);
		intent.setAction(getIntent().getAction());
		intent.setData(getIntent().getData());
		intent.putExtra("select.to", 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
