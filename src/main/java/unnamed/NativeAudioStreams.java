/*
 * Native stream set: a playback stream, plus a microphone sender built with the negotiated codec
 * and the telephone-event codec. start() begins playback first. stop() gives the sender a callback
 * that stops playback and then runs the caller's callback, so capture stops before playback.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeAudioStreams extends AudioStreams {
    private static final Logger log = LoggerFactory.getLogger(NativeAudioStreams.class);
    final NativePlaybackStream playback;
    private final NativeMicrophoneSender capture;

    // setGain to send DTMF
    public NativeAudioStreams(CallContext controller, Codec codec, Codec codec1, CallListener callListener, boolean isOutbound) {
        super();
        this.playback = new NativePlaybackStream(controller, codec, callListener, isOutbound);

        this.capture = new NativeMicrophoneSender(controller, codec, codec1, callListener);
    }

    @Override
    public final void start() {
        this.playback.start();
        this.capture.startCapture();
    }

    @Override
    public final void stop(Runnable runnable) {
        log.error("NativeAudioStreams.stop(final Runnable onStop)");
        Runnable onStop = new PlaybackStopTask(this, runnable);
        this.capture.setOnStop(onStop);
    }

    @Override
    public final void setGain(int gain) {
        this.capture.enqueueDigit(gain);
    }

    @Override
    public final void collectLatency(LatencyTracker latencyTracker) {
        if (this.playback != null) {
            latencyTracker.record(this.playback.stats);
        }
    }


    @Override
    public final void setCallback(AudioSettings dripsQuality) {
        // Settings go only to the capture sender, which keeps them as pending.
        this.capture.setPendingQuality(dripsQuality);
    }
}
