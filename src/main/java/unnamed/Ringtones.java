package unnamed;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.R;

import java.io.File;

/**
 * Ringtone choice and resolution: the tone stored for a slot globally or per contact, the marker
 * uris the pickers store, the app's own downloadable tones, and the titles shown for them.
 */
public final class Ringtones {
	/** Marker: the contact has no tone of its own, the global one applies. */
	public static final Uri CONTACT_DEFAULT_URI = Uri.parse("ringtone:contact-default");
	/** Marker: nothing is played. */
	public static final Uri SILENCE_URI = Uri.parse("ringtone:silence");
	/** Marker: the device's default tone for the slot. */
	public static final Uri SYSTEM_DEFAULT_URI = Uri.parse("ringtone:system-default");
	/** Scheme of the app's own tones; the rest of the uri is the file name. */
	static final String APP_TONE_SCHEME = "app-ringtone";

	public static final Ringtones INSTANCE = new Ringtones();

	/** Stores a contact's tone under one of its contact point keys; a null uri removes it. */
	public static void setRingtoneFor(String uri, String jid, RingtoneType type) {
		AppSettings.instance.setRingtoneFor(uri, jid, type);
	}

	/** Stores the global tone of a slot; null keeps the current one. */
	public static void setCustomRingtone(String uri, RingtoneType type) {
		AppSettings.instance.setRingtoneUri(uri, type);
	}

	/** The contact's own tone stored under key, or null when it has none. */
	public final Uri getRingtoneUri(String key, RingtoneType type) {
		return AppSettings.instance.getRingtoneFor(key, type);
	}

	/** The global tone of a slot as stored. */
	public final Uri resolveRingtone(RingtoneType type) {
		return AppSettings.instance.getRingtoneUri(type);
	}

	/** What to play for an incoming call: the caller's own tone, else the global one. */
	public final Uri resolveCall(Call call) {
		return resolveUri(contactRingtone(call.getRemoteUser(), RingtoneType.CallRingtone), RingtoneType.CallRingtone);
	}

	/**
	 * What to play for a message: the outgoing or incoming tone, the contact's own first. A null
	 * message gets the global incoming tone.
	 */
	public final Uri resolveNotification(Message2 message) {
		if (message == null)
			return resolveUri(null, RingtoneType.NotificationIn);
		final RingtoneType type = message.isOutgoing() ? RingtoneType.NotificationOut : RingtoneType.NotificationIn;
		// An incoming chat message names its sender in from; otherwise the remote id is the peer.
		final String peer = message.isIncoming() && message instanceof ChatMessage2 ? ((ChatMessage2) message).getFrom() : message.getRemoteId();
		return resolveUri(contactRingtone(peer, type), type);
	}

	/**
	 * Maps a stored uri to one a player opens: none or the contact default to the slot's global
	 * tone, the system default to the device's tone (null when the device has none), an app tone
	 * to its downloaded file. Silence and device tones come back as they are.
	 */
	public final Uri resolveUri(Uri uri, RingtoneType type) {
		if (uri == null || CONTACT_DEFAULT_URI.equals(uri))
			uri = resolveRingtone(type);
		if (SYSTEM_DEFAULT_URI.equals(uri))
			return RingtoneManager.getActualDefaultRingtoneUri(context(),
					type == RingtoneType.CallRingtone ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_NOTIFICATION);
		return APP_TONE_SCHEME.equals(uri.getScheme()) ? Uri.fromFile(fileOf(uri)) : uri;
	}

	/** True for an app tone not downloaded yet. */
	public final boolean isMissingFile(String uri) {
		final Uri parsed = Uri.parse(uri);
		return APP_TONE_SCHEME.equals(parsed.getScheme()) && !fileOf(parsed).exists();
	}

	/** Fetches an app tone, then runs onSuccess or onFailure on the UI thread. */
	public final void downloadRingtone(Activity activity, String uri, Runnable onSuccess, Runnable onFailure) {
		new RingtoneDownloader(activity, new FileLocator()).download(Uri.parse(uri).getSchemeSpecificPart(), new Callbacks(onSuccess, onFailure));
	}

	/** The title shown for a stored tone. */
	public final String getRingtoneTitle(Uri uri) {
		final Context context = context();
		if (uri == null || SYSTEM_DEFAULT_URI.equals(uri))
			return context.getString(R.string.ringtone_system_default);
		if (SILENCE_URI.equals(uri))
			return context.getString(R.string.ringtone_silence);
		if (CONTACT_DEFAULT_URI.equals(uri))
			return context.getString(R.string.ringtone_for_contact_default);
		for (RingtoneItem item : RingtoneItem.CALL_RINGTONES)
			if (item.uri.equals(uri.toString()))
				return item.title;
		for (RingtoneItem item : RingtoneItem.NOTIFICATION_RINGTONES)
			if (item.uri.equals(uri.toString()))
				return item.title;
		final Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		return ringtone == null ? uri.getLastPathSegment() : ringtone.getTitle(context);
	}

	/**
	 * The tone the peer's contact has for the slot, looked up under its contact points the way
	 * ContactFragments stores it; null when it has none.
	 */
	private Uri contactRingtone(String peer, RingtoneType type) {
		final ContactBunch contact = peer == null ? null : ContactManager.INSTANCE.getContact(peer);
		if (contact != null) {
			for (ContactPoint cp : contact.getContactPoints(ContactAction.Any)) {
				final Uri uri = getRingtoneUri(AppSettings.instance.isNewTktnAccount() ? cp.getFormattedValue() : cp.getNormalizedValue(), type);
				if (uri != null)
					return uri;
			}
		}
		return null;
	}

	/** Where RingtoneDownloader keeps an app tone. */
	private static File fileOf(Uri uri) {
		return FileLocator.child(context().getDir("ringes", 0), uri.getSchemeSpecificPart());
	}

	private static Context context() {
		return ElderixApplication.getAppContext();
	}
}
