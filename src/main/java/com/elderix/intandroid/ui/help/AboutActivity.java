package com.elderix.intandroid.ui.help;

import android.os.Bundle;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.WebViewActivity;

import unnamed.ServerConfig;

/**
 * The About page, from the configured "web.about" address.
 */
public class AboutActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url", ServerConfig.INSTANCE.getAboutUrl());
		super.onCreate(savedInstanceState);
		setTitle(R.string.about);
	}
}
