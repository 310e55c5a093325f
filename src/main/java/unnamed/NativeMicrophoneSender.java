/*
 * Capture and encoding run in a native audio layer reached through an integer handle; this class
 * only numbers the encoded bytes and sends them. startCapture opens the handle, applies gain and
 * any pending encoder quality, then starts the thread, which loops while the handle is open and no
 * stop callback is set. DTMF comes from DtmfSender.pollFrame, which takes the frame slot while a
 * digit event is under way. The inherited ssrc, sequence and timestamp number both kinds of
 * packet. On exit the thread closes the handle and runs the stop callback.
 */
package unnamed;

import android.os.Process;

import com.elderix.intandroid.xmpp.block.call.media.NativeAudio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Very long story. In a nutshell this class is a media transmitter.
 * It is responsible for recording audio and encoding it with the proper codec
 * before sending it over a network
 */
public final class NativeMicrophoneSender extends DtmfSender {

  final static Logger log = LoggerFactory.getLogger(NativeMicrophoneSender.class);
  final CallState callState;
  private final Thread thread;

  private final int captureGain;
  private CallContext session;
  /**
   * -1 means not open; the loop runs only while this is 0 or more, so the thread must start after
   * a successful open.
   */
  int captureHandle = -1;    //int handle of opened capture

  private AudioSettings pendingQuality = null;
  /**
   * Any non-null value ends the capture loop on its next pass.
   */
  Runnable onStop = null;

  /**
   * Create a media up stream
   * @param codec   the audio codec to stream
   * @param payloadCodec   dtmf codec
   * @param callListener    the audio listener that will receive the data
   */
  public NativeMicrophoneSender(final CallContext session, final Codec codec, Codec payloadCodec, final CallListener callListener) {
    super(codec, payloadCodec, callListener);
    new ArrayBlockingQueue<Integer>(512);
    this.session = session;
    callState = session.getSettings();
    this.thread = new Thread(new Runnable() {
      public void run() {
        log.info("Media Tx thread started");
        try {
          log.info("{} thread started", "NativeMediaTx");
          Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

          final byte[] encodedData = new byte[1400];
          final Packet outPacket = new Packet(codec.getPayloadType(), encodedData);

          try {
            int packets = 0;
            while (onStop == null && captureHandle >= 0) {
              // Mute and hold are passed to native capture as flag 1 instead of zeroing samples
              // here.
              final boolean muteOrSilent = callState.isMuted() || callState.isOnHold();
              final int len = NativeAudio.capture(captureHandle, muteOrSilent ? 1 : 0, encodedData, 0, 1400);

              // With no selected remote, captured data is dropped and neither DTMF nor the
              // counters advance.
              if (sink != null && sink.hasSelectedRemote()) {
                // True for each of a digit's 13 frames, whether a packet is sent or not; gap
                // frames return false, so audio goes out during them.
                if (pollFrame()) {
                  continue;
                }

                // nothing captured: keep sequence and timestamp advancing
                if (len <= 0) {
                  ++sequence;
                  timestamp += frameSize;
                  continue;
                }

                ++packets;
                if ((packets & 0xFF) == 0xFF)
                  log.trace("sent @{}", packets);

                // The timestamp is set before it is advanced, so the first packet carries the
                // starting value.
                outPacket.setSsrc(ssrc);
                outPacket.setSequence(sequence++);
                outPacket.setTimestamp(timestamp);
                outPacket.setPayload(encodedData, len);
                sink.sendData(outPacket.buffer);
                timestamp += frameSize;
                continue;
              }
            }
          } finally {
            // Runs however the loop ended: by stop, by a closed handle or by an exception.
            if (captureHandle >= 0) {
              NativeAudio.closeCapture(captureHandle);
              captureHandle = -1;
            }
            if (onStop != null) {
              onStop.run();
            }
          }
        } catch (Exception e) {
          log.warn("An error occurred in media Tx thread", e);
        }
        log.info("{} thread terminated", "NativeMediaTx");
      }
    }, "NativeMediaTx");
    thread.setPriority(Thread.MAX_PRIORITY);

    final float micGain = AppSettings.instance.getMicGain();
    // Gain becomes an integer scaled by 256: a setting of 0 gives 256, and a linear factor of 2.0
    // from dbToLinear would give 512.
    captureGain = micGain == 0 ? 256 : (int) (256.0 * AppSettings.dbToLinear(micGain));
  }

  public final void startCapture() {
    // The thread reads callState on every pass, so a missing one fails here before anything opens.
    if (callState == null) throw new NullPointerException("NativeMediaUpStream mediaState == null");
    final boolean hardwareAec = AppSettings.instance.isHardwareAecActive();
    final boolean softAec = AppSettings.instance.isSoftAecActive();
    AppSettings.isFeatureEnabled();

    final int bufferSize = NativeAudio.instance.getBufferSize();
    final int codec = NativeAudio.instance.selectCodec(this.codec);
    // The codec id comes from NativeAudio.selectCodec; the returned handle is negative on failure.
    this.captureHandle = NativeAudio.openCapture(codec, this.codec.getChannels(), hardwareAec, softAec, bufferSize, true);

    // On failure the thread is never started and the session's notification is stopped.
    if (captureHandle < 0) {
      log.error("Device has no way to record audio!!!");
      session.stopNotification();
      return;
    }

    NativeAudio.setCaptureGain(captureHandle, captureGain);
    // Quality requested before the handle opened is applied now, once.
    if (pendingQuality != null) {
      NativeAudio.adjustEncoderQuality(captureHandle, pendingQuality.quality, pendingQuality.complexity, pendingQuality.perceptual);
      pendingQuality = null;
    }
    //and start capturing loop
    thread.start();
  }

  /**
   * Only stores the callback; the thread notices it on its next pass and runs it after closing the
   * handle.
   */
  public final void setOnStop(Runnable onStop) {
    log.trace("MediaUpStream.stop(final Runnable onStop)");
    this.onStop = onStop;
  }

  /**
   * With an open handle the quality goes straight to the encoder; otherwise startCapture applies
   * it later.
   */
  public final void setPendingQuality(AudioSettings quality) {
    pendingQuality = quality;
    if (captureHandle >= 0) {
      NativeAudio.adjustEncoderQuality(captureHandle, quality.quality, quality.complexity, quality.perceptual);
      return;
    }
    pendingQuality = quality;
  }

}
