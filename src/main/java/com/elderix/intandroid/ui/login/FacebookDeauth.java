package com.elderix.intandroid.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.R;
import com.elderix.intandroid.base.activity.ElderixActivity;
import com.elderix.intandroid.service.XmppService;

import unnamed.AccountSession;
import unnamed.FacebookManager;
import unnamed.UiThreads;

/**
 * Shown when the Facebook account's sign-in failed (world_index, FAILURE_REASON): sign in with
 * Facebook again, or remove the account.
 */
public class FacebookDeauth extends ElderixActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_deauth);
		setTitle("Facebook");
		String reason = getIntent().getStringExtra("FAILURE_REASON");
		((TextView) findViewById(R.id.failureText)).setText("Facebook sign-in failed" + (reason == null ? "." : ": " + reason));
		((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FacebookManager.INSTANCE.requireVerifiedLogin(FacebookDeauth.this);
			}
		});
		((Button) findViewById(R.id.remove)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final XmppService service = ElderixApplication.getXmppService();
				final int index = getIntent().getIntExtra("world_index", -1);
				if (service != null && index >= 0) {
					UiThreads.instance.executeInBackground(new Runnable() {
						public void run() {
							AccountSession world = service.getWorld(index);
							if (world != null)
								service.removeWorld(world);
						}
					});
				}
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FacebookManager.INSTANCE.handleActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
}
