package com.elderix.intandroid.amzlogin.loginscreens;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.R;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;

import unnamed.NameFormatter;
import unnamed.UserSettings;

/**
 * End of sign-up: shows the account's new number and goes on to the main tabs.
 */
public class AmazonLoginCongratulations extends AmazonLoginBaseActivity {

	public static void launch(Context context) {
		context.startActivity(new Intent(context, AmazonLoginCongratulations.class));
	}

	/**
	 * Opens the mail app, so the user can find the confirmation email.
	 */
	public static void openEmailClient(Activity activity) {
		Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ElderixApplication.showToast("No email app found.", Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected String getTitleText() {
		return "Congratulations!";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amz_congratulations);
		((TextView) findViewById(R.id.text)).setText("Your number is "
				+ NameFormatter.formatForDisplay(UserSettings.instance.getDeviceId(), true, true));
		((Button) findViewById(R.id.proceed)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ElderixApplication.startTabsMain(AmazonLoginCongratulations.this);
				finish();
			}
		});
	}
}
