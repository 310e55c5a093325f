/*
 * Java stream set: a receive pipeline playing through the shared player and a microphone sender.
 * Both use one AudioCodec and one echo canceller made in start(). stop() chains the sender, the
 * player and the pipeline, then resets the codec and releases the canceller before the caller's
 * callback.
 */
package unnamed;

import android.os.Build;

import com.elderix.intandroid.xmpp.block.call.media.codec.AecJni;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OriginalAudioStreams extends AudioStreams {
    private static final Logger log = LoggerFactory.getLogger(OriginalAudioStreams.class);
    final AudioCodec sharedStreams;
    final DownstreamPlayer task;
    final MediaRxPipeline streamsD;
    private final MicrophoneSender streamsF;

    /**
     * Created in start() and released by ShutdownTask after both directions have stopped.
     */
    AecJni aec;

    // setGain to send DTMF
    public OriginalAudioStreams(CallContext controller, DownstreamPlayer task, AudioCodec codec, Codec teCodec, CallListener listener, boolean isOutbound) {
        super();
        this.sharedStreams = codec;
        this.task = task;
        this.streamsD = new MediaRxPipeline(controller, task, codec, listener, isOutbound);
        this.streamsF = new MicrophoneSender(controller, codec, teCodec, listener);
    }

    @Override
    public final void start() {
        int echoDelay;
        int sample_rate = this.sharedStreams.settings.getClockRate();
        int delay = AppSettings.instance.getAecDelay();
        // Follows the same order as computeEchoDelay, but always uses the non-native server value.
        // The estimate uses receive plus send frame sizes, with no buffer-size tiers. Example: 160
        // plus 160 samples at 8000 Hz give 40 ms, so 88.
        if (delay <= 0) {
            delay = ServerConfig.INSTANCE.getEchoDelay();
            if (delay < 0) {
                String device = Build.PRODUCT;
                int delaySize = ((this.streamsD.getFrameSize() + this.streamsF.frameSamples()) * 1000) / sample_rate;
                if (delaySize <= 309) {
                    if (delaySize <= 280) {
                        if (delaySize > 200) {
                            echoDelay = delaySize + 30;
                        } else if (delaySize > 180) {
                            echoDelay = delaySize + 40;
                        } else {
                            echoDelay = delaySize + 48;
                        }
                    } else {
                        echoDelay = delaySize;
                    }
                } else {
                    echoDelay = delaySize + -57;
                }
            } else {
                echoDelay = delay;
            }
        } else {
            echoDelay = delay;
        }
        // The canceller is set on both directions before either starts.
        this.aec = new AecJni(sample_rate, this.sharedStreams.frameSize, echoDelay);
        this.streamsD.setAec(this.aec);
        this.streamsF.setAec(this.aec);
        this.streamsD.start();
        this.streamsF.start();

    }

    @Override
    public final void stop(Runnable runnable) {
        log.error("OriginalAudioStreams.stop(final Runnable onStop)");
        // Built back to front, so each task wraps the next: the sender stops first and the
        // caller's callback runs last.
        Runnable onStop2 = new ShutdownTask(this, runnable);
        Runnable stopRx = new RxStopTask(this, onStop2);
        Runnable stopDown = new DownstreamStopTask(this, stopRx);
        if (this.streamsF != null) {
            this.streamsF.stop(stopDown);
        } else {
            stopDown.run();
        }
    }

    @Override
    public final void setGain(int gain) {
        this.streamsF.enqueueDigit(gain);
    }

    @Override
    public final void collectLatency(LatencyTracker latencyTracker) {
        if (this.streamsD != null) {
            latencyTracker.record(this.streamsD.stats);
        }
    }

    @Override
    public final void setCallback(AudioSettings settings) {
        this.sharedStreams.onEvent(settings);
    }
}
