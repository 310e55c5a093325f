/*
 * Holds one account's login identity, presence, audio levels and notification and forwarding
 * switches, and persists them to SharedPreferences under keys suffixed with a slot index. save()
 * writes every field for slot idx and encrypts the password when a Cipher is given. load() reads
 * the same keys back, falls back to the current field values for absent entries, and clears the
 * dirty flag. The key that indexes per-account cutoffs in AppSettings is derived from the user
 * name by setUsername, so every path that changes the name also changes the key. Voice settings
 * live in a lazily created transient object and are stored as a stanza string.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.IOException;

import javax.crypto.Cipher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Account2 {
	private static final Logger log = LoggerFactory.getLogger(Account2.class);
	private String key;
	private String username;

	private String displayName;

	/**
	 * Default status text; load() and getStatusMessage() fall back to the same literal.
	 */
	private String statusMessage = "Using callapp.example, free voice app on my Android";
	/**
	 * Both levels start at the top of the range that clamp() allows.
	 */
	private byte volume = 127, tone = 127;

	private PresenceMode presence = PresenceMode.Available;
	/**
	 * Muted starts true; load() keeps the current value when the "g" entry is absent.
	 */
	private boolean flagM = true;
	private boolean flagN;
	private boolean flagP;
	private boolean flagR = false;
	private boolean flagS = false;
	/**
	 * Both notification switches default to true, and load() resets them to true, not to the
	 * current value, when their entries are absent.
	 */
	private boolean flagT = true;
	private boolean flagU = true;
	/**
	 * Cleared by load(); among the shown code only setDirty() sets it.
	 */
	private boolean dirty;

	private String password;
	private String email;
	private String extra;
	private String fingerprint;

	/**
	 * Pending user and password are transient and never written by save(), so they last only as
	 * long as this object.
	 */
	private transient String transientValueV;
	private transient String transientValueW;

	private long lastSeen;
	/**
	 * Created on the first getCredentials() call; load() rebuilds it from the "s" stanza entry.
	 */
	private transient VoiceSettings credentials;
	
	/**
	 * Password-based account; email and fingerprint stay null, so hasContact() is false.
	 */
	public Account2(final String username, final String password) {
		setUsername(username);
		this.password = password;
		this.fingerprint = null;
	}

	/**
	 * Builds an account without a password; with a non-null email and hash, hasContact() is true.
	 */
	public Account2(final String facebookId, final String email, final String hash) {
		setUsername(facebookId);
		this.password = null;
		this.email = email;
		this.fingerprint = hash;
	}

	public final boolean isDirty() {
		return dirty;
	}

	public final void setDirty(final boolean value) {
		dirty = value;
	}
	
	public final VoiceSettings getCredentials() {
		if (credentials == null)
			credentials = new VoiceSettings();

		return credentials;
	}
	
	public final long getLastSeenTime() {
		// The value lives in AppSettings under the account key, not in the lastSeen field, so
		// changing the user name switches to another stored value.
		return AppSettings.instance.getSmsCutoff(key);
	}
	
	public final void updateLastSeen(long lastSeen, CallHistoryRecord record) {
		// Writes the cutoff to AppSettings first and mirrors it onto the record when one is given;
		// a null record skips only the mirror.
		AppSettings.instance.setSmsCutoff(key, lastSeen);
		if (record != null)
			record.smsCutoff = lastSeen;
	}

	public final long getLastSeenStamp() {
		return AppSettings.instance.getVoicemailCutoff(key);
	}

	public final boolean isMuted() {
		return flagM;
	}

	public final void setMuted(final boolean value) {
		flagM = value;
	}

	public final PresenceMode getPresence() {
		return presence;
	}
	
	public final void setPresence(final PresenceMode value) {
		presence = value;
	}

	public final String getKey() {
		return key;
	}

	/**
	 * Same as setUsername: the key follows the user name.
	 */
	public final void setKey(final String value) {
		setUsername(value);
	}

	public final String getUsername() {
		return username;
	}

	public final String getDisplayName() {
		// Falls back to the user name while no display name is set.
		return displayName == null ? username : displayName;
	}
	
	public final void setDisplayName(String name) {
		this.displayName = name;
	}

	public final String getPassword() {
		return password;
	}

	public final String getEmail() {
		return email;
	}

	public final String getFingerprint() {
		return fingerprint;
	}

	/**
	 * Overriding this and getDefaultName changes the reported type and the key prefix that
	 * setUsername uses.
	 */
	public AccountType getType() {
		return AccountType.Unknown;
	}

	protected String getDefaultName() {
		return null;
	}

	public final void setUsername(final String value) {
		username = value;
		// The key is the user name alone, or prefix:name when getDefaultName returns a value, e.g.
		// prefix "sip" and name "alice" give "sip:alice". Because the constructors call this
		// method, an override of getDefaultName runs before a subclass's own field initializers.
		String defaultName = getDefaultName();
		if (defaultName == null)
			key = username;
		else
			key = defaultName + ":" + username;
	}
	
	public final void setPassword(final String value) {
		password = value;
	}
	
	public final void setEmail(final String value) {
		email = value;
	}

	public final void setFingerprint(final String value) {
		fingerprint = value;
	}

	public final boolean hasContact() {
		// True only when both email and fingerprint are set.
		return email != null && fingerprint != null;
	}

	public final String getStatusMessage() {
		// Restores the default text after a null was set, so callers never get null.
		if(statusMessage == null)
			statusMessage = "Using callapp.example, free voice app on my Android";
		return statusMessage;
	}
	
	public void setStatusMessage(String value) {
		statusMessage = value;
	}

	public final byte getVolume() {
		return volume;
	}
	
	/**
	 * Keeps levels at -1 or above: for example -50 becomes -1, while 0 and 127 pass through
	 * unchanged.
	 */
	private static byte clamp(final byte value) {
		return
			value < -1
				? -1
				: value > 127 ? 127 : value;		
	}
	
	public final void setVolume(final byte value) {
		volume = clamp(value);
	}

	public final byte getTone() {
		return tone;
	}
	
	public final void setTone(final byte value) {
		tone = clamp(value);
	}

	public final boolean isForwarding() {
		return flagP;
	}
	
	public final void setForwarding(final boolean value) {
		flagP = value;
	}
	
	public boolean load(final SharedPreferences prefs, final int idx, final Cipher cipher) {
		// A missing "a" entry keeps the current key as the user name, and setUsername then
		// rebuilds the key from it.
		setUsername(prefs.getString("a" + idx, key));
		String password = prefs.getString("bb" + idx, null);
		boolean encrypted = false;
		// The encrypted "bb" entry wins when it decodes and decrypts. Any exception there leaves
		// encrypted false, so the plain "b" entry is used instead, keeping the current password
		// when that entry is also absent.
		if (password != null && cipher != null) {
			try {
				this.password = StringUtils.fromBytes(cipher.doFinal(Base642.decodeLenient(password)));
				encrypted = true;
			} catch (Exception e) {
			}
		}

		if (!encrypted) {
			this.password = prefs.getString("b" + idx, this.password);
		}
		
		email = prefs.getString("fi" + idx, email);
		fingerprint = prefs.getString("ft" + idx, fingerprint);
		displayName = prefs.getString("d" + idx, displayName);
		// Unlike most fields, the status falls back to the default text rather than the current
		// value.
		statusMessage = prefs.getString("e" + idx, "Using callapp.example, free voice app on my Android");
		// Stored as ints and narrowed back to byte; values written by save() round-trip unchanged.
		volume = (byte) prefs.getInt("k" + idx, volume);
		tone = (byte) prefs.getInt("l" + idx, tone);
		
		// save() always removes "f", so this entry exists only in data not yet re-saved; when
		// present, its time is moved into AppSettings under the key.
		boolean fixTihStamps = !prefs.contains("f" + idx);
		if (!fixTihStamps) {
			lastSeen = prefs.getLong("f" + idx, 0);
			AppSettings.instance.setSmsCutoff(key, lastSeen);		
		}
		
		flagM = prefs.getBoolean("g" + idx, flagM);
		flagN = prefs.getBoolean("h" + idx, flagN);
		// Presence is stored as its enum ordinal, so the stored number must be a valid index into
		// PresenceMode.values(), and reordering the enum changes what old data means.
		int i = prefs.getInt("i" + idx, presence.ordinal());
		presence = PresenceMode.values()[i];
		flagP = prefs.getBoolean("m" + idx, flagP);
		extra = prefs.getString("n" + idx, extra);
		flagR = prefs.getBoolean("q" + idx, flagR);
		flagS = prefs.getBoolean("r" + idx, flagS);
		flagT = prefs.getBoolean("o" + idx, true);
		flagU = prefs.getBoolean("p" + idx, true);
		
		// A present, parseable stanza replaces the voice settings and enables them; otherwise they
		// are left as they were.
		if (prefs.contains("s" + idx)) {
			String stanza = prefs.getString("s" + idx, null);
			try {
				if (stanza != null) {
					XmlElement stz = StanzaParser.parse(stanza);
					if (stz != null) {
						getCredentials().copyFrom(VoiceSettings.parseSettings(stz));
						getCredentials().enabled = true;
					}
				}
			} catch (IOException e) {
				// unreadable stored credentials are skipped
			}
		}
		
		dirty = false;
		// True when the password came from the encrypted entry or an "f" entry was found; once
		// save() has run, the "f" entry is gone and only decryption can make it true.
		return encrypted || !fixTihStamps;	
	}

	public void save(SharedPreferences.Editor editor, final int idx, final Cipher cipher) {
		editor.putString("a" + idx, username);
		boolean encrypted = false;
		// With a cipher, the password is encrypted, encoded with Base642 and stored under "bb",
		// and the plain "b" entry is blanked. If encryption throws, or there is no cipher, the
		// password goes in clear under "b" and "bb" is left as it was.
		if (cipher != null) {
			try {
				editor.putString("bb" + idx, Base642.encode(cipher.doFinal(StringUtils.toBytes(password))));
				editor.putString("b" + idx, "");
				encrypted = true;
			} catch (Exception e) {
			}
		}
		
		if (!encrypted) {
			editor.putString("b" + idx, password);
		}
		
		editor.putString("fi" + idx, email);
		editor.putString("ft" + idx, fingerprint);
		editor.putString("d" + idx, displayName);
		editor.putString("e" + idx, statusMessage);
		// Removing "f" means later loads read the last-seen time only from AppSettings.
		editor.remove("f" + idx);
		editor.putBoolean("g" + idx, flagM);
		editor.putBoolean("h" + idx, flagN);
		editor.putInt("k" + idx, volume);
		editor.putInt("l" + idx, tone);
		editor.putInt("i" + idx, presence.ordinal());
		editor.putBoolean("m" + idx, flagP);
		editor.putString("n" + idx, extra);
		editor.putBoolean("q" + idx, flagR);
		editor.putBoolean("r" + idx, flagS);
		editor.putBoolean("o" + idx, flagT);
		editor.putBoolean("p" + idx, flagU);
		
		// Credentials are written only when enabled and holding a phone. When disabled, any earlier
		// "s" entry is removed.
		if (getCredentials().enabled && getCredentials().hasGvPhone()) {
			XmlElement stz = getCredentials().toStanza();
			editor.putString("s" + idx, stz.toString());
		} else if (!getCredentials().enabled) {
			editor.remove("s" + idx);
		}
	}

	public final boolean isForwardInNetwork() {
		return flagR;
	}
	
	public final void setForwardInNetwork(final boolean value) {
		flagR = value;
	}

	public final boolean isForwardOutNetwork() {
		return flagS;
	}

	public final void setForwardOutNetwork(final boolean value) {
		flagS = value;
	}
	
	public final String getPendingUser() {
		return transientValueV;
	}
	
	public final void setPendingUser(final String value) {
		transientValueV = value;
	}

	public final String getPendingPassword() {
		return transientValueW;
	}

	public final void setPendingPassword(final String value) {
		transientValueW = value;
	}

	public final String getForwardingNumber() {
		return extra;
	}
	
	public final void setForwardNumber(final String value) {
		extra = value;
	}

	public final boolean isNotificationEnabled() {
		return flagT;
	}
	
	public final void setNotificationEnabled(final boolean value) {
		flagT = value;
	}

	public final boolean isNotificationSoundEnabled() {
		return flagU;
	}
	
	public final void setNotificationSoundEnabled(final boolean value) {
		flagU = value;
	}
}
