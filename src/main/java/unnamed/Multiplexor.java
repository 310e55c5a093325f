/*
 * Android layer over ConnectionService that decides whether a connection may start, runs the
 * superclass's connect, reconnect, ping and SRV lookup work through UiThreads, and turns status
 * messages into a notification or a toast. The active network type, read by updateConnectivity, is
 * the state the rest shares: getConnectionState combines it with the WiFi-only and SSID block
 * settings, setConnectivity uses that result to veto a reported connection, and connect refuses to
 * start unless it is CAN_CONNECT. The class also adds device, locale and screen attributes plus
 * client-config and premium elements to what it sends, counts redirects against a rate limit, and
 * applies one server command to ServerConfig.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.elderix.intandroid.Loading;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Multiplexor
        extends ConnectionService {
	/**
	 * Logs under the ConnectionService class name, not this class.
	 */
	private static final Logger log = LoggerFactory.getLogger(ConnectionService.class);
	private ConnectivityManager connectivityManager;
	/**
	 * Timestamps from SystemClock.elapsedRealtime of up to the 20 most recent redirects, oldest
	 * first, used by onRedirect.
	 */
	private final ArrayList<Long> connectTimes = new ArrayList<Long>(20);
	final XmppService service;
	/**
	 * Connectivity type reported by the platform, or -1 when there is no active network; written
	 * only under the object lock in updateConnectivity.
	 */
	private int networkType;
	static {
		ErrorReporter.enabled = true;
	}

	public Multiplexor(TaskScheduler scheduler, final XmppService service) {
		super(scheduler, AppSettings.instance.getServerSetting());
		DnsCacheFixer.install(scheduler);
		this.service = service;
		// Status messages become a notification while no activity is visible and a long toast
		// otherwise.
		this.listener = new StatusListener() {

			@Override
			public final void onStatus(String message) {
				if (!ElderixApplication.isActivityVisible()) {
					NotificationBuilder builder = new NotificationBuilder(service);
					builder.setContentTitle(service.getString(R.string.app_name) + " Notification");
					builder.setContentText(message);

					BigTextStyle newStyle = new BigTextStyle().bigText(message);
					builder.setStyle(newStyle);

					builder.setSmallIcon(ForegroundNotifier.notificationIcon);
					builder.setTicker(message);

					Intent loadingRun = new Intent(service, Loading.class);
					loadingRun.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Tapping the notification opens the Loading activity in a new task.
					PendingIntent contentIntent = PendingIntent.getActivity(service, 0, loadingRun, 0);
					builder.setContentIntent(contentIntent);
					builder.setAutoCancel();
					((NotificationManager) service.getSystemService("notification")).notify(5530977,
							builder.build());
				} else {
					ElderixApplication.showToast(message, Toast.LENGTH_LONG);
				}
			}
		};
	}

	@Override
	public final void connect() {
		log.info("starting tktn multiplexor");
		// The connectivity manager is fetched lazily, so the first connect also reads the current
		// network type that getConnectionState needs.
		if (connectivityManager == null) {
			updateConnectivity();
		}
		// Starts the superclass connection only while a session is running and neither the
		// WiFi-only setting nor a blocked SSID prevents it; otherwise it just logs the blocking
		// state.
		if ((Session.isRunning(service)) && (getConnectionState() == ConnectionState.CAN_CONNECT)) {
			UiThreads.instance.runOrExecute(new Runnable() {
				public void run() {
					Multiplexor.super.connect();
				}
			});
		} else
			log.info("multiplexor started {}", getConnectionState());
	}

	@Override
	protected final void reconnect() {
		// Hands the superclass reconnect to UiThreads' background execution instead of running it
		// on the caller's thread.
		UiThreads.instance.executeInBackground(new Runnable() {
			public void run() {
				Multiplexor.super.reconnect();
			}
		});
	}

	/**
	 * Reports the inherited autoReconnect flag; configureKeepAlive returns the same value.
	 */
	public final boolean useFallback() {
		return this.autoReconnect;
	}

	@Override
	protected final void setConnected(boolean connected) {
		// Forwards only real changes, so the foreground notifier sees transitions and never a
		// repeat of the current value.
		if (connected != this.connected) {
			super.setConnected(connected);
			ForegroundNotifier.INSTANCE.setConnected(connected);
		}
	}

	public final boolean configureKeepAlive() {
		return autoReconnect;
	}

	/**
	 * Builds the user-facing connection status text rather than closing anything. Network-setting
	 * blocks are reported first, then lack of connectivity, then an unfinished connection, and
	 * only after that the per-account details.
	 */
	public final String closeConnection() {
		switch (getConnectionState()) {
		case WIFI_ONLY:
			return "WiFi only mode is enabled, but is not connected to WiFi";
		case BLACKLISTED_SSID:
			return "Current WiFI network SSID is blacklisted under Connection settings";
		default:
			break;
		}
		if (!autoReconnect) {
			return "Not connected to Internet";
		}
		if (!connected) {
			return "Connecting to Elderix servers";
		}

		while (true) {
			List<ManagedConnection> worlds;
			try {
				// The stream list is copied before use; if copying throws, the loop tries again
				// instead of reporting an error.
				worlds = new ArrayList<ManagedConnection>(this.streams);
			} catch (Exception re) {
				log.info("An error occurred while copying worlds, will retry", re);
				continue;
			}
			try {
				int len = worlds.size();
				String statusText = "";
				AccountSession world;
				switch (len) {
				case 0:
					return "No accounts configured";
				case 1:
					ManagedConnection firstWorld = (ManagedConnection) worlds.get(0);
					world = this.service.findWorldByProvider(firstWorld);
					break;
				// With several accounts, those without a session or a PresenceFeature are skipped
				// but still counted in the total. Every presence except Offline counts as
				// connected. For example, 3 accounts with one Offline give "1 of 3" plus details
				// for the offline one... more precisely "2 of 3 accounts connected." followed by
				// the offline account's connecting details.
				default:
					int connecting = 0;
					world = null;
					for (ManagedConnection providerContext : worlds) {
						AccountSession w = this.service.findWorldByProvider(providerContext);
						if (w == null)
							continue;
						PresenceFeature pf = (PresenceFeature) w.host.getFeature(PresenceFeature.class);
						if (pf == null)
							continue;
						switch (pf.getPresence()) {
						case Offline:
							// the first offline account is the one whose status gets shown
							if (world == null)
								world = w;
							break;
						default:
							connecting++;
						}
					}
					statusText = MessageFormat.format("{0} of {1} accounts connected.\n", new Object[] {
							Integer.valueOf(connecting), Integer.valueOf(len) });
				}
				// When no account is Offline, only the summary line is returned.
				if (world == null)
					return statusText;
				ManagedConnection workerThread = (ManagedConnection) ((ConnectionHolder) world.host)
						.getConnection();
				if (workerThread == null) {
					return "Something went wrong.\nplease sign out from Elderix and open again";
				}
				CallHistoryRecord callRecord = workerThread.config;
				StringBuilder s = new StringBuilder();
				s.append(statusText);
				if (callRecord.vendor == "SipTktn") {
					s.append("Authenticating\n");
				} else {
					String name = callRecord == null ? "<unknown>" : callRecord.vendor;
					s.append(MessageFormat.format("Connecting to {0}...\n", new Object[] { name }));
				}
				// The connection's own status text, if any, is appended after the vendor line.
				String text = workerThread.getStatusText();
				if (!StringUtils.isEmpty(text)) {
					s.append(text);
				}
				return s.toString();
			} catch (RuntimeException re) {
				log.warn("Something went wrong", re);
				return "Something went wrong.\nplease sign out from Elderix and open again";
			}
		}
	}

	public final String getNetworkTypeName(Context context) {
		String networkTypeName;
		// -1 comes from updateConnectivity when no network is active. Types 0 and 5 both ask
		// NetworkTypeName for a name from the context; unlisted types are returned as their
		// number.
		switch (networkType) {
		case -1:
			networkTypeName = "none";
			break;
		case 1:
			networkTypeName = "WiFi";
			break;
		case 6:
			networkTypeName = "WiMAX";
			break;
		case 7:
			networkTypeName = "BlueTooth";
			break;
		case 9:
			networkTypeName = "ethernet";
			break;
		case 4:
			networkTypeName = "mobile DUN";
			break;
		case 5:
			networkTypeName = NetworkTypeName.getNetworkName(context);
			break;
		case 0:
			networkTypeName = NetworkTypeName.getNetworkName(context);
			break;
		case 3:
			networkTypeName = "SUPL";
			break;
		case 2:
			networkTypeName = "MMS";
			break;
		case 8:
			networkTypeName = "dummy";
			break;
		default:
			networkTypeName = String.valueOf(networkType);
		}
		return networkTypeName;
	}

	@Override
	protected final void sendPing() {
		// Pings and SRV lookups are likewise handed to background execution before the superclass
		// runs them.
		UiThreads.instance.executeInBackground(new Runnable() {
			public void run() {
				Multiplexor.super.sendPing();
			}
		});
	}

	@Override
	protected final void lookupSrv() {
		UiThreads.instance.executeInBackground(new Runnable() {
			public void run() {
				Multiplexor.super.lookupSrv();
			}
		});
	}

	@Override
	protected final synchronized void onRedirect() {
		long now = SystemClock.elapsedRealtime();
		ErrorReporter.enter();
		if (this.connectTimes.size() < 20) {
			this.connectTimes.add(Long.valueOf(now));
			ErrorReporter.exit();
			return;
		}
		// the oldest of the last 20 attempts still within the limit window means too many attempts
		long last = ((Long) this.connectTimes.remove(0)).longValue();
		this.connectTimes.add(Long.valueOf(now));
		boolean limitExceeded = last + ServerConfig.INSTANCE.getRateLimitDuration() >= now;
		if (limitExceeded) {
			log.error("Rate limit exceeded!!!!");
			String text = AppSettings.getAppId() + " rate-limited.";
			try {
				// Marks the user signed out before throwing, ignoring any failure. The actual
				// sign-out runs on the UI thread 90000 ms (90 s) later.
				AppSettings.instance.setSignedOut(true);
			} catch (Exception e) {
				;
			}
			UiThreads.postToUiDelayed(new Runnable() {
				public void run() {
					ElderixApplication.signOut();
				}
			}, 90000L);
			throw new AppError(text);
		}
		ErrorReporter.exit();
	}

	private void updateConnectivity() {
		if (connectivityManager == null) {
			connectivityManager = ((ConnectivityManager) this.service.getSystemService("connectivity"));
		}
		// The manager is only fetched once; the active network is read again on every call.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		synchronized (this) {
			if (networkInfo == null)
				networkType = -1;
			else {
				networkType = networkInfo.getType();
			}
			log.info("Current connectivity type is {}", Integer.valueOf(networkType));
		}
	}

	public final int getNetworkType() {
		return networkType;
	}

	private ConnectionState getConnectionState() {
		// A blocked SSID wins over the WiFi-only setting. Without WiFi-only, any network type is
		// allowed.
		if (AppSettings.instance.isCurrentWifiBlocked()) {
			return ConnectionState.BLACKLISTED_SSID;
		}
		if (!AppSettings.instance.isWifiOnly()) {
			return ConnectionState.CAN_CONNECT;
		}
		// WiFi or ethernet
		switch (networkType) {
		case 1:
		case 9:
			return ConnectionState.CAN_CONNECT;
		}
		;
		return ConnectionState.WIFI_ONLY;
	}

	@Override
	public final void setConnectivity(boolean connected) {
		// A "connected" report is downgraded to false when settings forbid the current network, so
		// the superclass never sees connectivity it must not use.
		if (connected) {
			updateConnectivity();
			if (getConnectionState() != ConnectionState.CAN_CONNECT) {
				connected = false;
			}
		}
		final boolean now = connected;
		UiThreads.instance.executeInBackground(new Runnable() {
			public void run() {
				Multiplexor.super.setConnectivity(now);
			}
		});
		// The DNS resolver is reconfigured 2000 ms after a connection is gained, never on loss.
		if (connected)
			this.scheduler.scheduleAfter(new CancellableTask() {
				public void run() {
					DnsResolver.configureResolver();
				}
			}, 2000L, false);
	}

	@Override
	public final void setState(ActivityState state) {
		synchronized (this) {
			// An unchanged state returns at once. A changed one flushes batched events and
			// refreshes the pin holder before the superclass applies it.
			if (state == this.state) {
				return;
			}
		}
		EventBatcher.flush();
		AppSettings.instance.refreshPinHolder();
		super.setState(state);
	}

	@Override
	protected final boolean isServerMediaEnabled() {
		return AppSettings.instance.isCallFork();
	}

	@Override
	protected final void appendAttributes(StringBuilder s) {
		super.appendAttributes(s);

		String idfa = DeviceIds.getAdvertisingId();
		// idfa-enabled is written as "1" when limit-ad-tracking is off. It and idfa appear only
		// when an advertising id exists.
		boolean optOut = !DeviceIds.isLimitAdTrackingEnabled();

		AppSettings settings = AppSettings.instance;
		if (AppFlags.kindle)
			s.append(" platform=\"kindle\"");
		s.append(" device=\"").append(XmlEscaper.escape(settings.getDeviceInfo())).append('"');
		s.append(" os=\"java ").append(XmlEscaper.escape(AppSettings.getOsInfo())).append('"');
		String versionName = settings.getAppVersionName();
		// The version name gets the suffix "s_i" for APP_TYPE_INTL and "s" for every other app
		// type.
		switch (AppFlags.appType) {
		case APP_TYPE_INTL:
			versionName += "s_i";
			break;
		default:
			versionName += "s";
			break;
		}
		s.append(" tktn=\"").append(XmlEscaper.escape(versionName)).append('"');
		s.append(" app-type=\"").append(XmlEscaper.escape(AppFlags.appType.toString())).append('"');
		if (!StringUtils.isEmpty(DeviceIds.deviceKey))
			s.append(" tktn-id=\"a-").append(XmlEscaper.escape(DeviceIds.deviceKey)).append('"');
		if (!StringUtils.isEmpty(DeviceIds.imei)) {
			s.append(" imei=\"").append(XmlEscaper.escape(DeviceIds.imei)).append('"');
		}
		if (!StringUtils.isEmpty(idfa)) {
			s.append(" idfa=\"").append(XmlEscaper.escape(idfa)).append('"');
			s.append(" idfa-enabled=\"").append(optOut ? "1" : "0").append("\"");
		}
		s.append(" mfr=\"").append(XmlEscaper.escape(Build.MANUFACTURER)).append('"');
		s.append(" model=\"").append(XmlEscaper.escape(Build.MODEL)).append('"');
		s.append(" product=\"").append(XmlEscaper.escape(Build.PRODUCT)).append('"');
		s.append(" large-screen2=\"").append(settings.hasLargeAds()).append('"');
		int hostsFileSize = settings.getHostsFileSize();
		// hosts-size is sent only for a positive size.
		if (hostsFileSize > 0) {
			s.append(" hosts-size=\"").append(hostsFileSize).append('"');
		}
		s.append(" tz=\"").append(XmlEscaper.escape(stateAttribute())).append('"');
		s.append(" locale=\"").append(XmlEscaper.escape(getLocale())).append('"');
		s.append(" scale=\"").append(XmlEscaper.escape(getScreenDensity())).append('"');
		s.append(" sw=\"").append(XmlEscaper.escape(getSmallestScreenWidth())).append('"');
		s.append(" am=\"").append(XmlEscaper.escape(AccountManager2.INSTANCE.getTypeMaskString()))
		.append('"');
		if (!StringUtils.isEmpty(DeviceIds.carrierName))
			s.append(" carrier=\"").append(XmlEscaper.escape(DeviceIds.carrierName)).append('"');
		LocationCache.appendLocationAttributes(s, LocationCache.INSTANCE.getLocationAddress());
	}

	private static String tzOffsetCache;
	private static String screenDensityCache;
	private static String smallestWidthCache;

	/**
	 * Returns the default zone's current offset in SimpleDateFormat "Z" form, such as "+0100". It
	 * is computed once and then served from the static cache, so later zone or daylight-saving
	 * changes are not picked up.
	 */
	public static String stateAttribute() {
		if (tzOffsetCache != null)
			return tzOffsetCache;
		SimpleDateFormat dateFormat = new SimpleDateFormat("Z");
		dateFormat.setTimeZone(TimeZone.getDefault());
		String res = dateFormat.format(new Date());
		tzOffsetCache = res;
		return res;
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	/**
	 * Formats the default display's density factor, such as 2.0 as "2.0", and caches it after the
	 * first call.
	 */
	public static String getScreenDensity() {
		if (screenDensityCache != null)
			return screenDensityCache;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) ElderixApplication.getAppContext()
				.getSystemService("window");
		Display display = wm.getDefaultDisplay();

		display.getMetrics(metrics);
		String res = metrics.density + "";
		screenDensityCache = res;
		return res;
	}

	/**
	 * Smallest screen width in dp from the app configuration, cached as text after the first call.
	 */
	public static String getSmallestScreenWidth() {
		if (smallestWidthCache != null)
			return smallestWidthCache;
		Resources resources = ElderixApplication.getAppContext().getResources();
		Configuration cf = resources.getConfiguration();
		int width = cf.smallestScreenWidthDp;
		String res = width + "";
		;
		smallestWidthCache = res;
		return res;
	}

	@Override
	protected final void appendExtensions(StringBuilder s) {
		super.appendExtensions(s);
		s.append("<client-config locale=\"").append(XmlEscaper.escape(getLocale())).append('"');
		s.append('>');
		// Writes one child element per module tag, named by the key, with the escaped value as
		// text.
		for (Map.Entry<String, String> entry : ServerConfig.INSTANCE.getModuleTags().entrySet()) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			s.append('<').append(key).append('>');
			s.append(XmlEscaper.escape(value));
			s.append("</").append(key).append('>');
		}
		s.append("</client-config>");
		PremiumState premiumState = PremiumState.instance;
		// Premium, no-ads and support stamps are always written. The z and m attributes are added
		// only when non-empty.
		s.append("<p-e e=\"").append(premiumState.getPremiumStamp()).append("\" a=\"")
		.append(premiumState.getNoAdsStamp()).append("\" s=\"")
		.append(premiumState.getSupportStamp()).append('"');

		String signature = premiumState.getSignature();
		if (!StringUtils.isEmpty(signature))
			s.append(" z=\"").append(XmlEscaper.escape(signature)).append('"');
		String payload = PremiumState.findGoogleAccountId();
		if (!StringUtils.isEmpty(payload))
			s.append(" m=\"").append(XmlEscaper.escape(payload)).append('"');
		s.append("/>");
	}

	@Override
	protected final void handleServerCommand(short command, byte[] payloadBytes) throws IOException {
		switch (command) {
		// The command -110 payload holds two DataInputStream UTF strings, each with a two-byte
		// length prefix: a tag and an eTag. The remaining bytes stay in the stream passed to
		// ServerConfig. Every other command goes to the superclass.
		case -110:
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(payloadBytes));
			String tag = in.readUTF();
			String eTag = in.readUTF();
			ServerConfig.INSTANCE.handleModulePush(tag, eTag, in);
			break;
		default:
			super.handleServerCommand(command, payloadBytes);
		}
	}
	
}
