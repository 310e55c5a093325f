/*
 * Shows a registration popup whose text comes from the server config, split into a main message
 * and an optional note. Setup covers fonts, a locked orientation, close-on-outside-touch, HTML
 * text with clickable links, and a fixed failure message when the config string is null or empty.
 * The close button is wired when the layout is large or when the popup was opened through start(),
 * and is hidden otherwise.
 */
package com.elderix.intandroid.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;
import com.elderix.intandroid.base.activity.ElderixActivity;

import unnamed.ActivityThemer;
import unnamed.AppFont;
import unnamed.AppSettings;
import unnamed.ServerConfig;
import unnamed.StringUtils;

public class RegistrationPopupDialog extends ElderixActivity{

	/**
	 * Static flag set by start() and read in onCreate to decide whether the close button is shown;
	 * being static, it persists across instances for the life of the process.
	 */
	private static boolean launchedFromCode = false;
	private TextView mainText;
	private TextView noteText;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reg_dialog);


		final Button button = (Button) findViewById(R.id.close);
		if (button != null) {
			AmazonLoginBaseActivity.resetButtonText(button);
			if (AppSettings.isLargeLayout() || launchedFromCode) {
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
			} else {
				button.setVisibility(View.GONE);
			}
		}

		mainText = (TextView) findViewById(R.id.main_text);
		noteText = (TextView) findViewById(R.id.note_text);

		mainText.setMovementMethod(new ScrollingMovementMethod());
		mainText.setTypeface(AppFont.regular.getTypeface(this));
		noteText.setTypeface(AppFont.regular.getTypeface(this));

		ActivityThemer.lockOrientation(this);

		setFinishOnTouchOutside(true);

		mainText.setMovementMethod(LinkMovementMethod.getInstance());
		noteText.setMovementMethod(LinkMovementMethod.getInstance());
		String loaded = ServerConfig.INSTANCE.getRegDialogMessage();

		String main;
		if (loaded == null || StringUtils.isEmpty(loaded)) {
			main = "Failed to retrieve account information, please try again later or contact support.";
			mainText.setText(main);
			noteText.setText("");
			return;
		}

		// Main text and note are separated by '|'
		String[] texts = loaded.split("\\|");
		mainText.setText(Html.fromHtml(texts[0]));
		if (texts.length > 1) {
			noteText.setText(Html.fromHtml(texts[1]));
		}
	}


	public static void start(Context context) {
		Intent intent = new Intent(context, RegistrationPopupDialog.class);
		launchedFromCode = true;
		context.startActivity(intent);
	}
}
