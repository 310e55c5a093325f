/*
 * Holds the app's user and device settings in one instance that is built eagerly and mirrors the
 * default SharedPreferences in fields. The constructor takes a single snapshot of all stored
 * values and fills the fields through the static read helpers, each with its own default. It also
 * has side effects: it enables or disables manifest components and pushes the country and area
 * codes into NameFormatter. After that, getters answer from memory. Many setters first compare the
 * new value with the current one, then update the field and write through the static helpers,
 * which open an editor and apply the change asynchronously. Sets and maps are stored as a marker
 * key, a count key and one string per element, and each map entry is flattened to a key=value
 * string.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.elderix.intandroid.BuildConfig;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.ElderixReceiver;
import com.elderix.intandroid.ui.launcher.DialInterceptor;
import com.elderix.intandroid.ui.launcher.OutgoingCallInterceptor;
import com.elderix.intandroid.ui.launcher.PriviledgedCallInterceptor;
import com.elderix.intandroid.ui.launcher.SmsInterceptor;
import com.elderix.intandroid.xmpp.block.call.media.NativeAudio;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppSettings {

    static final Logger log = LoggerFactory.getLogger(AppSettings.class.getSimpleName());

    /**
     * Created during class initialization, so the first use of AppSettings runs the constructor,
     * and the application context must already be available at that point. Static fields declared
     * further down that have initializers are assigned only after this constructor has returned.
     */
    public static final AppSettings instance = new AppSettings();

    static {
        // Brand color; the parsed value is not kept.
        Color.parseColor("#E77A26");
    }

	/**
	 * Filled lazily by getAppVersionName and getAppVersionCode. Null means the value has not yet
	 * been read from the package manager.
	 */
	private String appVersionName;
	private String appVersionCode;

	/**
	 * Null until isRooted first runs. After that it holds the answer for the rest of the process.
	 */
	private Boolean rootedCache;

	/**
	 * Null until hasLargeAds first runs.
	 */
	private Boolean largeAdsCache;

	/**
	 * Per-recipient settings keyed by jid and loaded lazily by getRecipientSettings. The inner
	 * maps are the live objects that setRingtoneFor edits before it saves them.
	 */
	private final Map<String, Map<String,String>> recipientSettings = new HashMap<String, Map<String,String>>();

	/**
	 * Consulted first by getLastGvEventDownload, which falls back to stored preferences only when
	 * a jid has no entry here.
	 */
	private final Map<String,Long> lastGvEventTimes = new HashMap<String, Long>();
	
    /** Cached array of blocked numbers. */
	private String[] blockedNumbersCache;

    /**
     * True only after setSignedOut(true) has run in this process. getSignInState uses it to tell a
     * sign-out made now from one persisted by an earlier run.
     */
    private boolean signedOutLocal;

    /**
     * Maps a jid to a cutoff time kept as a decimal string. The constructor always assigns a map,
     * so this field is non-null once construction is done.
     */
    private Map<String,String> smsNotifCutoffs = null;

    private Map<String,String> voicemailCutoffs = null;

    /**
     * Maps a jid to a count. The counts are persisted through writeStringMap, which uses each
     * Integer's toString.
     */
    private Map<String, Integer> voicemailCounts = null;
    private Map<String, DdprSettings> ddprSettings = null;


    /** Listen-in delay. */
	private int listenInDelay = 12;

	/**
	 * -1 means no state has been set. getPinState also returns -1 when this reference is null.
	 */
	private AtomicInteger pinState = new AtomicInteger(-1);

	private AtomicReference<Token> pinHolder = new AtomicReference<Token>();

    /**
     * Stores a Token built by ActivityThemer.md5Hex from the static appId joined with the current
     * time in milliseconds, so each call yields a new token. Because it reads appId, the
     * constructor calls this only after the id has been loaded or created.
     */
    public final void refreshPinHolder() {
        if(pinHolder != null)
            pinHolder.set(new Token(ActivityThemer.md5Hex(appId + System.currentTimeMillis())));
    }

    private Map<String, String> amazonLoginState = new HashMap<String, String>();
    private Map<String, Long> callHistoryTimes = new HashMap<String, Long>();

    private Map<String, String> clientInfo = new HashMap<String, String>();

	////////////////////////////////////////////////

    public long lastHashChangeTime = 0;

    /**
     * Loaded from "uncd.wrng.tm". A value of 0 means it was never set, and isUncdExpired treats
     * that as expired.
     */
    private long uncdWarningTime = 0;

    public boolean syncAdapterGood = true;

    /**
     * Updates the field and persists it under "sync.adapter.good" on every call, even when the
     * value is unchanged.
     */
    public final void setSyncAdapterGood(boolean good) {
		this.syncAdapterGood = good;
		writeBoolean("sync.adapter.good", this.syncAdapterGood);
	}

	/////////////

	private boolean dirty = false;

	/**
	 * -1 means not yet computed. Once computed, 0 means no hosts file of at least 256 bytes was
	 * found.
	 */
	private int hostsFileSizeCache = -1;

    /**
     * Both flags are decided once in the constructor and never change afterwards.
     */
    private final boolean appIdNew;
    private final boolean appVersionChanged;

    /** Timestamp of the first time the app has been run. */
    private long firstRunTimestamp;

    public final boolean isNewPrivateChat() {
        return newPrivateChat;
    }

    /**
     * The jid is appended to this prefix, and the result is used as the string-set key for that
     * recipient's saved settings.
     */
    public static final String PREFIX_SAVED_RECIPIENTS = "pr.sr.sttngs.jid-";

	private static final String KEY_FB_MY_ID = "myFbId";

	// Other keys
	private static final String KEY_SELECTED_TAB_INDEX = "selectedTabIndexNew";
	/**
	 * Prefix of the marker key whose presence tells readStringSet that a set was stored. The count
	 * key and element keys come from countKey and indexedKey and do not carry this prefix.
	 */
	private static final String KEY_STRING_SETS = "_>string-set-";
	/**
	 * Stored inverted: true on disk means sorting by last name is off. An absent key therefore
	 * gives sortByLastName true.
	 */
	private static final String KEY_SORT_BY_LAST_NAME = "srt.b.lstnm";
	private static final String KEY_SORT_BY_SYSTEM = "srt.b.systm";
	private static final String KEY_ETP = "fb.ntl.pprvls.dn";

	private static final String KEY_ETP_DEPRECATED = "fb.skd.t.sht.n.ll";

	/**
	 * Audio compression settings.
	 */
	private static final String KEY_COMPRESSION_3G = "compression.3g";
	private static final String KEY_COMPRESSION_WIFI = "compression.wifi";
	private static final String KEY_COMPRESS_PHOTOS = "compression.ph";

	// Wi-Fi only settings
	private static final String KEY_WIFI_ONLY = "wf.o";

	// Call statistics
	private static final String KEY_CALL_DURATION = "ttl.cll.tm";
	private static final String KEY_SENT_MESSAGES = "ttl.msgs.snt";
	private static final String KEY_RECEIVED_MESSAGES = "ttl.msgs.rcvd";

	private static final String KEY_IS_CALL_FORK = "call.fork";
	private static final String KEY_IS_SOLO_CALL = "call.solo2";

    /** Whether the user has signed out. */
    private static final String KEY_SHUTDOWN = "signed.out";
    public static final String KEY_HIDDEN = "is.cnt";

    public static final String KEY_JID_PREFIX = "dd.slct.mlt.nvt";

	public static final String KEY_NATIVE_CLL_LG_PPLT = "ntv.cll.lg.pplt";

	private static final String KEY_APP_IS_RATED = "app.ratings.selected";

    private static final String KEY_APP_VERSION = "app.version";

	// Account settings
	private static final String KEY_APP_ID = "app.id";

	private static final String KEY_COUNTRY = "country";
	private static final String KEY_COUNTRY_CODE = "country.code";
	private static final String KEY_AREA_CODE = "area.code";
	public static final String KEY_DEFAULT_WORLD = "dflt.gv.wrld";
	private static final String KEY_CARD_WARN_GV = "stripe.cc.saved";

	private static final String KEY_PERMISSION_GRANTED = "permission.granted";

    /**
     * These intent action strings double as preference keys for the three intercept toggles, so
     * changing them leaves earlier stored choices unread.
     */
    public static final String KEY_CALL_INTERCEPT_ENABLED = "android.intent.action.CALL";
    public static final String KEY_DIAL_INTERCEPT_ENABLED = "android.intent.action.DIAL";
    public static final String KEY_SMS_INTERCEPT_ENABLED = "android.intent.action.SENDTO";

    private static final String KEY_SMS_SIGNATURE = "sms.sgntr";
    private static final String KEY_SMS_ATTACHMENTS = "sms.attachments";

    private static final String KEY_SMS_DOWNLOAD_WIFI = "sms.dwnld.wifi";

    private static final String KEY_AEC_DELAY = "aec.delay";
    private static final String KEY_HARDWARE_AEC = "aec.hard";
    private static final String KEY_SOFT_AEC = "aec.soft";
    private static final String KEY_NATIVE_AUDIO = "native.audio";

    private static final String KEY_JITTER_MODE = "jitter.mode";
    private static final String KEY_JITTER_MODE_MOBILE = "jitter.mode.3g";

    private static final String KEY_MIC_GAIN = "gain.mic";
    private static final String KEY_SPEAKER_GAIN = "gain.speaker";

    private static final int DEFAULT_AEC_DELAY = -1;
    
    private static final String KEY_MCFN_WARNING_SHOWN = "shwn.mcfn.wrngng";
    private static final String KEY_KEEP_ALIVE_SECONDS = "keep.alive";
    private static final String KEY_WIFI_BEST = "wifi.best";

    private static final String KEY_LOL_ENABLED = "m.lol.wuT";
	
    private static final String KEY_APP_PROXIMITY_ENABLED = "on.call.pxmty";

    private static final String KEY_APP_ACCEPT_CALL_ACCESSIBLE_BUTTON = "acpt.call.accessible2";
    
    private static final String KEY_APP_BACKGROUND_RENEWAL = "bgg.rnw";

    /** Silence on call setting. */
    private static final String KEY_APP_SILENCE_ON_CALL = "on.call.silence";

    /** Call stream; a negative value means the remote default.
     * @see android.media.AudioManager#STREAM_VOICE_CALL
     * @see android.media.AudioManager#STREAM_SYSTEM
     * @see android.media.AudioManager#STREAM_RING
     * @see android.media.AudioManager#STREAM_MUSIC
     */
    private static final String KEY_CALL_STREAM = "call.stream";

    private static final String KEY_SMS_INTENT_DISABLED = "begged.disable.sms.intent";

    public static final String KEY_FORCE_NEW_TPCHT = "frc.n.tpcht";

    private static final String KEY_LV_CALL_RVRSD = "lv.cll.rvrsd";

    private static final String KEY_APP_FOREGROUND_SERVICE = "fg.svc";
    
	private static final String KEY_DD_CHECK_ENABLED = "dd.chck.ncmng";
	private static final String KEY_DD_PROMPT_LOGIN = "dd.prmpt.ntl.lgn";

    private static final String KEY_START_CALL_WITH = "start.cll.with";

    private static final String KEY_LISTEN_IN_DELAY = "lsten.in.delay";

	private static final String KEY_CQ_SHOW = "call.quality.show";

	private static final String KEY_PHONE_KEYBOARD_RINGTONE = "phs.kbd.rnttn";

	private static final String KEY_SCREEN_SETTINGS = "scrt.sttings.map";
	private static final String KEY_CONTACTS_CHANGE_NOTIFY = "contacts.change.notify";

	/** Timestamp of when number was selected. */
	private static final String KEY_NUMBER_SELECTION_TIME = "number.selection.time";

	private static final String DEFAULT_FB_USER_CALL_FROM_TEMPLATE = "";
    private static final String DEFAULT_FB_USER_CALL_INVITE_FROM_TEMPLATE = "";
    public static final String KEY_FB_USER_CALL_FROM_TEMPLATE = "fb.user.call.tmplt";
    public static final String KEY_FB_USER_CALL_INVITE_FROM_TEMPLATE = "fb.user.call.inv.tmplt";
	public static final String KEY_FACEBOOK_SHOULD_NOT_TEXT_CONFIRM = "fb.nv.txt.cnfrm";

    private static final String KEY_CONVERTED_ACCOUNT_OLD_EMAILS = "converted.account.old.emails";
    
	private static final String KEY_SRV = "srv";

	private static final String KEY_ACCOUNT_NEW_TKTN_SETTING = "account.new.tktn.setting";
	private static final String KEY_ACCOUNT_MOVED_SIP = "account.moved.sip";
    private static final String KEY_REG_FORM_INTVL = "reg.form.intvl";
	private static final String KEY_REG_NUMBER_GRAB = "reg.number.grab";
    private static final String KEY_REG_TYPING_COUNT = "reg.typing.count";
	private static final String KEY_ACC_PIN_LOCK = "acc.pin.lock";
	private static final String KEY_ACC_PIN_DURATION = "acc.pin.duration";

	// / / / / / / / / / / / / / / / / / / / / / / /

	public long mNumberSelectionTime = 0;
	private long mRegFormInterval = 0;
	private long mRegNumberGrab = 0;
	private int mRegTypingCount = 0;
	private int mPinLock = 0;
	private int mPinDuration = 0;
	public boolean accountMovedSip;

	/** Old e-mails of converted accounts. */
	public Set<String> mConvertedAccountEmails;

	/**
	 * Whether the app rating was selected.
	 */
	public boolean appRated;

	private boolean newTktnSetting;

	private boolean newPrivateChat;

	private static final String KEY_NEW_PRIVATE_CHAT = "neu.pr.tpcht";

	/**
	 * Four wallpaper categories, each with its default value. The constructor replaces each value
	 * with the one stored under "wp." plus the category name. updateWallpaper, getWallpaperName
	 * and findWallpaper all match callers by that name.
	 */
	private final NamedValue[] wallpapers = new NamedValue[]{
			new NamedValue("Recent Calls", "No Wallpaper"),
			new NamedValue("Recent Messages", "No Wallpaper"),
			new NamedValue("Contacts", "No Wallpaper"),
			new NamedValue("Favorites", "No Wallpaper")
	};

    public final InfoChangedEvent changeNotifier = new InfoChangedEvent();

	/**
	 * Every value is read from one getAll snapshot. Writes made during construction, such as the
	 * one inside getAppVersionName, do not change what later reads in this constructor see.
	 */
	@SuppressWarnings("unchecked")
	private AppSettings() {
		final Context context = ElderixApplication.getAppContext();
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // All reads below come from this snapshot, not from live preferences.
        final Map<String,?> all = sp.getAll();

		// ID of this app instance, does not change between starts.
		appId = readStringWithDefault(KEY_APP_ID, all, "");
		// Handles a first launch or cleared data: a random UUID becomes the permanent id, and
		// appIdNew records that it was generated just now.
		if (StringUtils.isEmpty(appId)) {
			appId = UUID.randomUUID().toString();
            writeString(KEY_APP_ID, appId);
			appIdNew = true;
		} else {
			appIdNew = false;
		}

        // getAppVersionName runs before the stored version is looked up and writes the current
        // version back. The snapshot predates that write, so the comparison still sees the version
        // from the previous launch. appVersionChanged is true only when compareVersions reports
        // the current version as greater.
        if (StringUtils.compareVersions(getAppVersionName(), readStringWithDefault(KEY_APP_VERSION, all, "")) > 0) {
            appVersionChanged = true;
        } else {
            appVersionChanged = false;
        }

        pinState = new AtomicInteger(-1);
        pinHolder = new AtomicReference<Token>();
        // Must come after appId is assigned above, because the token is derived from appId.
        refreshPinHolder();

        signedOut = readBoolean(KEY_SHUTDOWN, all, false);
        // Brings the receiver component's enabled state into line with the stored sign-in state on
        // every start.
        setComponentEnabled(ElderixReceiver.class, !signedOut);

        final int typeMask = AccountManager2.loadTypeMask();

        // The default when nothing is stored is true if bit 0 of the type mask is set or the mask
        // is zero. For example, mask 0 gives true, masks 1 and 3 give true, and mask 2 gives
        // false.
        newTktnSetting = readBoolean(KEY_ACCOUNT_NEW_TKTN_SETTING, all, (typeMask & 1) != 0 || typeMask == 0);
        accountMovedSip = readBoolean(KEY_ACCOUNT_MOVED_SIP, all, false);

        // A value of 0 means no timestamp is stored yet, so it is replaced by the current time and
        // saved once.
        firstRunTimestamp = readLong("frst.rn.tmstmp", all);
		if (firstRunTimestamp == 0) {
			firstRunTimestamp = System.currentTimeMillis();
            writeLong("frst.rn.tmstmp", firstRunTimestamp);
		}

		// A freshly generated id means a new install, so newPrivateChat is forced on and saved.
		// Otherwise the stored flag is used, with false as the default.
		if(appIdNew) {
			newPrivateChat = true;
			writeBoolean(KEY_NEW_PRIVATE_CHAT, newPrivateChat);
		} else {
			newPrivateChat = readBoolean(KEY_NEW_PRIVATE_CHAT, all, false);
		}

		uncdWarningTime = readLong("uncd.wrng.tm", all);

		// An account moved to SIP always has newTktnSetting true in memory, whatever is stored.
		// markAccountMovedSip is what persists this.
		if (accountMovedSip) {
			newTktnSetting = true;
		}

		// Facebook settings
		myFbId = readStringWithDefault(KEY_FB_MY_ID, all, "");

		// Get other settings
		selectedTabIndex = readInt(KEY_SELECTED_TAB_INDEX, all, 3);
		onlineOnly = readBoolean("onlineOnly", all, false);
		tktnOnly = readBoolean(KEY_TKTN_ONLY, all, false);
		// Negated because the key stores the inverse of the setting; setSortByLastName writes it
		// the same way.
		sortByLastName = ! readBoolean(KEY_SORT_BY_LAST_NAME, all, false);
		sortBySystem = readBoolean(KEY_SORT_BY_SYSTEM, all, true);
        readBoolean(KEY_ETP_DEPRECATED, all, false);
        fbNotifPrivacy = readBoolean(KEY_ETP, all, false);
        readBoolean(KEY_FACEBOOK_SHOULD_NOT_TEXT_CONFIRM, all, false);
        // The default is null, so a hash that was never set reads as null rather than as an empty
        // string.
        addressHash = readStringWithDefault("ddrss.hsh", all, (String) null);

        amazonLoginState = readStringMap("amz.lgn.stte", all, amazonLoginState);
        callHistoryTimes = readLongMap("sp.cll.hstr.ctff", all, callHistoryTimes);

        clientInfo = readStringMap("clnt.info.stte", all, clientInfo);
		// Audio compression settings
		compression3g = readEnum(KEY_COMPRESSION_3G, all, AudioQuality.Standard);
		compressionWifi = readEnum(KEY_COMPRESSION_WIFI, all, AudioQuality.HighQuality);
		compressPhotos = readBoolean(KEY_COMPRESS_PHOTOS, all, true);
		callDuration = readFloat(KEY_CALL_DURATION, all);
		receivedMessages = readInt(KEY_RECEIVED_MESSAGES, all, 0);
		sentMessages = readInt(KEY_SENT_MESSAGES, all, 0);
		readBoolean(KEY_JID_PREFIX, all, false);
        nativeCallLog = readBoolean(KEY_NATIVE_CLL_LG_PPLT, all, false);

		lolEnabled = readBoolean(KEY_LOL_ENABLED, all, true);

		displayGroup = readStringWithDefault("dsply.grp.", all, (String)null);

		// Fresh maps as defaults keep these fields non-null, so later get and put calls need no
		// null check.
		smsNotifCutoffs = readStringMap("ntl.sms.cff", all, new HashMap<String, String>());
		voicemailCutoffs = readStringMap("ntl.vs.ctff2", all, new HashMap<String, String>());
		voicemailCounts = readIntMap("vm.nrd.cnts.-", all, new HashMap<String, Integer>());

		loadSmsDdprSettings(all);

        phoneKeyboardRingtone = readInt(KEY_PHONE_KEYBOARD_RINGTONE, all, 0);

        // Copied into a TreeSet so the blocked entries stay sorted, which fixes the order of the
        // array that getBlockedNumbers builds.
        final Set<String> numbers = readStringSet("ssd.blcklst2", all, new TreeSet<String>());
        blockedNumbers = new TreeSet<String>(numbers);

		// With no stored value, the signature is empty unless bit 1 of the type mask is set, in
		// which case the server-configured signature is used. A stored value, even an empty one,
		// overrides both.
		smsSignature = readString(KEY_SMS_SIGNATURE, (AccountManager2.loadTypeMask() & 2) == 0
				? "" : ServerConfig.INSTANCE.getSmsSignature(), all);
		smsAttachments = readBoolean(KEY_SMS_ATTACHMENTS, all, false);
		smsDownloadWifi = readBoolean(KEY_SMS_DOWNLOAD_WIFI, all, false);

		defaultWorld = readStringWithDefault(KEY_DEFAULT_WORLD, all, "");
		readBoolean(KEY_LV_CALL_RVRSD, all, false);

		// These tier adjustments change only the in-memory values, not stored ones, so they are
		// applied again on every start. The first case turns photo compression off and caps both
		// audio qualities at Standard. NORMAL turns off photo compression only.
		final PerformanceLevel tier = CpuInfo.INSTANCE.tier;
		switch (tier) {
            case SHIT:
                compressPhotos = false;
                if (compression3g == AudioQuality.HighQuality)
                    compression3g = AudioQuality.Standard;
                if (compressionWifi == AudioQuality.HighQuality)
                    compressionWifi = AudioQuality.Standard;
                break;
            case NORMAL:
                compressPhotos = false;
                break;
        }

		// Read software acoustic echo cancellation
		softwareAec = readBoolean(KEY_SOFT_AEC, all,
				tier.value >= PerformanceLevel.ARMV7.value);

		// Read predefined value for echo cancellation (AEC) delay
		aecDelay = readInt(KEY_AEC_DELAY, all, DEFAULT_AEC_DELAY);

		// Read Hardware echo cancellation settings
		hardwareAec = readBoolean(KEY_HARDWARE_AEC, all, isHardwareAecSupported());

		nativeAudio = readBoolean(KEY_NATIVE_AUDIO, all, true);

		jitterMode = readEnum(KEY_JITTER_MODE, all, JitterBufferMode.NORMAL);
		jitterModeMobile = readEnum(KEY_JITTER_MODE_MOBILE, all, JitterBufferMode.NORMAL);

		micGain = readFloat(KEY_MIC_GAIN, all);
		speakerGain = readFloat(KEY_SPEAKER_GAIN, all);

		mcfnWarningShown = readBoolean(KEY_MCFN_WARNING_SHOWN, all, false);

		wifiBest = readBoolean(KEY_WIFI_BEST, all, true);

        silenceOnCall = readBoolean(KEY_APP_SILENCE_ON_CALL, all, false);

		forceNewTpcht = readBoolean(KEY_FORCE_NEW_TPCHT, all, false);

		// The default of -1 means no explicit choice, and getCallPrivacyMode then picks a mode
		// from the screen layout.
		callPrivacyMode = readInt(KEY_APP_PROXIMITY_ENABLED, all, -1);

		readStringWithDefault(KEY_FB_USER_CALL_FROM_TEMPLATE, all, DEFAULT_FB_USER_CALL_FROM_TEMPLATE);
		readStringWithDefault(KEY_FB_USER_CALL_INVITE_FROM_TEMPLATE, all, DEFAULT_FB_USER_CALL_INVITE_FROM_TEMPLATE);

		country = readStringWithDefault(KEY_COUNTRY, all, "");
		countryCode = readStringWithDefault(KEY_COUNTRY_CODE, all, "");
		// Pushes the loaded codes into NameFormatter so number formatting follows the settings
		// from the start. setCountry and setAreaCode keep it in step afterwards.
		NameFormatter.setCountryCode(countryCode);

		areaCode = readStringWithDefault(KEY_AREA_CODE, all, "");
		NameFormatter.setAreaCode(areaCode);

		readBoolean(KEY_PERMISSION_GRANTED, all, false);

		screenSettings = readStringMap(KEY_SCREEN_SETTINGS, all, new HashMap<String, String>());

		// An empty stored string also falls back to the type's built-in URI. Since that URI's
		// toString is taken for the default, each of these three fields ends up non-null.
		String str = readStringWithDefault("rngtn.uri", all, RingtoneType.CallRingtone.uri.toString());
		if (StringUtils.isEmpty(str)) {
			ringtoneCall = RingtoneType.CallRingtone.uri;
		} else {
			ringtoneCall = Uri.parse(str);
		}

		str = readStringWithDefault("txt.tone.in", all, RingtoneType.NotificationIn.uri.toString());
		if (StringUtils.isEmpty(str)) {
			ringtoneMessageIn = RingtoneType.NotificationIn.uri;
		} else {
			ringtoneMessageIn = Uri.parse(str);
		}

		str = readStringWithDefault("txt.tone.out", all, RingtoneType.NotificationOut.uri.toString());
		if (StringUtils.isEmpty(str)) {
			ringtoneMessageOut = RingtoneType.NotificationOut.uri;
		} else {
			ringtoneMessageOut = Uri.parse(str);
		}

		backgroundRenewal = readInt(KEY_APP_BACKGROUND_RENEWAL, all, 0);
		keepAliveSeconds = readInt(KEY_KEEP_ALIVE_SECONDS, all, 300);

		callStream = readInt(KEY_CALL_STREAM, all, -1);

        callFork = readBoolean(KEY_IS_CALL_FORK, all, true);
		soloCall = readBoolean(KEY_IS_SOLO_CALL, all, false);
		wifiOnly = readBoolean(KEY_WIFI_ONLY, all, false);

		readInt(KEY_HIDDEN, all, 0);

		// Out-of-range values are replaced in memory with 300. For example, 30 or 900 become 300,
		// while 60 and 600 are kept. The range is applied here at load, not in
		// setKeepAliveSeconds.
		if (keepAliveSeconds < 60 || keepAliveSeconds > 600)
			keepAliveSeconds = 300;

		smsIntentDisabled = readBoolean(KEY_SMS_INTENT_DISABLED, all, false);

		foregroundService = readBoolean(KEY_APP_FOREGROUND_SERVICE, all, true);

		// The default follows screen size: the accessible accept-call button is on by default only
		// on large layouts.
		acceptCallAccessible = readBoolean(KEY_APP_ACCEPT_CALL_ACCESSIBLE_BUTTON, all, isLargeLayout());

		ddCheckEnabled = readBoolean(KEY_DD_CHECK_ENABLED, all, false);
		ddPromptLogin= readBoolean(KEY_DD_PROMPT_LOGIN, all, false);
		startCallWith = readInt(KEY_START_CALL_WITH, all, 2);
		listenInDelay = readInt(KEY_LISTEN_IN_DELAY, all, 12);
		callQualityShow = readBoolean(KEY_CQ_SHOW, all, false);

		// Each wallpaper keeps its built-in value unless something is stored under "wp." plus its
		// name.
		for (NamedValue nv: wallpapers) {
			nv.setValue(readString("wp." + nv.name, nv.value, all));
		}

		// Speex support is advertised only when AudioCodec enables it and the CPU tier is NORMAL
		// or higher. Opus is then made the current codec either way.
		CodecNegotiator.setSupportFlags(AudioCodec.speexEnabled
				&& CpuInfo.INSTANCE.tier.value >= PerformanceLevel.NORMAL.value);
		AudioCodec2.setCurrent(AudioCodec2.Opus);

		// Each interceptor component is enabled or disabled to match its stored flag, which
		// defaults to on. setComponentEnabled changes the package state only when it differs.
		callInterceptEnabled = readBoolean(KEY_CALL_INTERCEPT_ENABLED, all, true);
		setComponentEnabled(OutgoingCallInterceptor.class, callInterceptEnabled);
        setComponentEnabled(PriviledgedCallInterceptor.class, callInterceptEnabled);
		dialInterceptEnabled = readBoolean(KEY_DIAL_INTERCEPT_ENABLED, all, true);
        setComponentEnabled(DialInterceptor.class, dialInterceptEnabled);
		smsInterceptEnabled = readBoolean(KEY_SMS_INTERCEPT_ENABLED, all, true);
        setComponentEnabled(SmsInterceptor.class, smsInterceptEnabled);

		contactsChangeNotify = readBoolean(KEY_CONTACTS_CHANGE_NOTIFY, all, false);
		mNumberSelectionTime = readLong(KEY_NUMBER_SELECTION_TIME, all);

        // The TreeSet copy keeps the emails sorted, whatever order the HashSet from readStringSet
        // has.
        final Set<String> emails = readStringSet(KEY_CONVERTED_ACCOUNT_OLD_EMAILS, all, new TreeSet<String>());
		mConvertedAccountEmails = new TreeSet<String>(emails);

		appRated = readBoolean(KEY_APP_IS_RATED, all, false);

		readBoolean(KEY_CARD_WARN_GV, all, false);

        syncAdapterGood = readBoolean("sync.adapter.good", all, true);
        mRegTypingCount = readInt(KEY_REG_TYPING_COUNT, all, 0);
		mRegFormInterval = readLong(KEY_REG_FORM_INTVL, all);
		mRegNumberGrab = readLong(KEY_REG_NUMBER_GRAB, all);

		mPinLock = readInt(KEY_ACC_PIN_LOCK, all, 0);
		mPinDuration = readInt(KEY_ACC_PIN_DURATION, all, 0);

		readBoolean("grp.query", all, false);

	}

	public final boolean isNewTktnAccount() {
		return newTktnSetting;
	}

	private String defaultWorld;

	/**
	 * An empty string, which is the stored default, reads as null, just as null does.
	 */
	public final String getDefaultWorld() {
		return (defaultWorld == null || defaultWorld.length() == 0)
				? null : defaultWorld;
	}

	public final void setDefaultWorld(final String world) {
		defaultWorld = world;
        writeString(KEY_DEFAULT_WORLD, world);
	}

	/**
	 * This field has no initializer, so the value the constructor assigns during class
	 * initialization is kept. Giving it an initializer would overwrite the id once the instance
	 * has been built.
	 */
	private static String appId;

	public static String getAppId() {
		return appId;
	}

	/**
	 * Cached after the first successful lookup. On NameNotFoundException it returns "0" without
	 * caching, so a later call tries again.
	 */
	public final String getAppVersionCode() {
		if (appVersionCode != null)
			return appVersionCode;
		Context context = ElderixApplication.getAppContext();
		PackageManager manager = context.getPackageManager();
		try {
            appVersionCode = "" + manager.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
            log.warn("Cannot get app version", e);
			return "0";
		}
		return appVersionCode;
	}

	/**
	 * Returns application version name.
	 * @return application version name.
	 */
	public final String getAppVersionName() {
		if (appVersionName != null) {
            return appVersionName;
        }
		Context context = ElderixApplication.getAppContext();
		PackageManager manager = context.getPackageManager();
		try {
            // Debug builds drop everything from the first hyphen, so "2.3.1-dev" becomes "2.3.1",
            // and that cleaned value is what gets compared and stored.
            if (BuildConfig.DEBUG) {
                appVersionName = manager.getPackageInfo(context.getPackageName(), 0).versionName.split("-")[0];
            } else {
                appVersionName = manager.getPackageInfo(context.getPackageName(), 0).versionName;
            }
		} catch (PackageManager.NameNotFoundException e) {
            log.warn("Cannot get app version", e);
			// Returns "0" without caching or storing, so the stored version is left as it was.
			return "0";
		}
        // Each successful lookup persists the name, and the constructor compares against it on the
        // next launch.
        writeString(KEY_APP_VERSION, appVersionName);
		return appVersionName;
	}

	/**
	 * Synchronized so concurrent first calls cannot both scan the paths and race on the cache.
	 */
	private synchronized boolean isRooted() {
		if (rootedCache != null)
			return rootedCache;
		// The device counts as rooted if any listed su path exists. The first path found ends the
		// scan.
		for (String p: rootPaths) {
			if (new File(p).exists()) {
				rootedCache = true;
				return true;
			}
		}
		rootedCache = false;
		return false;
	}

	/**
	 * These arrays are assigned only after the instance has been built, so the constructor must
	 * not call isRooted or getHostsFileSize.
	 */
	private static final String[] rootPaths = { "/system/bin/su", "/bin/su" };
	private static final String[] hostsPaths = { "/system/etc/hosts", "/etc/hosts" };

	/**
	 * @return Largest hosts file size.
	 */
	public final synchronized int getHostsFileSize() {
		if (hostsFileSizeCache >= 0)
			return hostsFileSizeCache;
		// Set to 0 before the scan, so the result is cached even when no file qualifies.
		hostsFileSizeCache = 0;
		for (String i: hostsPaths) {
			File file = new File(i);
			if (file.exists()) {
				// Files under 256 bytes are ignored, and the largest remaining size wins. For
				// example, sizes 1024 and 100 give 1024, while sizes 100 and 50 give 0.
				int len = (int)file.length();
				if (len >= 256)
					hostsFileSizeCache = Math.max(hostsFileSizeCache, len);
			}
		}
		return hostsFileSizeCache;
	}

	public final String getDeviceInfo() {
		// Gives manufacturer, model and product, then the os.arch property. " rooted" is added
		// only when isRooted is true, and " hosts file <size>" only when a qualifying hosts file
		// was found.
		int h = getHostsFileSize();
        return Build.MANUFACTURER + ' ' + Build.MODEL + ' ' + Build.PRODUCT +  " - " + System.getProperty("os.arch") +
                (isRooted() ? " rooted" : "") + (h == 0 ? "" : " hosts file " + h);
	}

    public static String getDeviceName() {
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.PRODUCT;
    }

    public static String getOsInfo() {
        // The result has the shape "Android <release>(<sdk>), <os.name> <os.version>".
        return "Android " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")" + ", " + System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

	//////////////////////////// read from settings //////////////////

	private static int readInt(String key, Map<String,?> map, int defValue) {
		// The stored value must be an Integer, or the cast throws. An absent key gives the
		// default.
		Object v = map.get(key);
		return v != null ? (Integer)v : defValue;
	}

	private static boolean readBoolean(String key, Map<String,?> map, boolean defValue) {
		Object v = map.get(key);
		return v != null ? (Boolean)v : defValue;
	}

	private static long readLong(String key, Map<String,?> map) {
		Object v = map.get(key);
		// An absent key gives 0. Callers that need another default must check for 0 themselves, as
		// the first-run timestamp code does.
		return v == null ? 0 : (Long)v;
	}

	private static float readFloat(String key, Map<String,?> map) {
		Object v = map.get(key);
		return v == null ? 0 : (Float)v;
	}

	/**
	 * Behaves like readStringWithDefault; only the order of the arguments differs.
	 */
	private static String readString(String key, String defValue, Map<String,?> map) {
		Object v = map.get(key);
		return v != null ? (String) v : defValue;
	}

	private static String readStringWithDefault(String key, Map<String,?> map, String defValue) {
		Object v = map.get(key);
		return v != null ? (String) v : defValue;
	}

	private static Set<String> readStringSet(final String key, final Map<String,?> map, final Set<String> defValue) {
		// Presence is decided only by the marker key. Count and element keys left over from an
		// earlier write are ignored once the marker is gone.
		final Object v = map.get(KEY_STRING_SETS + key);
		if (v == null)
			return defValue;
		// A HashSet: duplicate elements collapse, the stored order is lost, and an element key
		// that is missing reads as an empty string.
		final Set<String> r = new HashSet<String>();
		final int c = readInt(countKey(key), map, 0);
		for (int i = 0; i < c; ++i)
			r.add(readStringWithDefault(indexedKey(key, i), map, ""));
		return r;
	}

	private static Map<String,String> readStringMap(final String key, final Map<String,?> map, Map<String,String> defValue) {
		// A null default lets an absent set be told apart, so the caller's own default is returned
		// unchanged.
		final Set<String> set = readStringSet(key, map, null);
		if (set == null)
			return defValue;
		final Map<String,String> r = new HashMap<String, String>();
		for (final String i: set) {
			// Entries are split on '=' and any parts after the second are joined back, so "a=b=c"
			// gives key "a" and value "b=c". String.split drops trailing empty parts, so "a="
			// becomes one part and is skipped.
			String[] kv = i.split("=");
			if (kv.length >= 2) {
				if (kv.length > 2) {
					final StringBuilder builder = new StringBuilder(128);
					for (int k = 2; k < kv.length; k++)
						builder.append("=" + kv[k]);
					kv[1] += builder.toString();
				}
				r.put(kv[0], kv[1]);
			}
		}
		return r;
	}

    private static Map<String,Integer> readIntMap(final String key, final Map<String,?> map, Map<String,Integer> defValue) {
        final Set<String> set = readStringSet(key, map, null);
        if (set == null)
            return defValue;
        final Map<String,Integer> r = new HashMap<String, Integer>();
        for (final String i: set) {
            String[] kv = i.split("=");
            if (kv.length >= 2) {
                if (kv.length > 2) {
                    final StringBuilder builder = new StringBuilder(128);
                    for (int k = 2; k < kv.length; k++)
                        builder.append("=" + kv[k]);
                    kv[1] += builder.toString();
                }
                // Values go through Integer.valueOf, which throws NumberFormatException on a
                // non-numeric value.
                r.put(kv[0], Integer.valueOf(kv[1]));
            }
        }
        return r;
    }

    private static Map<String,Long> readLongMap(String key, Map<String, ?> map, Map<String,Long> defValue) {
        final Set<String> set = readStringSet(key, map, null);
        if (set == null)
            return defValue;
        final Map<String,Long> r = new HashMap<String, Long>();
        for (final String i: set) {
            String[] kv = i.split("=");
            if (kv.length >= 2) {
                if (kv.length > 2) {
                    final StringBuilder builder = new StringBuilder(128);
                    for (int k = 2; k < kv.length; k++)
                        builder.append("=" + kv[k]);
                    kv[1] += builder.toString();
                }
                // Values go through Long.valueOf, which throws NumberFormatException on a
                // non-numeric value.
                r.put(kv[0], Long.valueOf(kv[1]));
            }
        }
        return r;
    }

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <E extends Enum<E>> E readEnum(String key, Map<String, ?> map, E defValue) {
		// Enums are stored by ordinal, so reordering an enum's constants changes what stored
		// values mean. With three constants, a stored 1 gives the second constant and a stored 5
		// gives the default. A negative ordinal fails the array access inside the try, is logged,
		// and also ends at the default.
		final int ordinal = readInt(key, map, defValue.ordinal());
		final Class clazz = defValue.getClass();
		try {
			java.lang.reflect.Method valuesMethod = clazz.getMethod("values");
			E[] values = (E[]) valuesMethod.invoke(null);
			if(ordinal < values.length) {
				return values[ordinal];
			}
		} catch (Exception e) {
            log.warn("En exception occurred during retrieving enum prefernce " + key, e);
		}
		return defValue;
	}

	//////////////////////////////////// write to settings //////////////////////

    public static SharedPreferences getPreferences() {
        final Context context = ElderixApplication.getAppContext();
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp;
    }

    @SuppressLint("NewApi")
	private static void writeInt(final String key, final int value) {
		final Context context = ElderixApplication.getAppContext();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = sp.edit();
        e.putInt(key, value);
        // apply updates the in-memory SharedPreferences at once and writes to disk in the
        // background. The other writers below do the same, except setSignedOut.
        e.apply();
	}

	private static String countKey(final String key) {
		// For the key "ssd.blcklst2" this gives "ssd.blcklst2~~>count<~~".
		return key + "~~>count<~~";
	}

	private static String indexedKey(final String key, final int index) {
		// For index 0 of "ssd.blcklst2" this gives "ssd.blcklst2~~>0<~~".
		return key + "~~>" + index + "<~~";
	}

    private static void writeStringSet(final String key, final Set<String> value) {
        final Context context = ElderixApplication.getAppContext();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor e = sp.edit();
        // Only the marker is removed. The old count and element keys stay on disk but are never
        // read, because readStringSet checks the marker first.
        if (value == null || value.size() == 0) {
            e.remove(KEY_STRING_SETS + key);       // Clear the key if setting null/empty set.
            e.apply();
            return;
        }
        // The marker's value is the key itself; readers only look at whether it is present.
        // Writing a smaller set leaves stale element keys past the new count, and those are also
        // never read.
        e.putString(KEY_STRING_SETS + key, key);
        e.putInt(countKey(key), value.size());
        int i = 0;
        for (String v: value) {
            e.putString(indexedKey(key, i), v);
            ++i;
        }
        e.apply();
	}

	private static void writeString(final String key, final String value) {
		final Context context = ElderixApplication.getAppContext();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = sp.edit();
        e.putString(key, value);
        e.apply();
	}

	private static void writeStringMap(final String key, final Map<String,?> value) {
		// Entries with null values are dropped, and the others become "key=value" using toString.
		// A map that ends up empty clears the stored set instead.
		final Set<String> set = new HashSet<String>();
		for (Map.Entry<String,?> item: value.entrySet())
			if (item.getValue() != null) {
				set.add(item.getKey() + "=" + item.getValue().toString());
			}
		writeStringSet(key, set);
	}

	private static void writeBoolean(final String key, final boolean value) {
		final Context context = ElderixApplication.getAppContext();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = sp.edit();
        e.putBoolean(key, value);
        e.apply();
	}

	private static void writeLong(final String key, final long value) {
		final Context context = ElderixApplication.getAppContext();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = sp.edit();
        e.putLong(key, value);
        e.apply();
	}

	private static void writeFloat(final String key, final float value) {
		final Context context = ElderixApplication.getAppContext();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = sp.edit();
        e.putFloat(key, value);
        e.apply();
	}

	private static <E extends Enum<E>> void writeEnum(final String key, final E value) {
		final Context context = ElderixApplication.getAppContext();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = sp.edit();
        // Stores the ordinal, the form readEnum expects.
        e.putInt(key, value.ordinal());
        e.apply();
	}

	//////////////////////////////////////////////////////////////////////////////////

	private int selectedTabIndex;

	private boolean onlineOnly;
    public static final String KEY_TKTN_ONLY = "tktnOnly";

    private boolean tktnOnly;

	public final int getSelectedTabIndex() {
		return selectedTabIndex;
	}

	public final void setSelectedTabIndex(final int tabId) {
		selectedTabIndex = tabId;
        writeInt(KEY_SELECTED_TAB_INDEX, tabId);
	}

	public final boolean isOnlineOnly() {
		return onlineOnly;
	}

	public final void setOnlineOnly(boolean onlineOnly) {
		this.onlineOnly = onlineOnly;
		writeBoolean("onlineOnly", onlineOnly);
	}

	public final boolean isTktnOnly() {
		return tktnOnly;
	}

    /**
     * Set, save, and invalidate cache of blocked numbers.
     */
    private void saveBlockedNumbers() {
        // Writing the set and dropping the cached array together stops getBlockedNumbers from
        // returning a stale snapshot.
        writeStringSet("ssd.blcklst2", blockedNumbers);
        blockedNumbersCache = null;
    }

    /** List of blocked numbers. */
    private final Set<String> blockedNumbers;

    /** @return blocked numbers. */
    public final String[] getBlockedNumbers() {
    	// Return null if premium expired or no numbers are blocked
		String[] numbers = null;
		// Returns null when premium is inactive or nothing is blocked. The array is built in
		// sorted order and then shared between calls until the next block or unblock.
		if (PremiumState.instance.isPremiumActive() && blockedNumbers.size() != 0) {
			if (blockedNumbersCache == null) {
				blockedNumbersCache = new String[blockedNumbers.size()];
				int i = 0;
				for (String s: blockedNumbers)
					blockedNumbersCache[i++] = s;
			}
			numbers = blockedNumbersCache;
		}
		return numbers;
    }

    /**
     * @param number number to check
     * @return true if number is blocked
     */
    public final boolean isBlocked(final String number) {
		// Null is never blocked.
		return number == null ? false : blockedNumbers.contains(number);
    }

    /** Blocks number if not already blocked. */
    public final void blockNumber(final String number) {
        // Null and already blocked entries return without writing. unblockNumber mirrors this for
        // entries that are not blocked.
        if (number == null || isBlocked(number))
            return;
        blockedNumbers.add(number);
        saveBlockedNumbers();
    }


    /** Unblocks number if blocked, otherwise no-op. */
    public final void unblockNumber(final String number) {
        if (number == null || !isBlocked(number))
            return;
        blockedNumbers.remove(number);
        saveBlockedNumbers();
    }

	public static String getCurrentWifiSsid() {
		final Context context = ElderixApplication.getAppContext();
		final WifiManager wm = (WifiManager) context.getSystemService(
				Context.WIFI_SERVICE);
		final WifiInfo ni = wm.getConnectionInfo();
		return ni.getSSID();
	}

    public final boolean isCurrentWifiBlocked() {
        // The current Wi-Fi network name is checked against the same set that holds blocked phone
        // numbers, and only while premium is active.
        if (blockedNumbers.isEmpty() || !PremiumState.instance.isPremiumActive())
            return false;
        return isBlocked(getCurrentWifiSsid());
    }

    private boolean sortByLastName;
	private boolean sortBySystem;

	public final boolean isSortByLastName() {
		return sortByLastName;
	}

    /**
     * The stored key holds the inverse of the argument. Either choice also turns system sort off
     * and persists that, and no setter in this class turns system sort back on.
     */
    public final void setSortByLastName(final boolean sortByLastName) {
        this.sortByLastName = sortByLastName;
        writeBoolean(KEY_SORT_BY_LAST_NAME, !sortByLastName);
        sortBySystem = false;
        writeBoolean(KEY_SORT_BY_SYSTEM, false);
	}

    public final boolean isSortBySystem() {
        return sortBySystem;
    }

	private String myFbId;

	private boolean fbNotifPrivacy;

	private String addressHash;

	public final String getMyFbId() {
		return myFbId;
	}

	public final void setMyFbId(final String id) {
		// Returns early when StringUtils.areEqual reports the id as unchanged, so no write
		// happens.
		if (StringUtils.areEqual(id, myFbId))
			return;
		myFbId = id;
        writeString(KEY_FB_MY_ID, id);
	}

	public final void enableFbNotifPrivacy() {
		fbNotifPrivacy = true;
        writeBoolean(KEY_ETP, fbNotifPrivacy);
	}

	public final void setTktnOnly(final boolean tktnOnly) {
		this.tktnOnly = tktnOnly;
		writeBoolean(KEY_TKTN_ONLY, tktnOnly);
	}

	/**
	 * @return Last GV event download time for the given jid.
	 */
	public final long getLastGvEventDownload(String mediumJid) {
		// The in-memory map is consulted first. Otherwise the key prefix plus the jid is read from
		// a fresh getAll, with 0 when absent.
		if (lastGvEventTimes.get(mediumJid) != null) {
			return lastGvEventTimes.get(mediumJid);
		} else {
			return readLong(KEY_LAST_GV_EVENT_DWN + mediumJid, PreferenceManager.getDefaultSharedPreferences(ElderixApplication.getAppContext()).getAll());
		}
	}

    ///////////////////////////////////////// audio compression //////////////////////////////////////

	private AudioQuality compression3g;
	private AudioQuality compressionWifi;

	/** Return 3G audio compression settings. */
	public final AudioQuality getCompression3g() {
		// Below the NORMAL tier this returns No whatever was chosen. Otherwise the premium cap is
		// applied. getCompressionWifi follows the same rule.
		if (CpuInfo.INSTANCE.tier.value < PerformanceLevel.NORMAL.value)
			return AudioQuality.No;
		return applyCompressionLimit(compression3g);
	}

	private static AudioQuality applyCompressionLimit(final AudioQuality compression) {
		// HighQuality needs active premium; without it, it is lowered to Standard. For example,
		// HighQuality without premium gives Standard, while Standard or No pass through unchanged.
		if (PremiumState.instance.isPremiumActive() || compression != AudioQuality.HighQuality)
			return compression;
		return AudioQuality.Standard;
	}

	public final void setCompression3g(AudioQuality compression3g) {
		this.compression3g = compression3g;
        writeEnum(KEY_COMPRESSION_3G, compression3g);
	}

	/** Return Wi-Fi audio compression settings. */
	public final AudioQuality getCompressionWifi() {
		if (CpuInfo.INSTANCE.tier.value < PerformanceLevel.NORMAL.value)
			return AudioQuality.No;
		return applyCompressionLimit(compressionWifi);
	}

	/** Whether machine performance is normal or better. */
	public static boolean isNormalPerformance() {
		return CpuInfo.INSTANCE.tier.value >= PerformanceLevel.NORMAL.value;
	}

	public final void setCompressionWifi(AudioQuality compressionWifi) {
		this.compressionWifi = compressionWifi;
        writeEnum(KEY_COMPRESSION_WIFI, compressionWifi);
	}

	////////////////////////////////// photo //////////////////////////////////////
	
	private boolean compressPhotos;

	public final boolean isCompressPhotos() {
		// Requires active premium and a tier other than the first case, whatever the stored flag
		// says.
		if (!PremiumState.instance.isPremiumActive())
			return false;
		switch (CpuInfo.INSTANCE.tier) {
			case SHIT:
				return false;
			default:
				return compressPhotos;
		}
	}

	public final void setCompressPhotos(boolean compressPhotos) {
		this.compressPhotos = compressPhotos;
        writeBoolean(KEY_COMPRESS_PHOTOS, compressPhotos);
	}

	////////////////////////////////// CALL_FORK and LISTEN_IN //////////////////////
	private boolean callFork;

	public final boolean isCallFork() {
		return callFork;
	}

	public final void setCallFork(final boolean callFork) {
		if (callFork == this.callFork)
			return;
		this.callFork = callFork;
        writeBoolean(KEY_IS_CALL_FORK, callFork);
	}

	public static boolean isFeatureAlwaysOn() {
        return true;
    }

	////////////////////////// signed out /////////////////////////

	private boolean signedOut;

    public final SessionState getSignInState() {
        // Not signed out gives SIGNED_IN. Signed out during this process gives SIGNED_OUT. Signed
        // out only according to an earlier run gives UNKNOWN.
        return !signedOut ? SessionState.SIGNED_IN
                : signedOutLocal ? SessionState.SIGNED_OUT
                                 : SessionState.UNKNOWN;
    }


	public final void setSignedOut(final boolean signedOut) {
        // Assigned before the early return, so even a repeated call marks the sign-out as made in
        // this process.
        signedOutLocal = signedOut;
		if (this.signedOut == signedOut)
			return;
		this.signedOut = signedOut;
		// Enable or disable the receiver
		setComponentEnabled(ElderixReceiver.class, !signedOut);
		final Context context = ElderixApplication.getAppContext();
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor e = sp.edit();
		e.putBoolean(KEY_SHUTDOWN, signedOut);
		// commit writes synchronously, unlike the apply used by the other writers, so the flag is
		// on disk when this method returns.
		e.commit();
	}

	//////////////////////////////// NATIVE AUDIO ///////////////////////////////////

	private boolean nativeAudio;

	public static boolean isNativeAudioSupported() {
        return NativeAudio.instance.isApi17OrLater();
    }

	public final boolean isNativeAudioActive() {
		// Requires NativeAudio support. Debug builds then ignore the stored flag and report it as
		// active.
		return isNativeAudioSupported()
				&& (BuildConfig.DEBUG ? true : nativeAudio);
	}

	public static boolean isFeatureEnabled() {
        return true;
    }

	public final void setNativeAudio(boolean nativeAudio) {
		// Where native audio is unsupported, any request becomes false, and false is what gets
		// stored.
		if (!isNativeAudioSupported())
			nativeAudio = false;
		if (nativeAudio == this.nativeAudio)
			return;
		this.nativeAudio = nativeAudio;
        writeBoolean(KEY_NATIVE_AUDIO, nativeAudio);
	}

	////////////////////////// HARDWARE AEC ////////////////////////////////////

	private boolean hardwareAec;
	
	public final boolean isHardwareAecActive() {
		// Support is checked again on each call, because it depends on the effective call stream,
		// which can follow server configuration.
		return hardwareAec && isHardwareAecSupported();
	}

	private boolean softwareAec;
	
	public final boolean isSoftAecActive() {
		// Debug builds always report software AEC as active.
		return BuildConfig.DEBUG ? true : softwareAec;
	}

	public final void setHardwareAec(boolean hardwareAec) {
		// Where hardware AEC is unsupported, any request is stored as false.
		if (!isHardwareAecSupported())
			hardwareAec = false;
		if (hardwareAec == this.hardwareAec)
			return;
		this.hardwareAec = hardwareAec;
        writeBoolean(KEY_HARDWARE_AEC, hardwareAec);
	}

	public final void setSoftwareAec(boolean softwareAec) {
		if (softwareAec == this.softwareAec)
			return;
		this.softwareAec = softwareAec;
        writeBoolean(KEY_SOFT_AEC, softwareAec);
	}

	public final boolean isHardwareAecSupported() {
		// True only in non-debug builds whose effective call stream is STREAM_VOICE_CALL.
		return isProductionBuild()
					&& getEffectiveCallStream() == AudioManager.STREAM_VOICE_CALL;
	}

    public static boolean isProductionBuild() {
        return !BuildConfig.DEBUG;
    }

    public static boolean isAlwaysAvailable() {
        return true;
    }

    public static boolean isNotDebugBuild() {
        return !BuildConfig.DEBUG;
    }

    /////////////////////////// JITTER BUFFER /////////////////////////////

	private JitterBufferMode jitterMode;
	private JitterBufferMode jitterModeMobile;

	public final JitterBufferMode getJitterMode() {
		return jitterMode;
	}

	public final JitterBufferMode getJitterModeMobile() {
		return jitterModeMobile;
	}

	public final void setJitterMode(final JitterBufferMode mode) {
		if (jitterMode == mode)
			return;
		jitterMode = mode;
        writeEnum(KEY_JITTER_MODE, jitterMode);
	}

	public final void setJitterModeMobile(final JitterBufferMode mode) {
		if (jitterModeMobile == mode)
			return;
		jitterModeMobile = mode;
        writeEnum(KEY_JITTER_MODE_MOBILE, jitterModeMobile);
	}

	///////////////////////// WI-FI best /////////////////////////////////////

	private boolean wifiBest;

	public final boolean isWifiBest() {
		return wifiBest;
	}

	public final void setWifiBest(boolean wifiBest) {
		if (this.wifiBest == wifiBest)
			return;
		this.wifiBest = wifiBest;
        writeBoolean(KEY_WIFI_BEST, wifiBest);
	}

	//////////////////////////// LOL //////////////////////

    private boolean lolEnabled;

	public static boolean isFeatureOn() {
        return true;
	}

	/////////////////////////// DISPLAY GROUP ///////////////////////////

	public final String getDisplayGroup() {
		return displayGroup;
	}

	public final void setDisplayGroup(final String displayGroup) {
		this.displayGroup = displayGroup;
        writeString("dsply.grp.", displayGroup);
	}
	private String displayGroup;

	final void setRingtoneUri(String data, RingtoneType ringtoneType) {
		// Null data is ignored. Each case updates the field and the same key the constructor reads
		// for that type.
		if (data == null) {
			return;
		}
		switch (ringtoneType) {
			case CallRingtone:
				ringtoneCall = Uri.parse(data);
                writeString("rngtn.uri", data);
				break;
			case NotificationIn:
				ringtoneMessageIn = Uri.parse(data);
                writeString("txt.tone.in", data);
				break;
			case NotificationOut:
                ringtoneMessageOut = Uri.parse(data);
                writeString("txt.tone.out", data);
				break;

		}
	}

	/** Ringtone Uris for call, SMS in, SMS out. */
	private Uri ringtoneCall, ringtoneMessageIn, ringtoneMessageOut;

	/** @param type {@link RingtoneType}. */
	final Uri getRingtoneUri(final RingtoneType type) {
		switch (type) {
            case CallRingtone:
                return ringtoneCall;
            case NotificationIn:
                return ringtoneMessageIn;
            case NotificationOut:
                return ringtoneMessageOut;
            default:
                return null;
		}
	}

    /** @param type {@link RingtoneType}, must not be null.
     * @return local {@link Uri}, or null if default.
     */
	final Uri getRingtoneFor(String jid, RingtoneType type) {
		// Returns null when no per-recipient override exists, and callers then fall back to the
		// global ringtone.
		if (jid == null)
			return null;
		final Map<String, String> settings = getRecipientSettings(jid);
		if (settings == null) {
            return null;
        }
        String u;
        switch (type) {
            case CallRingtone:
                // The key strings here must match setRingtoneFor exactly, including
                // "text_alert+out".
                u = settings.get("ringtone");
                break;
            case NotificationIn:
                u = settings.get("text_alert_in");
                break;
            case NotificationOut:
                u = settings.get("text_alert+out");
                break;
            default:
                u = null;
        }
        return u == null ? null : Uri.parse(u);
	}

	final void setRingtoneFor(String uri, String jid, RingtoneType type) {
		String k;
		if (jid == null)
			return;
		final Map<String, String> settings = getRecipientSettings(jid);
		if (settings == null)
			return;
        k = null;
		switch (type) {
			case CallRingtone:
                k = "ringtone";
				break;
			case NotificationIn:
                k = "text_alert_in";
				break;
			case NotificationOut:
                k = "text_alert+out";
		}
		if (k == null) {
            return;
		}
		// A null uri removes the per-recipient override.
		if (uri != null) {
			settings.put(k, uri);
		} else {
			settings.remove(k);
		}
		// The recipient's whole map is rewritten as "key=value" strings. Removing the last entry
		// yields an empty set, which clears the stored set.
		if (jid != null && recipientSettings.get(jid) != null) {
			// Save per-recipient settings in preferences
			final Map<String,String> map = recipientSettings.get(jid);
			final Set<String> set = new HashSet<String>();
			for (Map.Entry<String,String> me: map.entrySet())
				set.add(me.getKey() + "=" + me.getValue());
            writeStringSet(PREFIX_SAVED_RECIPIENTS + jid, set);
		}
	}

	private Map<String, String> getRecipientSettings(String jid) {
		if (jid == null)
			return null;
		// Returns the cached map, which was already loaded on an earlier call.
		if (recipientSettings.get(jid) != null)
			return recipientSettings.get(jid);
		if (jid != null) {
			// Get settings for recipient
			if (recipientSettings.get(jid) == null) {
				// The empty map is cached before loading, so a jid with nothing stored still gets
				// a map that can be edited.
				final Map<String, String> j = new HashMap<String, String>();
				recipientSettings.put(jid, j);
				final Context context = ElderixApplication.getAppContext();
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				final Map<String,?> map = sp.getAll();
				for (String kv: readStringSet(PREFIX_SAVED_RECIPIENTS + jid, map, new HashSet<String>())) {
					// Parts after the key are joined back with '=', so "ringtone=a=b" gives the
					// value "a=b". Values are interned before they are stored.
					String[] t = kv.split("=");
					if (t.length >= 2) {
						final String k = t[0];
						String v = t[1];
						if (t.length > 2) {
							final StringBuilder builder = new StringBuilder(kv.length());
							for (int i = 1; i < t.length; ++i) {
								if (i > 1)
									builder.append('=');
								builder.append(t[i]);
							}
							v = builder.toString();
						}
						j.put(k, v.intern());
					}
				}
			}
		}
		return recipientSettings.get(jid);
	}

	private String country;
	private String countryCode;

	public final String getCountry() {
		return country;
	}

	/**
	 * NameFormatter is updated too, so number formatting follows the new country code.
	 */
	public final void setCountry(final String country, final String iso) {
		// Both values are persisted, but only the ISO code goes to NameFormatter.
		this.country = country;
		this.countryCode = iso;
        writeString(KEY_COUNTRY, country);
        writeString(KEY_COUNTRY_CODE, iso);
        NameFormatter.setCountryCode(iso);
	}

	public final String getCountryCode() {
		return countryCode;
	}

	public final boolean isCountryUs() {
		// Compares the country field, not countryCode, ignoring case. Null gives false, as in
		// isCountryCanada.
		return country == null ? false : country.equalsIgnoreCase("us");
	}

	public final boolean isCountryCanada() {
		return country == null ? false : country.equalsIgnoreCase("ca");
	}

	public static boolean isOtherCountry() {
		return false;
	}

	private String areaCode;

	public final String getAreaCode() {
		return areaCode;
	}

	public final void setAreaCode(final String areaCode) {
		// Only strings that Integer.parseInt accepts, such as "415", are stored. "abc", null and
		// numbers beyond int range throw NumberFormatException and are ignored.
		if (StringUtils.areEqual(areaCode, this.areaCode))
			return;
        try {
            Integer.parseInt(areaCode);
        } catch (NumberFormatException ignored) {
            return;
        }
        this.areaCode = areaCode;
        writeString(KEY_AREA_CODE, areaCode);
        NameFormatter.setAreaCode(areaCode);
	}

	private boolean silenceOnCall;

	public final boolean isSilenceOnCall() {
		// Debug builds never silence on calls.
		return BuildConfig.DEBUG ? false : silenceOnCall;
	}

	public final void setSilenceOnCall(final boolean silenceOnCall) {
		if (this.silenceOnCall == silenceOnCall)
			return;
		this.silenceOnCall = silenceOnCall;
        writeBoolean(KEY_APP_SILENCE_ON_CALL, silenceOnCall);
	}

	////////////////////// KEEP ALIVE DELAY //////////////////////////

	private int keepAliveSeconds;

    public final int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    /**
     * No range check is done here. The constructor applies the 60 to 600 range when the value is
     * next loaded.
     */
    public final void setKeepAliveSeconds(final int seconds) {
        if (keepAliveSeconds == seconds)
            return;
        keepAliveSeconds = seconds;
        writeInt(KEY_KEEP_ALIVE_SECONDS, seconds);
    }

    //////////////////////////// SMS's signature /////////////////////////
	
	private String smsSignature;

	public final String getSmsSignature() {
		return smsSignature;
	}

	public final void setSmsSignature(final String smsSignature) {
		if (StringUtils.areEqual(smsSignature, this.smsSignature))
			return;
		this.smsSignature = smsSignature;
        writeString(KEY_SMS_SIGNATURE, smsSignature);
	}

	private boolean smsAttachments;

	public final boolean isSmsAttachments() {
		return smsAttachments;
	}

	public final void setSmsAttachments(boolean smsAttachments) {
		if (this.smsAttachments == smsAttachments)
			return;
		this.smsAttachments = smsAttachments;
        writeBoolean(KEY_SMS_ATTACHMENTS, smsAttachments);
	}

	private boolean smsDownloadWifi;

	public final boolean isSmsDownloadWifi() {
		return smsDownloadWifi;
	}

	public final void setSmsDownloadWifi(boolean smsDownloadWifi) {
		if (this.smsDownloadWifi == smsDownloadWifi)
			return;
		this.smsDownloadWifi = smsDownloadWifi;
        writeBoolean(KEY_SMS_DOWNLOAD_WIFI, smsDownloadWifi);
	}

	/////////////////////////// PROXIMITY MODE /////////////////////////

	private int callPrivacyMode;

	public final RenderMode getCallPrivacyMode() {
		// Debug builds always use NONE. A negative stored value, the default, means NONE on large
		// layouts and SOFTWARE otherwise. Otherwise the value is an ordinal into RenderMode.
		return BuildConfig.DEBUG ? RenderMode.NONE : (callPrivacyMode < 0
				? isLargeLayout() ? RenderMode.NONE : RenderMode.SOFTWARE
				: RenderMode.values()[callPrivacyMode]);
	}

	public final void setCallPrivacyMode(final RenderMode cpm) {
		// Stores the ordinal, so the negative "no choice" value cannot be set again through this
		// method.
		final int ord = cpm.ordinal();
		if (ord == callPrivacyMode)
			return;
		callPrivacyMode = ord;
        writeInt(KEY_APP_PROXIMITY_ENABLED, ord);
	}

	///////////////////////////////// AEC /////////////////////////////////

	private int aecDelay;

	public final int getAecDelay() {
		return aecDelay;
	}

	public final void setAecDelay(final int aecDelay) {
		if (aecDelay == this.aecDelay)
			return;
		this.aecDelay = aecDelay;
        writeInt(KEY_AEC_DELAY, aecDelay);
	}

    /////////////////////////////// DIRTY //////////////////////////////
	public final void markDirty() {
		// Nothing in this class clears the flag again.
		dirty = true;
	}

	public final boolean isDirty() {
		return dirty;
	}

	/////////////////////////// renewal //////////////////////////

	public static boolean isSupportedNow() {
        return true;
	}

	private int backgroundRenewal;

	public final int getBackgroundRenewal() {
		return backgroundRenewal;
	}

	public final void setBackgroundRenewal(final int br) {
		if (br == backgroundRenewal)
			return;
		backgroundRenewal = br;
        writeInt(KEY_APP_BACKGROUND_RENEWAL, br);
	}

	/////////////////////// CALL STREAM /////////////////////////

	private int callStream;

	public final int getEffectiveCallStream() {
		// Debug builds use STREAM_MUSIC. A negative stored value defers to ServerConfig, and any
		// other value is used as stored.
		return BuildConfig.DEBUG ? AudioManager.STREAM_MUSIC
                : callStream < 0 ? ServerConfig.INSTANCE.getCallStreamType()
                                 : callStream;
	}

	public final String getCallStreamName() {
		return streamName(getEffectiveCallStream());
	}

	public static String streamName(final int stream) {
		switch (stream) {
			case AudioManager.STREAM_RING:
				return "Ring";
			case AudioManager.STREAM_SYSTEM:
				return "System";
			case AudioManager.STREAM_MUSIC:
				return "Music";
			case AudioManager.STREAM_VOICE_CALL:
				return "Voice Call";
			default:
				return "Unknown";
		}
	}

	public final void setCallStream(final int callStream) {
		// Compares with the effective stream, not the stored one. If -1 is stored and the server
		// supplies voice call, setting voice call is a no-op and the setting keeps following the
		// server.
		if (callStream == getEffectiveCallStream())
			return;
		this.callStream = callStream;
        writeInt(KEY_CALL_STREAM, callStream);
	}

	/////////////////// SMS intent prompt ///////////////////

	private boolean smsIntentDisabled;

    public final boolean isSmsIntentDisabled() {
        return smsIntentDisabled;
    }

    public final void disableSmsIntentPrompt() {
        if (smsIntentDisabled)
            return;
        smsIntentDisabled = true;
        writeBoolean(KEY_SMS_INTENT_DISABLED, true);
    }

	///////////////////// FOREGROUND SERVICE ///////////////////////////

	private boolean foregroundService;

	public final boolean isForegroundService() {
		return foregroundService;
	}

	public final void setForegroundService(final boolean fg) {
		if (fg != foregroundService) {
			foregroundService = fg;
            writeBoolean(KEY_APP_FOREGROUND_SERVICE, fg);
			// The notifier is asked to update only when the value actually changed.
			ForegroundNotifier.INSTANCE.requestUpdate();
		}
	}

	//////////////////////////////// CALL INTERCEPT AND DIAL INTERCEPT ////////////////////

	private boolean callInterceptEnabled;
	private boolean dialInterceptEnabled;
	private boolean smsInterceptEnabled;

	public final boolean isCallInterceptEnabled() {
		return callInterceptEnabled;
	}

    public final boolean isDialInterceptEnabled() {
        return dialInterceptEnabled;
    }

    public final boolean isSmsInterceptEnabled() {
        return smsInterceptEnabled;
    }

    public final void setCallIntercept(final boolean e) {
        if (e == callInterceptEnabled)
            return;
        callInterceptEnabled = e;
        writeBoolean(KEY_CALL_INTERCEPT_ENABLED, callInterceptEnabled);
        setComponentEnabled(OutgoingCallInterceptor.class, e);
        setComponentEnabled(PriviledgedCallInterceptor.class, e);
    }

    public final void setDialIntercept(final boolean e) {
        if (e == dialInterceptEnabled)
            return;
        dialInterceptEnabled = e;
        writeBoolean(KEY_DIAL_INTERCEPT_ENABLED, dialInterceptEnabled);
        setComponentEnabled(DialInterceptor.class, e);
    }

    public final void setSmsIntercept(final boolean e) {
        if (e == smsInterceptEnabled)
            return;
        smsInterceptEnabled = e;
        writeBoolean(KEY_SMS_INTERCEPT_ENABLED, smsInterceptEnabled);
        setComponentEnabled(SmsInterceptor.class, e);
    }

    /** Set enabled state for the given component.
	 * @param cls component class
     * @param enabled whether to enable or disable the component
	 */
    @SuppressWarnings("deprecation")
	private static void setComponentEnabled(final Class<?> cls, final boolean enabled) {
        final Context context = ElderixApplication.getAppContext();
        final PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, cls);
        final int state = pm.getComponentEnabledSetting(componentName);
        boolean current;
        // Only the two explicit disabled states count as disabled. The default state and any other
        // state count as enabled.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
            current = false;
        else
            current = true;
        // The package state is written only when it differs, and DONT_KILL_APP keeps the process
        // running through the change.
        if (enabled != current) {
            pm.setComponentEnabledSetting(componentName,
            		enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            		PackageManager.DONT_KILL_APP);
        }
    }

    /** Whether the app id was just generated. */
    public final boolean isInitialAppIdNew() {
    	return appIdNew;
    }

    /** Whether it was just updated. */
    public final boolean isAppVersionChanged() {
        return appVersionChanged;
    }

    /**
     * Persists the given expirations.
     */
    public static void saveSettingsBundle(final Expirations b) {
        // Persists the six Expirations fields under separate keys, each with its own apply.
        writeString("wsh.y.hr", b.deviceId);
        writeString("shn.n.dmnd", b.marker);
        writeString("swm.fsh.bwl", b.signature);
        writeInt("hr.cms.sn", b.premiumExpiry);
        writeInt("mchl.mbll", b.noAdsExpiry);
        writeInt("sk.nd.dstr", b.supportExpiry);
    }

	public final int getPinState() {
		return pinState != null ? pinState.get() : -1;
	}

    public final void setPinState(int state) {
        if (pinState != null) {
            pinState.set(state);
        }
    }

    public final Token getPinHolder() {
        return pinHolder != null ? pinHolder.get() : null;
    }

	private boolean wifiOnly;

	public final boolean isWifiOnly() {
		return wifiOnly;
	}

	/**
	 * Returns true only when the value changed and was written.
	 */
	public final boolean setWifiOnly(boolean wifiOnly) {
		if (wifiOnly == this.wifiOnly)
			return false;
		this.wifiOnly = wifiOnly;
        writeBoolean(KEY_WIFI_ONLY, wifiOnly);
		return true;
	}

	public final void updateWallpaper(final String wallpaper, final String category) {
		// Every entry whose name matches is updated, persisted and announced through
		// MessageDispatcher.
		for (NamedValue nv: wallpapers)
			if (StringUtils.areEqual(nv.name, category)) {
				nv.setValue(wallpaper);
                writeString("wp." + nv.name, wallpaper);
				MessageDispatcher.instance.notifyAsync(this, "wp.changed", MessageDispatcher.instance.createBunch());
			}
	}

	public final String getWallpaperName(final String category) {
		for (NamedValue nv: wallpapers)
			if (StringUtils.areEqual(nv.name, category))
				return nv.value;
		return null;
	}

    public final NamedValue findWallpaper(final String category) {
        for (final NamedValue nv : wallpapers) {
            if (StringUtils.areEqual(nv.name, category)) {
                return nv;
            }
        }
        return null;
    }

	private float callDuration;

	public final void addCallDuration(final float secs) {
		// A float total. The write is skipped when secs is 0, or when it is too small to change a
		// large total.
		final float c = callDuration + secs;
		if (c == callDuration)
			return;
		callDuration = c;
        writeFloat(KEY_CALL_DURATION, c);
	}

	private int sentMessages;

	public final void incrementSentMessages() {
		final int c = sentMessages + 1;
		if (c == sentMessages)
			return;
		sentMessages = c;
        writeInt(KEY_SENT_MESSAGES, sentMessages);
	}

	public final int getSentMessages() {
		return sentMessages;
	}

	private int receivedMessages;

	public final void incrementReceivedMessages() {
		final int c = receivedMessages + 1;
		if (c == receivedMessages)
			return;
		receivedMessages = c;
        writeInt(KEY_RECEIVED_MESSAGES, receivedMessages);
	}

	public final int getReceivedMessages() {
		return receivedMessages;
	}

	private int startCallWith;

    // When placing a new call, start it with what access point
	public final int getStartCallWith() {
        return startCallWith;
	}

	public final void setStartCallWith(final int startCallWith) {
		if (startCallWith == this.startCallWith)
			return;
		this.startCallWith = startCallWith;
        writeInt(KEY_START_CALL_WITH, this.startCallWith);
	}

	private boolean acceptCallAccessible;

    public final boolean isAcceptCallAccessible() {
        return acceptCallAccessible;
    }

    public final void setAcceptCallAccessible(final boolean acceptCallAccessible) {
        if (acceptCallAccessible == this.acceptCallAccessible)
            return;
        this.acceptCallAccessible = acceptCallAccessible;
        writeBoolean(KEY_APP_ACCEPT_CALL_ACCESSIBLE_BUTTON, acceptCallAccessible);
    }

	/////////////////////////// DONT DISTURB //////////////////////////////

	private boolean ddCheckEnabled;
	private boolean ddPromptLogin;

    public final boolean isDdCheckEnabled() {
        return ddCheckEnabled;
    }

    /**
     * A one-way switch: nothing here turns it off again, and enableDdPrompt works the same way.
     */
    public final void enableDdCheck() {
        if (true == ddCheckEnabled)
            return;
        ddCheckEnabled = true;
        writeBoolean(KEY_DD_CHECK_ENABLED, true);
    }

    public final boolean isDdPromptLogin() {
        return ddPromptLogin;
    }

    public final void enableDdPrompt() {
        if (true == ddPromptLogin)
            return;
        ddPromptLogin = true;
        writeBoolean(KEY_DD_PROMPT_LOGIN, true);
    }

	private float micGain;

    public final float getMicGain() {
        return micGain;
    }

	public final void setMicGain(float micGain) {
		if (this.micGain == micGain)
			return;
		this.micGain = micGain;
		writeFloat(KEY_MIC_GAIN, micGain);
	}

	private float speakerGain;

	public final float getSpeakerGain() {
		return speakerGain;
	}

	public final void setSpeakerGain(final float speakerGain) {
		if (this.speakerGain == speakerGain)
			return;
		this.speakerGain = speakerGain;
		writeFloat(KEY_SPEAKER_GAIN, speakerGain);
        // A gain change also resets the ring-back loop length.
        RingbackSampleSource.resetLoopLength();
	}

	public static float dbToLinear(final float dB) {
        // Twenty dB per tenfold change in amplitude: 0 gives 1.0, 20 gives 10.0, and -6 gives
        // about 0.501.
        return (float) Math.pow(10, dB / 20);
	}

    private boolean nativeCallLog;

	public final boolean isNativeCallLog() {
		return nativeCallLog;
	}

	public final void setNativeCallLog(final boolean nativeCallLog) {
		if (this.nativeCallLog == nativeCallLog)
			return;
		this.nativeCallLog = nativeCallLog;
        writeBoolean(KEY_NATIVE_CLL_LG_PPLT, nativeCallLog);
	}

    public final boolean isLolEnabled() {
        return lolEnabled;
    }

    public final void setLolEnabled(boolean on) {
		if (on == lolEnabled)
			return;
		lolEnabled = on;
        writeBoolean(KEY_LOL_ENABLED, lolEnabled);
	}

    public final boolean hasLargeAds() {
		if (largeAdsCache == null) {
            // A nonzero large_ads dimension means large ads. The answer is cached after the first
            // call.
            largeAdsCache = ElderixApplication.getAppContext().getResources()
                    .getDimension(com.elderix.intandroid.R.dimen.large_ads) == 0 ? false : true;
        }
        return largeAdsCache;
    }

    /** Cached large-layout check. */
    private static Boolean largeLayoutCache;

    @SuppressLint("NewApi")
	public static final boolean isLargeLayout() {
        // Cached for the life of the process, so later configuration changes are not seen.
        if (largeLayoutCache == null) {
            final Context context = ElderixApplication.getAppContext();
            final Configuration cfg = context.getResources().getConfiguration();
            largeLayoutCache = cfg.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
        }
        return largeLayoutCache.booleanValue();
    }

    @SuppressLint("NewApi")
	public static final boolean isExtraLargeLayout() {
        // Extra large is reported only when the cached large check also passes.
        return isLargeLayout()
                && ElderixApplication
                .getAppContext()
                .getResources()
                .getConfiguration()
                .isLayoutSizeAtLeast(
                        Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

	public static boolean isTablet() {
        return AppSettings.isLargeLayout();
	}

	public static boolean isTabletDevice() {
		return AppSettings.isLargeLayout();
	}

	/////////////////////////////// listenInDelay /////////////////////////

	public final int getListenInDelay() {
        return listenInDelay;
	}

    /** Updates listen in delay. */
    public final void setListenInDelay(int listenInDelay) {
            this.listenInDelay = listenInDelay;
            writeInt(KEY_LISTEN_IN_DELAY, listenInDelay);
    }


	private final Map<String,String> screenSettings;

	public final void setScreenSetting(final String key, final String value) {
		// Keys are lowercased with the default locale, so "AdLabels" and "adlabels" share one
		// entry. A null or empty value removes the entry, and the whole map is persisted again.
		final String k = key.toLowerCase(Locale.getDefault());
		if (value == null || value.length() == 0)
			screenSettings.remove(k);
		else
			screenSettings.put(k, value);
		writeStringMap(KEY_SCREEN_SETTINGS, screenSettings);
	}

	public final boolean isAdLabelsOn() {
		final String s = screenSettings.get("adlabels");
		// True only when the "adlabels" entry equals "on", ignoring case.
		return s == null ? false : StringUtils.equalsIgnoreCase(s, "on");
	}

	public final String getServerSetting() {
		return screenSettings.get(KEY_SRV);
	}

	//////////////////////////// SOLO CALL MODE ///////////////////////////////

	private boolean soloCall;

	public final boolean isSoloCallEnabled() {
		// Debug builds never enable solo calls.
		return soloCall && !BuildConfig.DEBUG;
	}

	public final void setSoloCall(final boolean v) {
		if (v == soloCall)
			return;
		soloCall = v;
        writeBoolean(KEY_IS_SOLO_CALL, v);
	}

	//////////////// ringtone for keyboard when dialing ///////////////////

	private int phoneKeyboardRingtone;

    public final int getPhoneKeyboardRingtone() {
        return phoneKeyboardRingtone;
    }

	public final void setPhoneKeyboardRingtone(final int phoneKeyboardRingtone) {
		if (phoneKeyboardRingtone == this.phoneKeyboardRingtone)
			return;
		this.phoneKeyboardRingtone = phoneKeyboardRingtone;
        writeInt(KEY_PHONE_KEYBOARD_RINGTONE, phoneKeyboardRingtone);
	}

    public final void setAddressHash(String addressHash) {
    	// The hash is written on every call, but lastHashChangeTime moves only when the value
    	// differs.
    	boolean changed = !StringUtils.areEqual(addressHash, this.addressHash);
    	this.addressHash = addressHash;
        writeString("ddrss.hsh", addressHash);
        if (changed) {
            lastHashChangeTime = System.currentTimeMillis();
        }
    }

    public final long getSmsCutoff(String jid) {
        String v = smsNotifCutoffs.get(jid);
        // Long.parseLong throws NumberFormatException if the stored value is not numeric.
        return v == null ? 0 : Long.parseLong(v);
    }

    public final void setSmsCutoff(String jid, long cutoff) {
        // The cutoff only moves forward. With 500 stored, 400 is ignored and 600 is saved, while
        // an equal value is written again. setVoicemailCutoff follows the same rule.
        if (getSmsCutoff(jid) > cutoff)
            return;
        smsNotifCutoffs.put(jid, Long.toString(cutoff));
        writeStringMap("ntl.sms.cff", smsNotifCutoffs);
    }

    public final long getVoicemailCutoff(String jid) {
        String v = voicemailCutoffs.get(jid);
        return v == null ? 0 : Long.parseLong(v);
    }

    public final void setVoicemailCutoff(String jid, long cutoff) {
        if (getVoicemailCutoff(jid) > cutoff)
            return;
        voicemailCutoffs.put(jid, Long.toString(cutoff));
        writeStringMap("ntl.vs.ctff2", voicemailCutoffs);
    }

    public final void setVoicemailCount(String jid, int value) {
        // Overwrites any earlier count and persists the whole map.
        voicemailCounts.put(jid, value);
        writeStringMap("vm.nrd.cnts.-", voicemailCounts);
    }

    public final int getVoicemailCount(String jid) {
        Integer i = voicemailCounts.get(jid);
        if (i == null)
            return 0;
        return i;
    }


    private static final String DDPR = "sms.ddpr.srnms";
    private static final String NOTIF_AT = "-sms.ddpr.ctff";
    private static final String DDPR_MSGS = "-sms.ddpr.msgs";

    /** Loads SMS Do Not Disturb persisted settings. */
	private void loadSmsDdprSettings(Map<String,?> map) {
        // For each stored name, a new DdprSettings is put into the map, replacing any entry with
        // the same name.
        if (ddprSettings == null)
            ddprSettings = new HashMap<String, DdprSettings>();
        for (String count: readStringSet(DDPR, map, new HashSet<String>())) {
        	final DdprSettings s = new DdprSettings();
            readLong(count + NOTIF_AT, map);
            readStringSet(count + DDPR_MSGS, map, new HashSet<String>());
            ddprSettings.put(count, s);
        }
    }

	private boolean callQualityShow;

	public final boolean isShowCallQuality() {
		return callQualityShow;
	}

	public final void setCallQualityShow(boolean callQualityShow) {
		this.callQualityShow = callQualityShow;
        writeBoolean(KEY_CQ_SHOW, this.callQualityShow);
	}

	/**
	 * @return Whether call recording admin feature is allowed in code.
	 */
	public static final boolean isCallRecordingSupported() {
		return true;
	}

	public static final boolean isCallScreenSupported() {
		return true;
	}

    private boolean contactsChangeNotify;
    ///////////////////////////////////////////////////////////////////

    public final boolean isContactsChangeNotify() {
        return contactsChangeNotify;
    }

    public final void setContactsChangeNotify(final boolean contactsChangeNotify) {
        this.contactsChangeNotify = contactsChangeNotify;
        writeBoolean(KEY_CONTACTS_CHANGE_NOTIFY, this.contactsChangeNotify);
    }

	public final void setClientInfo(Map<String,String> clientInfo) {
		this.clientInfo = clientInfo;
		writeStringMap("clnt.info.stte", clientInfo);
	}

	public final Map<String,String> getClientInfo() {
		return clientInfo;
	}

	public final long getCallHistoryTime(String id) {
		final Long i = callHistoryTimes.get(id);
		return i == null ? 0 : i;
	}

	public final void setCallHistoryTimeFor(long time, String tag, final CallHistoryRecord c) {
		// Besides persisting the time, it also sets the record's callLogCutoff.
		callHistoryTimes.put(tag, time);
		writeStringMap("sp.cll.hstr.ctff", callHistoryTimes);
		c.callLogCutoff = time;
	}

	private boolean mcfnWarningShown;

	public final boolean isMcfnWarningShown() {
		return mcfnWarningShown;
	}

	public final void markMcfnWarningShown() {
		mcfnWarningShown = true;
		writeBoolean(KEY_MCFN_WARNING_SHOWN, mcfnWarningShown);
	}

	public final void setNumberSelectionTime(long time) {
		mNumberSelectionTime = time;
		writeLong(KEY_NUMBER_SELECTION_TIME, mNumberSelectionTime);
	}

    public final void markAccountMovedSip() {
        // Persists the flag, then calls setNewTktnSetting(true), which notifies only if the
        // setting was false. Premium expirations are cleared on every call.
        accountMovedSip = true;
        writeBoolean(KEY_ACCOUNT_MOVED_SIP, accountMovedSip);
        if (accountMovedSip) {
            setNewTktnSetting(true);
            PremiumState.instance.clearExpirations();
        }
    }

    public final void setNewTktnSetting(boolean newTktnSetting) {
        if (this.newTktnSetting == newTktnSetting)
            return;
        this.newTktnSetting = newTktnSetting;
        writeBoolean(KEY_ACCOUNT_NEW_TKTN_SETTING, this.newTktnSetting);
        String bunch = MessageDispatcher.instance.createBunch();
        // Listeners are notified asynchronously with "acapaca", and only when the value changed.
        MessageDispatcher.instance.notifyAsync(this, "acapaca", bunch);
    }

	public final void setConvertedAccountEmails(Set<String> convertedAccountEmails) {
		// Keeps a sorted copy but persists the given set. An empty set clears the stored set.
		this.mConvertedAccountEmails = new TreeSet<String>(convertedAccountEmails);
        writeStringSet(KEY_CONVERTED_ACCOUNT_OLD_EMAILS, convertedAccountEmails);
	}

	public final void markAppRated() {
		appRated = true;
		writeBoolean(KEY_APP_IS_RATED, appRated);
	}

    /// / / / / / / / / / / / / / / / / / / / / / / /

    private static final String KEY_LAST_GV_EVENT_DWN = "last-gv-event-dwn-";

    /** Timestamp of the first time the app has been run. */
    public final long getFirstRunTimestamp() {
        return firstRunTimestamp;
    }

    private static GeoForSipRegion geoForSipReg = GeoForSipRegion.GeoForSipRegUnknown;

    /** Returns current GeoForSipRegion
     *
     */
	public static GeoForSipRegion getGeoForSipReg() {
        // The cached region is reused only once it is known and ServerConfig has loaded from the
        // server; otherwise it is computed again on each call.
        if (geoForSipReg != GeoForSipRegion.GeoForSipRegUnknown && ServerConfig.INSTANCE.didLoadFromServer()) {
            return geoForSipReg;
        }

        String country = "";

		// New accounts take the country from UserSettings, and others take it from GeoLocator.
		if (AppSettings.instance.isNewTktnAccount()) {
			country = UserSettings.instance.getCountryCode();
		} else {
			country = GeoLocator.getInstance().getCountryCode();
		}

        // A missing or empty country is treated as "us".
        if (country == null || country.length() == 0) {
            country = "us";
		}

        country = country.toLowerCase();

        // The country value may hold several codes separated by '|', and only the first is used.
        // For example, "gb|ie" is treated as "gb".
        final String[] countries = country.split("\\|");
        final String[] gl = ServerConfig.INSTANCE.getBWUpdateAllowedInclude().split(",");
        final String[] rl = ServerConfig.INSTANCE.getBWUpdateAllowedExclude().split(",");

        // Happens for a value such as "|", because split drops trailing empty parts. This result
        // is not cached.
        if (countries.length <= 0) {
            return GeoForSipRegion.GeoForSipRegUnavailable;
        }
        // get first country
        country = countries[0];

        if (country.equals("us")) {
            geoForSipReg = GeoForSipRegion.GeoForSipRegUS;
            return geoForSipReg;
        }

        // The exclude list is checked before the include list, so a country in both lists is
        // Unavailable.
        for (String co : rl) {
            if (co.equals(country)) {
                geoForSipReg = GeoForSipRegion.GeoForSipRegUnavailable;
                return geoForSipReg;
            }
        }

        // "all" in the include list accepts any country that is not excluded. For example, with
        // include "de,gb" and exclude "ru", "de" gives NonUS and "fr" gives Unavailable.
        for (String co : gl) {
            if (co.equals("all")) {
                geoForSipReg = GeoForSipRegion.GeoForSipRegNonUS;
                return geoForSipReg;
            }

            if (co.equals(country)) {
                geoForSipReg = GeoForSipRegion.GeoForSipRegNonUS;
                return geoForSipReg;
            }
        }

        geoForSipReg = GeoForSipRegion.GeoForSipRegUnavailable;
        return geoForSipReg;
    }

    public final Boolean isUncdExpired() {
        final long d = System.currentTimeMillis() - uncdWarningTime;
        // Expired when the time was never set or more than 7884000 ms have passed since it was.
        return uncdWarningTime == 0 || d > 7884000L
                ? true : false;
    }

    public final void resetUncdWarningTime() {
        // Updates memory only; nothing is written to preferences here.
        uncdWarningTime = System.currentTimeMillis();
    }

    public final void setForceNewTpcht(boolean forceNewTpcht) {
    	// Written on every call, with no equality check.
    	writeBoolean(KEY_FORCE_NEW_TPCHT, forceNewTpcht);
    	this.forceNewTpcht = forceNewTpcht;
    }

    public final boolean isForceNewTpcht() {
        return forceNewTpcht;
    }

    private boolean forceNewTpcht;

	public final void setRegFormInterval(long interval) {
		mRegFormInterval = interval;
		writeLong(KEY_REG_FORM_INTVL, mRegFormInterval);
	}

	public final long getRegFormInterval() {
		return mRegFormInterval;
	}

	public final void setRegNumberGrab(long grab) {
		mRegNumberGrab = grab;
		writeLong(KEY_REG_NUMBER_GRAB, mRegNumberGrab);
	}

	public final long getRegNumberGrab() {
		return mRegNumberGrab;
	}

    public final void setRegTypingCount(int count) {
    	mRegTypingCount = count;
    	writeInt(KEY_REG_TYPING_COUNT, mRegTypingCount);
	}

	public final int getRegTypingCount() {
		return mRegTypingCount;
	}

	public final boolean isPinLocked() {
		// Any nonzero value counts as locked.
		return mPinLock != 0;
	}

    public final void setPinLock(int value) {
		this.mPinLock = value;
        writeInt(KEY_ACC_PIN_LOCK, mPinLock);
    }

	public final int getPinLock() {
		return mPinLock;
	}

	public final void setPinDuration(int value) {
		this.mPinDuration = value;
        writeInt(KEY_ACC_PIN_DURATION, mPinDuration);
	}

	public final int getPinDuration() {
		return mPinDuration;
	}

	public final long getPinDurationMillis() {
		// Maps the stored index to milliseconds: 1 gives 60000, 3 gives 900000, 4 gives 3600000.
		// Any value outside 0 to 4 gives -1.
		switch (mPinDuration) {
			case 0: return 0;
			case 1: return 60 * 1000;
			case 2: return 5 * 60 * 1000;
			case 3: return 15 * 60 * 1000;
			case 4: return 60 * 60 * 1000;
			default: return -1;
		}
	}
}
