package com.elderix.intandroid.ui.help;

import android.os.Bundle;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.WebViewActivity;

import unnamed.PremiumState;
import unnamed.ServerConfig;

/**
 * The support page, from the configured "web.support" address; titled premium support for
 * supporters, as the menu item is.
 */
public class SupportActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url", ServerConfig.INSTANCE.getSupportUrl());
		super.onCreate(savedInstanceState);
		setTitle(PremiumState.instance.isSupporter() ? R.string.support_premium : R.string.support_normal);
	}
}
