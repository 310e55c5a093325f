package com.elderix.intandroid.ui.login;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.R;
import com.elderix.intandroid.base.activity.ElderixActivity;

import unnamed.AccountSession;
import unnamed.CallHistoryRecord;

/**
 * Shown when a Google sign-in failed with a captcha (CAPTCHA_URL, CAPTCHA_TOKEN, world_index):
 * the answer goes with the token in the account's next login, and the connection is retried.
 */
public class AccountCaptcha extends ElderixActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_captcha);
		setTitle("Verification required");
		final String token = getIntent().getStringExtra("CAPTCHA_TOKEN");
		((TextView) findViewById(R.id.failureText)).setText("Google asks you to type the characters shown below.");
		((WebView) findViewById(R.id.captcha)).loadUrl(getIntent().getStringExtra("CAPTCHA_URL"));
		final EditText answer = (EditText) findViewById(R.id.answer);
		((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int index = getIntent().getIntExtra("world_index", -1);
				AccountSession world = ElderixApplication.getXmppService() != null && index >= 0
						? ElderixApplication.getXmppService().getWorld(index) : null;
				if (world != null) {
					CallHistoryRecord config = world.host.getConnection().getConfig();
					config.captchaToken = token;
					config.captchaAnswer = answer.getText().toString();
					LoadingOverlay.retryConnect();
				}
				finish();
			}
		});
	}
}
