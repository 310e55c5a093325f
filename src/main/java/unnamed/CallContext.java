/*
 * Owns one call's audio: it builds native or Java stream sets for the negotiated codec and plays
 * outbound ringing before those streams exist. Teardown runs through a chain of stop callbacks
 * that ends by releasing the call's audio state on the UI thread. A receiver for noisy-audio and
 * headset-plug broadcasts is registered in start() and removed in stop(), and it rebuilds the
 * streams after a route change. Static members handle the incoming ringtone, notification sounds
 * and vibration without needing an instance. The object's monitor guards instance state, and the
 * receiver and restart tasks take it too.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.xmpp.block.call.media.NativeAudio;

import java.io.FileInputStream;
import java.io.IOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CallContext extends CallComponent implements SettingsHost {
  static final Logger log = LoggerFactory.getLogger(Call.class);
  private final LatencyTracker latencyTracker = new LatencyTracker();

  private static MediaPlayer ringtonePlayer;
  private static Vibrator vibrator;
  private final BroadcastReceiver noisyReceiver = new NoisyReceiver(this);
  /**
   * Set by start() and cleared by stop(); ReceiverTask checks it so that no restart follows a
   * stopped call.
   */
  boolean receiverRegistered;
  private final Context appContext = ElderixApplication.getAppContext();
  /**
   * Stays null until start() runs, so RestartTask can tell a started call from one that is still
   * ringing.
   */
  Boolean useNative;

  private AudioStreams audioStreams;
  // Ringing is outbound audio played through a custom player handler.
    RingbackSampleSource ringingPlayer;
    /**
     * Delayed restart scheduled by ReceiverTask. start() and stop() cancel it, and while it is set
     * the receiver ignores new broadcasts.
     */
    CancellableTask pendingTask;
    /**
     * Kept so that streams created later, including after a restart, receive the last settings.
     */
    private AudioSettings callback;
    /**
     * Java playback player shared by ringing and the non-native call streams; ReceiverTask drops
     * it so the next user builds a new one.
     */
    DownstreamPlayer sharedCallback;

    public static int getPriority() {
        return 20;
    }
  public CallContext(Call owner) {
    super(owner);

  }

  @Override
  protected final void start() {
    // Ringing stops first because it uses the same playback path. The call audio state acquired
    // here is released by StopTask after teardown.
    synchronized (this) {
      this.stopRinging();
      InCallAudioManager.INSTANCE.acquireCallState(this);
      if (this.pendingTask != null) {
        this.pendingTask.cancel();
        this.pendingTask = null;
      }
      // Native audio is chosen only if it is enabled and the native engine starts. The choice then
      // also governs restarts of this call.
      this.useNative = AppSettings.instance.isNativeAudioActive() && NativeAudio.instance.start();
      this.createStreams();
      // The flag keeps a repeated start() from registering again. One receiver object serves both
      // actions, and a single unregisterReceiver call removes it.
      if (!this.receiverRegistered) {
        this.receiverRegistered = true;
        Context context = ElderixApplication.getAppContext();
        context.registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        context.registerReceiver(this.noisyReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
      }
    }
  }

  /**
   * Called by start() and by RestartTask, both under the monitor. The native branch takes raw
   * codecs, while the Java branch wraps the codec in an AudioCodec and reuses or creates the
   * shared player. Stored settings are applied before the streams start.
   */
  final void createStreams() {
    CodecNegotiator negotiator = this.call.getNegotiator();
    CallListener listener = this.call.getListener();
    Codec codec = negotiator.getNegotiatedCodec();
    Codec teCodec = negotiator.getTelephoneEventCodec();
    boolean outbound = this.call.isOutbound();
    if(this.useNative) {
        this.audioStreams = new NativeAudioStreams( this, codec, teCodec, listener, outbound);
    } else {
      AudioCodec streamsD = AudioCodec.createCodec(codec);

      if(this.sharedCallback == null){
        this.sharedCallback = new RingbackPlayer(this);
      }
      this.audioStreams = new OriginalAudioStreams( this, this.sharedCallback, streamsD, teCodec, listener, outbound);
    }
    if(this.callback != null) {
      this.audioStreams.setCallback(this.callback);
    }
    this.audioStreams.start();
  }

  @Override
  public final void stop() {
    // The stream teardown runs outside the lock and finishes through callbacks, ending with this
    // task.
    Runnable onStop = new StopTask(this);

    synchronized (this) {
      if (this.pendingTask != null) {
        this.pendingTask.cancel();
        this.pendingTask = null;
      }

      if (this.receiverRegistered) {
        this.receiverRegistered = false;
        // A failure here is only logged, so the streams below are still stopped.
        try {
          ElderixApplication.getAppContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {
          log.info("Cannot deregister audio becomes noisy receiver", e);
        }
      }
    }

    this.stopStreamsThen(onStop);
  }

  /**
   * Clears the field before stopping, so later calls see no streams. With no streams the callback
   * runs at once. Returns whether streams were stopped; the receiver passes a restart task here
   * instead of StopTask.
   */
  boolean stopStreamsThen(Runnable onStop) {
    boolean stopped;
    if (this.audioStreams != null) {
      AudioStreams streams = this.audioStreams;
      this.audioStreams = null;
      streams.stop(onStop);
      stopped = true;
    } else {
      onStop.run();
      stopped = false;
    }
    return stopped;
  }

  @Override
  public final void setGain(int digit) {
    // The streams queue the value as a DTMF digit; it is dropped when no streams exist.
    if(this.audioStreams != null) {
      this.audioStreams.setGain(digit);
    }
  }

  @Override
  public final synchronized void setCallback(AudioSettings audioSettings) {
    this.callback = audioSettings;
    if (this.audioStreams != null) {
      this.audioStreams.setCallback(audioSettings);
    }
  }

  public final synchronized void startRinging() {
    // Runs only when nothing rings and no call streams exist. It acquires the call audio state and
    // picks native or Java playback by the same test as start().
    if (this.ringingPlayer == null && this.audioStreams == null) {
      InCallAudioManager.INSTANCE.acquireCallState(this);
      if (AppSettings.instance.isNativeAudioActive() && NativeAudio.instance.start()) {
        this.ringingPlayer = new RingbackSampleSource(new RingDownstreamPlayer(this), "ringing-outbound.bin");
      } else {
        if(this.sharedCallback == null) {
          this.sharedCallback = new RingbackPlayer(this);
        }
        this.ringingPlayer = new RingbackSampleSource(this.sharedCallback, "ringing-outbound.bin");
      }
      this.ringingPlayer.restart();
    }

  }

  public final synchronized void stopRinging() {
    log.info("Attempting to stop outbound ringing...");
    if (this.ringingPlayer != null) {
      RingbackSampleSource ringbackSampleSource = this.ringingPlayer;
      try {
        // The field is cleared even if stop throws, so a later startRinging() can create a new
        // player.
        ringbackSampleSource.stop();
      } catch (Exception e) {
        log.warn("An error occurred while stopping ringing", e);
      }

      this.ringingPlayer = null;
    }
  }

    public final LatencySample[] getLatencySamples() {
    // The tracker returns its three-entry window, refilled on each call.
    return this.latencyTracker.getSamples();
  }

  public final void updateLatency() {
    if(this.audioStreams != null) {
      // Adds one sample from the current streams' jitter statistics; it does nothing before start
      // and after stop.
      this.audioStreams.collectLatency(this.latencyTracker);
    }
  }

  /**
   * Only one ringtone player exists, and later calls do nothing until releaseRingtone() clears it.
   * A null URI is only logged, and the silence URI neither sounds nor vibrates.
   */
  public static synchronized void playRingtone(Call call) {
    if (ringtonePlayer == null) {
      Uri uri = Ringtones.INSTANCE.resolveCall(call);
      if (uri == null) {
        log.warn("No default ringtone on da device");
      } else if (!uri.equals(Ringtones.SILENCE_URI)) {
        ringtonePlayer = new MediaPlayer();
        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
        Context context = ElderixApplication.getAppContext();
        AudioManager audioManager = (AudioManager) context.getSystemService("audio");

        try {
          if (!uri.getScheme().equalsIgnoreCase("file")) {
            ringtonePlayer.setDataSource(context, uri);
          } else {
            // File URIs are opened directly and handed over as a descriptor, and the stream is
            // closed afterwards.
            FileInputStream fileInputStream = new FileInputStream(uri.getPath());
            ringtonePlayer.setDataSource(fileInputStream.getFD());
            fileInputStream.close();
          }

          // With the ring stream muted the player is never prepared or started, which
          // releaseRingtone() allows for.
          if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.prepare();
            ringtonePlayer.start();
          }
        } catch (IOException e) {
          log.warn("Cannot play ringtone", e);
        }

        // Type 0 is the ringer type. Repeat index 2 loops the pattern from its third entry until
        // stopPlayback() or releaseRingtone() cancels it.
        if (shouldVibrate(audioManager, 0 /* ringer */)) {
          initVibrator(context);
          long[] dummy = new long[]{10, 200, 200, 300, 200, 400, 1500, 100};
          vibrator.vibrate(dummy, 2);
        }
      }
    }
  }

  public static synchronized void stopRingtone() {
    playNotification(null);
  }

  private static void initVibrator(Context context) {
    if (vibrator == null) {
      vibrator = (Vibrator) context.getSystemService("vibrator");
    }
  }

  /**
   * Silences the ringtone by setting its volume to zero and cancels vibration, but keeps the
   * player for releaseRingtone(). Returns whether a ringtone existed.
   */
  private static synchronized boolean stopPlayback() {
    boolean stopped;
    if (ringtonePlayer == null) {
      stopped = false;
    } else {
      ringtonePlayer.setVolume(0.0F, 0.0F);
      if (vibrator != null) {
        vibrator.cancel();
        vibrator = null;
      }

      stopped = true;
    }

    return stopped;
  }

  public static synchronized void releaseRingtone() {
    if (ringtonePlayer != null) {
      // a ringtone left unstarted while the ring stream was muted is not prepared, and stop()
      // throws on it
      if (ringtonePlayer.isPlaying())
        ringtonePlayer.stop();
      ringtonePlayer.release();
      ringtonePlayer = null;
    }

    if (vibrator != null) {
      vibrator.cancel();
      vibrator = null;
    }
  }


  /**
   * Each notification gets its own MediaPlayer, which CompletionReleaser frees when playback ends.
   * A player that never starts is released here.
   */
  public static synchronized void playNotification(Message2 message) {
    Context context = ElderixApplication.getAppContext();
    Uri uri = Ringtones.INSTANCE.resolveNotification(message);
    if (uri == null) {
      log.warn("No default ringtone on da device");
    } else if (!uri.equals(Ringtones.SILENCE_URI)) {
      MediaPlayer mediaPlayer = new MediaPlayer();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
      AudioManager audioManager = (AudioManager) context.getSystemService("audio");

      try {
        // With the notification stream muted, the player is released without loading the source.
        if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
          if (!uri.getScheme().equalsIgnoreCase("file")) {
            mediaPlayer.setDataSource(context, uri);
          } else {
            FileInputStream fileInputStream = new FileInputStream(uri.getPath());
            mediaPlayer.setDataSource(fileInputStream.getFD());
            fileInputStream.close();
          }

          mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
          mediaPlayer.setLooping(false);
          mediaPlayer.prepare();
          mediaPlayer.setOnCompletionListener(new CompletionReleaser());
          mediaPlayer.start();
        } else {
          mediaPlayer.release();
        }
      } catch (Exception e) {
        log.warn("Cannot play notification", e);
        mediaPlayer.release();
      }

      // Vibration depends on the ringer mode, not on the stream volume, so it can happen while no
      // sound plays.
      if (shouldVibrate(audioManager, 1)) {
        initVibrator(context);
        // Repeat -1 plays the pattern once.
        long[] dummy = new long[]{25, 100, 35, 100, 25, 100};
        vibrator.vibrate(dummy, -1);
      }
    }

  }

  /**
   * Before Jelly Bean the platform decides. Later versions vibrate for both types in vibrate mode
   * (1), only for the ringer type 0 in normal mode (2), and never in silent mode.
   */
  private static boolean shouldVibrate(AudioManager audioManager, int ring) {
    boolean vibrate;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      vibrate = audioManager.shouldVibrate(ring);
    } else {
      switch (audioManager.getRingerMode()) {
        case 1:
          vibrate = true;
          break;
        case 2:
          if (ring == 0) {
            vibrate = true;
          } else {
            vibrate = false;
          }
          break;
        default:
          vibrate = false;
      }
    }

    return vibrate;
  }

  /**
   * For -1 with a ringtone present, the ringtone is silenced instead of adjusting the volume. Any
   * other value, or -1 with no ringtone, goes to adjustVolume.
   */
  public static void endCall(int digit) {
    if (digit != -1 || !stopPlayback()) {
      InCallAudioManager.INSTANCE.adjustVolume(digit);
    }
  }

  public final void notifyEstablished(boolean established) {
    // Broadcasts only when setHold returns true, carrying the established event name and this
    // call's session id.
    if (InCallAudioManager.INSTANCE.setHold(established)) {
      Intent intent = new Intent("com.elderix.service.CALL_CHANGED");
      intent.putExtra("com.elderix.service.extra.NOTIFICATION_TYPE", CallEvent.Established.wireName);
      intent.putExtra("CALL_ID", this.call.sessionId);
      this.appContext.sendBroadcast(intent);
    }
  }

  @Override
  public final CallState getSettings() {
    return InCallAudioManager.INSTANCE.audioRoute;
  }

  public static void stopNotification() {
    InCallAudioManager.INSTANCE.clearRouteFlag();
  }

  public static void setMuted(boolean muted) {
    InCallAudioManager.INSTANCE.setMuted(muted);
  }

  @Override
  public final void setFirstOption(boolean first) {
    InCallAudioManager.INSTANCE.setFirstOption(first);
  }

  @Override
  public final void setSecondOption(boolean second) {
    InCallAudioManager.INSTANCE.setSecondOption(second);
  }
}
