/*
 * Keeps a full-screen activity over the app while the XMPP service is offline and removes it once
 * the service is back online. Static showOverlay registers an app-wide OFFLINE receiver and starts
 * the activity through launchOverlay whenever isOffline is true; closeOverlay unregisters that
 * receiver and, when dismissing, sends the activity an intent carrying EXTRA_DESTROY, which
 * onNewIntent answers by finishing. While resumed, the activity polls every 500 ms, refreshing its
 * status text or finishing once online, and it also finishes on the ONLINE broadcast. The static
 * overlayLaunched flag records an outstanding launch, so a dismiss only sends its intent after a
 * launch.
 */
package com.elderix.intandroid.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elderix.intandroid.Loading;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.base.activity.ElderixActivity;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.launcher.SplashActivity;
import com.elderix.intandroid.ui.settings.MainSettings;

import unnamed.ActivityThemer;
import unnamed.AppFont;
import unnamed.AppSettings;
import unnamed.Multiplexor;
import unnamed.PeriodicUiUpdater;
import unnamed.TickListener;
import unnamed.UiThreads;

public class LoadingOverlay extends ElderixActivity {
	/**
	 * True from launchOverlay until a dismiss, the ONLINE receiver or the splash redirect in
	 * onCreate clears it; shared by all instances.
	 */
	static boolean overlayLaunched;
	/**
	 * Tracks whether offlineReceiver is registered on the application context, so showOverlay
	 * registers it once and closeOverlay unregisters only when needed.
	 */
	private static boolean receiverRegistered;
	private static final String EXTRA_DESTROY = LoadingOverlay.class.getName() + ".DESTROY";

