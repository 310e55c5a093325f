package unnamed;

import android.net.Uri;

/**
 * Ringtone slot: the call ringtone and the incoming and outgoing message tones. Its ordinal travels
 * in intents as "ringtone-type"; uri is the slot's default, the device's own tone.
 */
public enum RingtoneType {
	CallRingtone,
	NotificationIn,
	NotificationOut;

	public final Uri uri = Ringtones.SYSTEM_DEFAULT_URI;
}
