package unnamed;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Captures user events for tracking. */
public class EventTracker2
{
	private static final Logger LOG = LoggerFactory.getLogger(EventTracker2.class);

	public static final EventTracker2 instance = new EventTracker2();
	private int eventCount = 0;

	/**
	 * Stays null until the remote config has loaded from the server, so earlier calls re-evaluate
	 * each time.
	 */
	private static Boolean cachedEnabled = null;
	private static boolean disabled;

	// tracking stays off unless the flag is set and the app id's leading bytes are a multiple of 16 or can't be read
	static {
		boolean isDisabled = true;
		if (AppFlags.isEnabled()) {
			final byte[] idBytes = MessageUtils.decodeBytes(AppSettings.getAppId());
			if (idBytes == null || idBytes.length < 4
					|| ((long) idBytes[0] | idBytes[1] << 8 | idBytes[2] << 16 | idBytes[3] << 24) % 16L == 0L) {
				isDisabled = false;
			}
		}
		disabled = isDisabled;
	}

	private static boolean isTrackingEnabled() {
		if (cachedEnabled != null) {
			return cachedEnabled;
		}

		final String blocked = ServerConfig.INSTANCE.getEventTrackingMPBlocked();
		final String myVersion = AppSettings.instance.getAppVersionName() + "-" + AppSettings.instance.getAppVersionCode();
		// Matches "versionName-versionCode" as a substring anywhere in the blocked list.
		final boolean isNotBlocked = blocked == null || !blocked.contains(myVersion);
		final boolean isEnabled = ServerConfig.INSTANCE.getEventTrackingMPEnabled() && isNotBlocked;

		if (ServerConfig.INSTANCE.didLoadFromServer()) {
			cachedEnabled = Boolean.valueOf(isEnabled);
		}

		return isEnabled;
	}

	/** Track an event by name. */
	public final void track(final Context ctx, String event){
		trackInternal(ctx, event, (JSONObject)null);
	}

	private void trackInternal(final Context ctx, String event, JSONObject data) {
		// The check is > 100, so up to 101 events per process are sent; only this path counts
		// them.
		if (!isTrackingEnabled() || disabled || this.eventCount > 100 ) {
			return;
		}
		final MixpanelAPI mp = MixpanelAPI.getInstance(ctx, "YOUR_MIXPANEL_TOKEN");
		if (mp == null) {
			LOG.error("couldn't get mp instance?");
			return;
		}
		eventCount += 1;
		mp.track(event, data);
	}

	/** Track an event by name; associate values with it.
	 *  @param event    Name of event.
	 *  @param keyValues    A series of keys and values. Must be an even number.
	 *  */
	public final void trackWithProperties(final Context ctx, String event, String... keyValues){
		if (!isTrackingEnabled() || disabled || this.eventCount > 100 ) {
			return;
		}

		if (keyValues == null) {
			trackInternal(ctx, event, (JSONObject)null);
			return;
		}
		// An odd-length list drops all properties but still tracks the event.
		if (keyValues.length % 2 != 0) {
			LOG.error("passed unbalanced keyvaluepairs");
			trackInternal(ctx, event, (JSONObject)null);
			return;
		}
		final JSONObject data = new JSONObject();
		for (int index=0; index<keyValues.length; index+=2) {
			try {
				data.put(keyValues[index], keyValues[index+1]);
			}
			catch (JSONException e) {
				// the pair is skipped
			}
		}
		trackInternal(ctx, event, data);
	}

	/** Sends a set of properties without an event.
	 *  @param keyValues    A series of keys and values. Must be an even number.
	 *  */
	public final void trackWithMixpanel(final Context ctx, String... keyValues){
		// Property-only updates are never counted against the event cap.
		if (!isTrackingEnabled() || disabled || this.eventCount > 100 ) {
			return;
		}

		if (keyValues == null) {
			return;
		}
		if (keyValues.length % 2 != 0) {
			LOG.error("passed unbalanced keyvaluepairs");
			return;
		}
		final JSONObject data = new JSONObject();
		for (int index=0; index<keyValues.length; index+=2) {
			try {
				data.put(keyValues[index], keyValues[index+1]);
			}
			catch (JSONException e) {
				// the pair is skipped
			}
		}
		if (!isTrackingEnabled() || disabled || this.eventCount > 100 ) {
			return;
		}
		final MixpanelAPI mp = MixpanelAPI.getInstance(ctx, "YOUR_MIXPANEL_TOKEN");
		if (mp == null) {
			LOG.error("couldn't get mp instance?");
			return;
		}
		mp.registerSuperProperties(data);
	}
	
	/** Flushes any cached events. */
	public static void flush(final Context ctx) {
		final MixpanelAPI mp = MixpanelAPI.getInstance(ctx, "YOUR_MIXPANEL_TOKEN");
		if (mp == null) {
			LOG.error("couldn't get mp instance?");
			return;
		}
		mp.flush();
	}

	public static void startSession(final Context ctx) {
		if (!isTrackingEnabled() || disabled) {
			return;
		}
		final MixpanelAPI mp = MixpanelAPI.getInstance(ctx, "YOUR_MIXPANEL_TOKEN");
		if (mp == null) {
			LOG.error("couldn't get mp instance?");
			return;
		}
		mp.optInTracking();
	}
}
