/*
 * Process-wide singleton that moves the device into and out of an in-call audio state and keeps
 * the current route in a shared CallState. acquireCallState and releaseCallState count owners in
 * an identity map: only the first acquire saves the user's ringer, vibrate, volume, speaker, mode
 * and Wi-Fi sleep settings to SharedPreferences and then takes Wi-Fi and CPU locks, audio focus
 * and the starting route, and only the release that empties the map undoes this and restores the
 * saved values. The route, mute and hold setters update CallState and broadcast MEDIA_CHANGED so
 * other components can refresh. The application context must already exist when the class is first
 * used.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.elderix.intandroid.ElderixApplication;

import java.util.IdentityHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InCallAudioManager
implements SettingsHost {
    
    private static final Logger LOG = LoggerFactory.getLogger(InCallAudioManager.class);
    
    
    public static final InCallAudioManager INSTANCE;
    
    /**
     * Used as a set of owners; identity keys mean two distinct but equal objects count as separate
     * owners.
     */
    private final IdentityHashMap<Object,Object> owners;
    private final AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private final SharedPreferences prefs;
    private boolean ringerChanged;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    /**
     * Elapsed-realtime in ms of the last volume change; set to a minute before boot so the first
     * adjustVolume check is relative to that.
     */
    private long lastVolumeAdjust;
    private boolean soloEnabled;
    private Context context;
    /**
     * Shared route state (stream type and speaker, Bluetooth, hold, mute and route flags) that
     * this class writes and exposes through getSettings.
     */
    public final CallState audioRoute;
    
    static {
        INSTANCE = new InCallAudioManager();
    }
    
    private InCallAudioManager() {
        this.owners = new IdentityHashMap<Object,Object>();
        this.lastVolumeAdjust = -60000L;
        this.context = ElderixApplication.getAppContext();
        // Building INSTANCE needs the application context; touching this class before it is
        // available fails with this exception.
        if (this.context == null) {
            throw new NullPointerException("InCallAudioManager accessed too early.");
        }
        this.audioManager = (AudioManager)this.context.getSystemService("audio");
        // Private prefs file "audio" holds the saved pre-call settings and the remembered in-call
        // volume.
        this.prefs = this.context.getSharedPreferences("audio", 0);
        this.audioRoute = new CallState(this.context);
    }
    
    /**
     * Empty body: calling it only forces class initialization, which creates INSTANCE at a chosen
     * moment.
     */
    public static void init() {
    }
    
    public final void stop() {
        // Passing null clears every owner, so the full teardown runs even if several owners were
        // registered.
        this.releaseCallState(null);
        this.audioRoute.reset();
    }
    
    /**
     * Adds the owner and returns true only when it is the first one, i.e. when this call actually
     * entered in-call state; a later or repeated acquire just records the owner and returns false.
     */
    public final synchronized boolean acquireCallState(final Object owner) {
        final boolean empty = this.owners.isEmpty();
        this.owners.put(owner, Boolean.TRUE);
        if (!empty) {
            return false;
        }
        // The saved flag lives in prefs, so if a previous call never reached restore, its saved
        // values are kept and not replaced by the in-call ones.
        if (!this.prefs.getBoolean("didSaveAudioSettings", false)) {
            final ContentResolver contentResolver = this.context.getContentResolver();
            final SharedPreferences.Editor edit = this.prefs.edit();
            edit.putInt("savedVibrateRing", this.audioManager.getVibrateSetting(0));
            edit.putInt("savedVibradeNotification", this.audioManager.getVibrateSetting(1));
            edit.putInt("savedRingerMode", this.audioManager.getRingerMode());
            edit.putInt("savedWifiPolicy", Settings.System.getInt(contentResolver, "wifi_sleep_policy", 0));
            final int streamType = this.audioRoute.streamType;
            edit.putInt("savedVolume", this.audioManager.getStreamVolume(streamType));
            edit.putBoolean("savedSpeakerPhone", this.audioManager.isSpeakerphoneOn());
            edit.putInt("savedMode", this.audioManager.getMode());
            edit.putBoolean("didSaveAudioSettings", true);
            edit.commit();
        }
        // Ringer stream at volume 0 is left alone; otherwise ringer vibration is turned on,
        // notification vibration off and the ringer mode set to vibrate, and ringerChanged lets
        // release restore them.
        if (AppSettings.instance.isSilenceOnCall() && this.audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
            this.audioManager.setVibrateSetting(0, 1);
            this.audioManager.setVibrateSetting(1, 0);
            this.audioManager.setRingerMode(1);
            this.ringerChanged = true;
        }
        // The Wi-Fi sleep policy is changed on every call start, and the release path restores it.
        Settings.System.putInt(this.context.getContentResolver(), "wifi_sleep_policy", 2);
        // Mode 3 is the high-performance Wi-Fi lock, mode 1 the full one; isWifiBest picks between
        // them.
        this.wifiLock = ((WifiManager)this.context.getSystemService("wifi")).createWifiLock(AppSettings.instance.isWifiBest() ? 3 : 1, "com.elderix.intandroid.CallLock");
        // Non-reference-counted locks are freed by the single release in releaseCallState, however
        // often they were acquired.
        this.wifiLock.setReferenceCounted(false);
        this.wifiLock.acquire();
        // Wake lock type 1 is a partial lock, keeping the CPU running while the screen may turn
        // off.
        this.wakeLock = ((PowerManager)this.context.getSystemService("power")).newWakeLock(1, "com.elderix.intandroid.cpu");
        this.wakeLock.setReferenceCounted(false);
        this.wakeLock.acquire();
        this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The listener is kept so release can abandon exactly this focus request; focus changes
        // themselves are ignored.
        this.audioManager.requestAudioFocus(this.audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public final void onAudioFocusChange(final int n) {
            }
        }, this.audioRoute.streamType, 1);
        if (AppSettings.instance.isSoloCallEnabled()) {
            this.audioManager.setStreamSolo(this.audioRoute.streamType, true);
            this.soloEnabled = true;
        }
        // Both flags are cleared first so setFirstOption and setSecondOption below see a change
        // and act.
        this.audioRoute.speakerOn = false;
        this.audioRoute.bluetoothOn = false;
        final int startCallWith = AppSettings.instance.getStartCallWith();
        InCallAudioManager.LOG.info("Will start call media on {}", startCallWith);
        // 1 starts on the speaker, 2 on Bluetooth when available, anything else on the earpiece
        // with speaker and Bluetooth off.
        switch (startCallWith) {
            case 1: {
                this.audioManager.setBluetoothScoOn(false);
                this.setFirstOption(true);
                break;
            }
            case 2: {
                if (this.audioRoute.isBluetoothAvailable()) {
                    this.setSecondOption(true);
                    this.audioManager.setSpeakerphoneOn(false);
                    break;
                }
                // no Bluetooth device available: fall through to the default route
            }
            default: {
                this.audioManager.setBluetoothScoOn(false);
                this.audioManager.stopBluetoothSco();
                this.audioManager.setSpeakerphoneOn(false);
                break;
            }
        }
        // The flags are read back from the audio manager, so they reflect what the system
        // accepted; audioLocked forces speakerOn to true.
        this.audioRoute.bluetoothOn = this.audioManager.isBluetoothScoOn();
        this.audioRoute.speakerOn = (this.audioManager.isSpeakerphoneOn() || AppFlags.audioLocked);
        // Default in-call volume is 80% of the stream maximum, truncated: a maximum of 7 gives 5.
        final int n2 = (int)(this.audioManager.getStreamMaxVolume(this.audioRoute.streamType) * 0.8f);
        final int int1 = this.prefs.getInt("inCallVolume", n2);
        this.audioManager.setStreamVolume(this.audioRoute.streamType, int1, 0);
        this.lastVolumeAdjust = SystemClock.elapsedRealtime();
        this.audioRoute.onCallStart();
        return true;
    }
    
    /**
     * A null argument drops all owners; otherwise only that owner is removed, and teardown happens
     * only when none remain.
     */
    public final synchronized void releaseCallState(final Object o) {
        if (o == null) {
            this.owners.clear();
        }
        else {
            this.owners.remove(o);
        }
        if (!this.owners.isEmpty()) {
            InCallAudioManager.LOG.info("There are still {} owners of in-call state: {}", this.owners.size(), this.owners);
            return;
        }
        InCallAudioManager.LOG.info("Leaving in-call state");
        this.audioRoute.onCallEnd();
        // Teardown steps share one try, so an exception skips the steps after it but the saved
        // settings are still restored below.
        try {
            if (this.soloEnabled) {
                this.audioManager.setStreamSolo(this.audioRoute.streamType, false);
                this.soloEnabled = false;
            }
            this.audioManager.setBluetoothScoOn(false);
            this.audioManager.stopBluetoothSco();
            if (this.audioFocusListener != null) {
                this.audioManager.abandonAudioFocus(this.audioFocusListener);
                this.audioFocusListener = null;
            }
            if (this.wifiLock != null) {
                this.wifiLock.release();
                this.wifiLock = null;
            }
            if (this.wakeLock != null) {
                this.wakeLock.release();
                this.wakeLock = null;
            }
        }
        catch (Exception ex) {
            InCallAudioManager.LOG.warn("An exception occurred while trying to leave in-call state", ex);
        }
        final boolean audioLocked = AppFlags.audioLocked;
        // Restore runs only if settings were saved, and clearing the flag afterwards makes the
        // next acquire save fresh values.
        if (this.prefs.getBoolean("didSaveAudioSettings", false)) {
            // The Wi-Fi policy, changed on every call start, is always restored; the ringer and
            // vibrate values only if this process changed the ringer during the call.
            Settings.System.putInt(this.context.getContentResolver(), "wifi_sleep_policy", this.prefs.getInt("savedWifiPolicy", 0));
            if (this.ringerChanged) {
                final AudioManager audioManager = this.audioManager;
                // Fallback 2 is the normal ringer mode, used if the saved value is missing.
                final int int1 = this.prefs.getInt("savedRingerMode", 2);
                audioManager.setRingerMode(int1);
                this.audioManager.setVibrateSetting(0, this.prefs.getInt("savedVibrateRing", 2));
                this.audioManager.setVibrateSetting(1, this.prefs.getInt("savedVibradeNotification", 0));
            }
            final AudioManager audioManager2 = this.audioManager;
            final int streamType = this.audioRoute.streamType;
            // Same 80% fallback as at call start, used only if no volume was saved.
            final int n = (int)(this.audioManager.getStreamMaxVolume(this.audioRoute.streamType) * 0.8);
            final int int2 = this.prefs.getInt("savedVolume", n);
            audioManager2.setStreamVolume(streamType, int2, 0);
            this.audioManager.setSpeakerphoneOn(this.prefs.getBoolean("savedSpeakerPhone", false));
            this.audioManager.setMode(this.prefs.getInt("savedMode", 0));
            final SharedPreferences.Editor edit = this.prefs.edit();
            edit.putBoolean("didSaveAudioSettings", false);
            edit.commit();
        }
        // Hold and mute are cleared whether or not saved settings were restored.
        this.audioRoute.holdOn = false;
        this.audioRoute.muted = false;
    }
    
    /**
     * A press more than 60 seconds after the last change only shows the volume UI without changing
     * it; a press within that window applies n and stores the new level as the in-call volume.
     * Example: last change at 30 s, press at 100 s: 30 + 60 < 100, so only the UI shows; another
     * press at 102 s changes the volume.
     */
    public final void adjustVolume(final int n) {
        final AudioManager audioManager = (AudioManager)this.context.getSystemService("audio");
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        if (this.lastVolumeAdjust + 60000L < elapsedRealtime) {
            this.lastVolumeAdjust = elapsedRealtime;
            // Direction 0 keeps the level; flag 1 shows the system volume UI.
            audioManager.adjustStreamVolume(this.audioRoute.streamType, 0, 1);
            return;
        }
        this.lastVolumeAdjust = elapsedRealtime;
        audioManager.adjustStreamVolume(this.audioRoute.streamType, n, 1);
        final int streamVolume = audioManager.getStreamVolume(this.audioRoute.streamType);
        final SharedPreferences.Editor edit = this.prefs.edit();
        edit.putInt("inCallVolume", streamVolume);
        edit.commit();
    }
    
    /**
     * No audio call is made here; the new flag is only published through CallState and the
     * broadcast.
     */
    public final void setMuted(final boolean muted) {
        this.audioRoute.muted = muted;
        this.context.sendBroadcast(new Intent("com.elderix.service.MEDIA_CHANGED"));
    }
    
    @Override
    public final void setSecondOption(final boolean bluetoothOn) {
        if (bluetoothOn != this.audioRoute.bluetoothOn) {
            try {
                if (bluetoothOn) {
                    this.audioManager.setBluetoothScoOn(true);
                    this.audioManager.startBluetoothSco();
                }
                else {
                    this.audioManager.setBluetoothScoOn(false);
                    this.audioManager.stopBluetoothSco();
                }
            }
            catch (NullPointerException ex) {
                InCallAudioManager.LOG.error("got exception", ex);
            }
            this.context.sendBroadcast(new Intent("com.elderix.service.MEDIA_CHANGED"));
        }
    }
    
    @Override
    public final void setFirstOption(final boolean speakerOn) {
        if (!AppFlags.audioLocked && speakerOn != this.audioRoute.speakerOn) {
            if (speakerOn != this.audioManager.isSpeakerphoneOn()) {
                this.audioManager.setSpeakerphoneOn(speakerOn);
            }
            this.audioRoute.speakerOn = speakerOn;
            this.context.sendBroadcast(new Intent("com.elderix.service.MEDIA_CHANGED"));
        }
    }
    
    /**
     * Returns false and sends nothing when hold is already in the requested state.
     */
    public final boolean setHold(final boolean holdOn) {
        if (this.audioRoute.holdOn == holdOn) {
            return false;
        }
        this.audioRoute.holdOn = holdOn;
        this.context.sendBroadcast(new Intent("com.elderix.service.MEDIA_CHANGED"));
        return true;
    }
    
    public final void clearRouteFlag() {
        this.audioRoute.routeFlag = false;
        this.context.sendBroadcast(new Intent("com.elderix.service.MEDIA_CHANGED"));
    }
    
    @Override
    public final CallState getSettings() {
        return this.audioRoute;
    }
}
