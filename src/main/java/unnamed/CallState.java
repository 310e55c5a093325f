package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * In-call audio route: speaker, Bluetooth, hold and mute, plus the stream calls play on.
 * InCallAudioManager changes it; the Bluetooth flag also follows the SCO state the system reports
 * while a call runs.
 */
public final class CallState {
    private final Context context;
    public int streamType;
    public boolean speakerOn;
    public boolean bluetoothOn;
    public boolean holdOn;
    public boolean muted;
    public boolean routeFlag;
    private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            boolean on = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED) == AudioManager.SCO_AUDIO_STATE_CONNECTED;
            if (on != bluetoothOn) {
                bluetoothOn = on;
                context.sendBroadcast(new Intent("com.elderix.service.MEDIA_CHANGED"));
            }
        }
    };
    private boolean listening;

    public CallState(Context context) {
        this.context = context;
        this.streamType = AppSettings.instance.getEffectiveCallStream();
    }

    /**
     * Muting sends silence in place of the microphone, so it is always possible.
     */
    public static boolean canMute() {
        return true;
    }

    public final boolean isMuted() {
        return muted;
    }

    public final boolean isOnHold() {
        return holdOn;
    }

    public final boolean isSpeakerOn() {
        return speakerOn;
    }

    public final boolean isBluetoothOn() {
        return bluetoothOn;
    }

    /**
     * True when a Bluetooth headset is connected and can carry call audio, so the user has a
     * choice of audio source beyond the speaker toggle.
     */
    public final boolean isBluetoothAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return adapter != null && audioManager.isBluetoothScoAvailableOffCall()
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    public final void onCallStart() {
        if (!listening) {
            listening = true;
            context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        }
    }

    /**
     * Stops following the SCO state and picks up the call stream setting for the next call.
     */
    public final void onCallEnd() {
        if (listening) {
            listening = false;
            context.unregisterReceiver(scoReceiver);
        }
        bluetoothOn = false;
        streamType = AppSettings.instance.getEffectiveCallStream();
    }

    public final void reset() {
        speakerOn = false;
        bluetoothOn = false;
        holdOn = false;
        muted = false;
        routeFlag = false;
    }
}