	private TextView messageView;
	private TextView wifiBlockedView;
	private TextView connectionStateView;
	/**
	 * Created in onCreate, started in onResume and stopped in onPause, so polling runs only while
	 * the activity is in the foreground.
	 */
	private PeriodicUiUpdater retryTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Before the splash has been shown, the overlay hands off to Loading and clears the launch
		// flag; return skips all view setup.
		if (!SplashActivity.isSplashShown()) {
			finish();
			overlayLaunched = false;
			startActivity(new Intent(this, Loading.class));
			return;
		}
		setContentView(R.layout.loading_overlay);
		setTitle(getString(R.string.app_connecting, getString(R.string.app_name)));
		messageView = (TextView) findViewById(R.id.text);
		messageView.setTypeface(AppFont.regular.getTypeface(this));
		wifiBlockedView = (TextView) findViewById(R.id.wifiBlocked);
		wifiBlockedView.setTypeface(AppFont.bold.getTypeface(this));
		connectionStateView = (TextView) findViewById(R.id.connectionState);
		connectionStateView.setTypeface(AppFont.light.getTypeface(this));
		((Button) findViewById(R.id.retry)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				retryConnect();
			}
		});
		((Button) findViewById(R.id.settings)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoadingOverlay.this, MainSettings.class));
			}
		});
		// Each 500 ms tick refreshes the status while still offline, or closes the overlay once
		// online, so it closes even without an ONLINE broadcast.
		retryTimer = new PeriodicUiUpdater(new TickListener() {
			public void updateText() {
				if (isOffline())
					updateStatus();
				else {
					finish();
				}
			}
		}, 500);
		updateStatus();
	}

	/**
	 * Does nothing until the service exists. The Wi-Fi warning is visible only when the current
	 * Wi-Fi is blocked and the Wi-Fi-only setting is on.
	 */
	final void updateStatus() {
		XmppService xmpp = ElderixApplication.getXmppService();
		if (xmpp != null) {
			String name = xmpp.getUniverseName();
			messageView.setText(name);
			wifiBlockedView.setVisibility(AppSettings.instance.isCurrentWifiBlocked() && AppSettings.instance.isWifiOnly() ?
					View.VISIBLE : View.GONE);
			connectionStateView.setText("Current network connectivity: " + xmpp.getUniverseStatus(this));
			connectionStateView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only an EXTRA_DESTROY intent from closeOverlay finishes this instance; any other new
		// intent leaves it showing.
		boolean destroy = intent.getBooleanExtra(EXTRA_DESTROY, false);
		if (destroy) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop, so the online receiver is active only while the activity is visible.
		registerReceiver(onlineReceiver, new IntentFilter("com.elderix.service.xmpp.ONLINE"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		XmppService xmpp = ElderixApplication.getXmppService();
		if (xmpp != null)
			xmpp.refreshUniverse();
		retryTimer.start();
	}

	@Override
	protected void onPause() {
		retryTimer.stop();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException; that is
		// ignored here.
		try {
			unregisterReceiver(onlineReceiver);
		} catch (Exception e) {
		}
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 2 is the retry entry; the same id is checked in onPrepareOptionsMenu and
		// onOptionsItemSelected.
		menu.add(0, 2, 0, R.string.retry_now);
		ActivityThemer.addOptionsMenu(menu, 3L);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Retry stays disabled unless the service exists and reports its universe open.
		boolean enabled = false;
		XmppService xmpp = ElderixApplication.getXmppService();
		if (xmpp != null)
			enabled = xmpp.isUniverseOpen();
		MenuItem item = menu.findItem(2);
		if (item != null)
			item.setEnabled(enabled);
		ActivityThemer.addOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stops and reconnects the universe on a background thread, keeping the UI thread free;
	 * skipped entirely when the service is absent at call time.
	 */
	public static final void retryConnect() {
		if (ElderixApplication.getXmppService() != null)
			UiThreads.instance.executeInBackground(new Runnable() {
				public void run() {
					Multiplexor univ = ElderixApplication.getXmppService().getUniverse();
					univ.stop();
					univ.connect();
				}
			});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			retryConnect();
			break;
		default:
			ActivityThemer.handleMenuItem(item, this);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to start
	 * the overlay from it.
	 */
	static void launchOverlay() {
		Context context = ElderixApplication.getAppContext();
		Intent intent = new Intent(context, LoadingOverlay.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		overlayLaunched = true;
	}

	public static final boolean isOffline() {
		return !ElderixApplication.isXmppOnline();
	}

	/**
	 * Static, so it lives on the application context independent of any overlay instance; each
	 * OFFLINE broadcast relaunches the overlay if still offline.
	 */
	private static final BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (isOffline())
				launchOverlay();
		}
	};

	/**
	 * Safe to call repeatedly: the receiver is registered at most once, and the overlay starts at
	 * once if the service is already offline.
	 */
	public static void showOverlay() {
		if (!receiverRegistered) {
			ElderixApplication.getAppContext().registerReceiver(offlineReceiver, new IntentFilter("com.elderix.service.xmpp.OFFLINE"));
			receiverRegistered = true;
		}
		if (isOffline())
			launchOverlay();
	}

	/**
	 * Only stops listening for OFFLINE broadcasts; dismissOverlay also closes an overlay that was
	 * launched.
	 */
	public static void clearOverlay() {
		closeOverlay(ElderixApplication.getAppContext(), false);
	}

	public static void dismissOverlay() {
		closeOverlay(ElderixApplication.getAppContext(), true);
	}

	public static void closeOverlay(Context ctx, boolean dismiss) {
		if (receiverRegistered) {
			try {
				ctx.unregisterReceiver(offlineReceiver);
			} catch (Exception e) {
			}
			// Cleared even when unregistering throws, so a later showOverlay registers again.
			receiverRegistered = false;
		}
		// The destroy intent goes out only after a launch, and clearing the flag makes repeated
		// dismiss calls do nothing.
		if (dismiss && overlayLaunched) {
			Context context = ElderixApplication.getAppContext();
			Intent intent = new Intent(context, LoadingOverlay.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_DESTROY, true);
			context.startActivity(intent);
			overlayLaunched = false;
		}
	}

	private final BroadcastReceiver onlineReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (!LoadingOverlay.isOffline()) {
				// Clearing the flag when closing itself keeps a later dismissOverlay from sending
				// a destroy intent.
				overlayLaunched = false;
				finish();
			}
		}
	};

	@Override
	protected final boolean allowBackPress() {
		return false;
	}
}
