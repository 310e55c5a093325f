// Stand-in for the MoPub SDK's com.mopub.mobileads.MraidView, the MRAID rich-media ad view, as the
// app's build of it is called (its setters kept obfuscated names: a(..), b(), k()). The MoPub ad
// network is not rebuilt: the view shows the HTML ad the app's own ad server sent, reports it
// ready once loaded, and acts on the ad's MRAID commands (mraid://expand, mraid://close,
// mraid://open?url=..) and link clicks.
package com.mopub.mobileads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/** A WebView showing one MRAID ad, inline or expanded. */
public class MraidView extends WebView {

	public enum ExpansionStyle {
		ENABLED, DISABLED
	}

	public enum NativeCloseButtonStyle {
		ALWAYS_VISIBLE, AD_CONTROLLED, ALWAYS_HIDDEN
	}

	public enum PlacementType {
		INLINE, INTERSTITIAL
	}

	public interface ReadyListener {
		void onReady(MraidView view);
	}

	public interface ExpandListener {
		void onExpand(MraidView view);
	}

	public interface CloseListener {
		void onClose(MraidView view);
	}

	public interface CloseButtonListener {
		void onCloseButtonClicked();
	}

	public interface OpenListener {
		void onOpen(MraidView view);
	}

	public interface FailureListener {
		void onFailure(MraidView view);
	}

	public interface AdLoadListener {
		void onAdLoaded(MraidView view);
	}

	public interface AdExpandListener {
		void onAdExpanded(MraidView view);
	}

	public interface AdCollapseListener {
		void onAdCollapsed(MraidView view);
	}

	public interface AdCloseListener {
		void onAdClosed(MraidView view);
	}

	public interface AdOpenListener {
		void onAdOpened(MraidView view);
	}

	/** Whether the ad may open links outside the view (browser, other apps); otherwise they load in it. */
	public boolean a;

	private final ExpansionStyle expansionStyle;
	private boolean expanded;

	private ReadyListener readyListener;
	private ExpandListener expandListener;
	private CloseListener closeListener;
	private CloseButtonListener closeButtonListener;
	private OpenListener openListener;
	private FailureListener failureListener;
	private AdLoadListener adLoadListener;
	private AdExpandListener adExpandListener;
	private AdCollapseListener adCollapseListener;
	private AdCloseListener adCloseListener;
	private AdOpenListener adOpenListener;

	public MraidView(Context context) {
		this(context, ExpansionStyle.ENABLED, NativeCloseButtonStyle.AD_CONTROLLED, PlacementType.INLINE);
	}

	public MraidView(Context context, ExpansionStyle expansionStyle, NativeCloseButtonStyle closeButtonStyle,
			PlacementType placementType) {
		super(context);
		this.expansionStyle = expansionStyle;
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrl(url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (failureListener != null) {
					failureListener.onFailure(MraidView.this);
				}
			}
		});
		if (closeButtonStyle == NativeCloseButtonStyle.ALWAYS_VISIBLE) {
			TextView closeButton = new TextView(context);
			closeButton.setText("\u2715");
			closeButton.setTextColor(Color.WHITE);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (closeButtonListener != null) {
						closeButtonListener.onCloseButtonClicked();
					}
					close();
				}
			});
			addView(closeButton);
		}
	}

	public void a(ReadyListener listener) {
		readyListener = listener;
	}

	public void a(ExpandListener listener) {
		expandListener = listener;
	}

	public void a(CloseListener listener) {
		closeListener = listener;
	}

	public void a(CloseButtonListener listener) {
		closeButtonListener = listener;
	}

	public void a(OpenListener listener) {
		openListener = listener;
	}

	public void a(FailureListener listener) {
		failureListener = listener;
	}

	public void setListener(AdLoadListener listener) {
		adLoadListener = listener;
	}

	public void setListener(AdExpandListener listener) {
		adExpandListener = listener;
	}

	public void setListener(AdCollapseListener listener) {
		adCollapseListener = listener;
	}

	public void setListener(AdCloseListener listener) {
		adCloseListener = listener;
	}

	public void setListener(AdOpenListener listener) {
		adOpenListener = listener;
	}

	/** Loads the ad's HTML, then reports the ad ready on the main thread. */
	public void a(String html, String baseUrl) {
		loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (readyListener != null) {
					readyListener.onReady(MraidView.this);
				}
				if (adLoadListener != null) {
					adLoadListener.onAdLoaded(MraidView.this);
				}
			}
		});
	}

	/** Whether the ad is on screen. */
	public boolean a() {
		return isShown();
	}

	/** Tears the view down once it is taken off screen for good. */
	public void b() {
		destroy();
	}

	/** Opens the address outside the ad, in whatever app handles it. */
	public void b(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		if (openListener != null) {
			openListener.onOpen(this);
		}
		if (adOpenListener != null) {
			adOpenListener.onAdOpened(this);
		}
	}

	/** The ad has been shown: its timers and animations run. */
	public void k() {
		onResume();
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void collapse() {
		if (expanded) {
			close();
		}
	}

	private boolean handleUrl(String url) {
		Uri uri = Uri.parse(url);
		if (!"mraid".equals(uri.getScheme())) {
			if (!a) {
				return false;
			}
			b(url);
			return true;
		}
		if ("expand".equals(uri.getHost())) {
			if (expansionStyle == ExpansionStyle.ENABLED && !expanded) {
				expanded = true;
				if (expandListener != null) {
					expandListener.onExpand(this);
				}
				if (adExpandListener != null) {
					adExpandListener.onAdExpanded(this);
				}
			}
		} else if ("close".equals(uri.getHost())) {
			close();
		} else if ("open".equals(uri.getHost()) && uri.getQueryParameter("url") != null) {
			b(uri.getQueryParameter("url"));
		}
		return true;
	}

	/** An expanded ad goes back to its inline state; an inline ad is hidden. */
	private void close() {
		if (expanded) {
			expanded = false;
			if (adCollapseListener != null) {
				adCollapseListener.onAdCollapsed(this);
			}
		} else {
			setVisibility(GONE);
			if (adCloseListener != null) {
				adCloseListener.onAdClosed(this);
			}
		}
		if (closeListener != null) {
			closeListener.onClose(this);
		}
	}
}
