package com.elderix.intandroid.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elderix.intandroid.base.activity.ElderixActivity;

/**
 * In-app browser for the help pages (how-to, FAQ): shows the page named by the "url" extra, and
 * links followed on it stay in this screen.
 */
public class WebViewActivity extends ElderixActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.setWebViewClient(new WebViewClient());
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
