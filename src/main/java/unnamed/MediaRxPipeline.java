/*
 * Java receive path for a call: packets arrive through write on the network thread and go into an
 * AdaptiveJitterBuffer. The player thread calls produce, which fetches one packet and gets it back
 * through onBufferState. There the payload is decoded, preprocessed, shortened or stretched by
 * buffer level, then passed by deliverPcm through gain, the echo canceller feed and on to the
 * player. When fetch yields nothing, silence is written instead. start wires hub, buffer and
 * player in that order, and stop undoes it.
 */
package unnamed;

import android.os.Process;

import com.elderix.intandroid.xmpp.block.call.media.codec.AecJni;

import java.nio.ByteBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MediaRxPipeline implements AudioProducer, BufferStateListener, AudioSink {

    //==========================================================================
    // Static Fields
    //==========================================================================
    private static final Logger logger = LoggerFactory.getLogger(MediaRxPipeline.class);
    static final Logger qosLogger = LoggerFactory.getLogger("QoS");

    //==========================================================================
    // Fields
    //==========================================================================
    private CallContext config;
    private AudioCodec codec;
    private DownstreamPlayer downstream;
    private AudioPreprocessor preprocessor;
    private short[] decodedPcm;

    /**
     * Scheduled in start and cancelled in stop; it formats the shared stats into a reused builder.
     */
    private final CancellableTask statsTask;
    /**
     * One stats object shared by the jitter buffer and the codec, so their counters add up in one
     * place.
     */
    public final JitterStats stats;
    private CallListener rxHub;

    //==========================================================================
    // Initializers
    //==========================================================================
    public MediaRxPipeline(CallContext config, DownstreamPlayer downstream, AudioCodec codec, CallListener rxHub, boolean originateMode) {
        this.stats = new JitterStats();
        this.statsTask = new CancellableTask() {
            private final StringBuilder text = new StringBuilder(256);

            @Override
            public final void run() {
                text.setLength(0);
                stats.appendTo(text);
            }
        };
        this.config = config;
        this.downstream = downstream;
        this.codec = codec;
        this.rxHub = rxHub;

        // jitter buffer
        final JitterBufferMode jbmode = originateMode ? AppSettings.instance.getJitterModeMobile() : AppSettings.instance.getJitterMode();
        // Field initializers run before this constructor body even though the fields are declared
        // below, so jitterBuffer can be assigned here.
        jitterBuffer = new AdaptiveJitterBuffer(jbmode);
        jitterBuffer.setStats(stats);
        codec.setStats(stats);
        // May be null when no native preprocessor exists; stop and onBufferState check for that.
        preprocessor = codec.createPreprocessor();
    }

    //==========================================================================
    // Fields
    //==========================================================================
    private final ThreadLocal<Boolean> priorityBoosted = new ThreadLocal<Boolean>();
    private AdaptiveJitterBuffer jitterBuffer;
    /**
     * Must be set through setAec before the first frame is delivered, because deliverPcm uses it
     * unconditionally.
     */
    private AecJni aec;

    //==========================================================================
    // Public API
    //==========================================================================
    public final void start() {
        // The sink is attached and the buffer armed before the player starts pulling, so the first
        // fetch finds its listener set.
        rxHub.setAudioSink(this);
        jitterBuffer.start(this, "MediaRx");
        downstream.setProducer(this);
        downstream.start();
        rxHub.networkGroup.scheduler.scheduleAfter(statsTask, 30 * 1000, true);
    }

    public final void stop(final Runnable onStop) {
        logger.error("MediaDownStream.stop(final Runnable onStop)");
        // Detaching first stops the player calling produce; with RingDownstreamPlayer this also
        // ends its loop.
        downstream.releaseProducer(this);
        statsTask.cancel();
        // Requests a flush, so stale packets are dropped and pushes are ignored until the next
        // fetch.
        jitterBuffer.reset();
        rxHub.setAudioSink(null);
        if (preprocessor != null) {
            preprocessor.close2();
        }
        if (onStop != null) {
            onStop.run();
        }
    }

    //==========================================================================
    // Package-private API
    //==========================================================================
    @Override
    public final void produce(DownstreamPlayer sink) {
        // false covers not playing, an empty buffer while buffering, and waiting for startDepth;
        // silence is still written so the player gets a frame. Misses before the buffer first
        // starts are not counted.
        if (!jitterBuffer.fetch()) {
            if (!jitterBuffer.isStarting()) {
                stats.decodeSkip += 1L;
                stats.packetsMissingSent += 1L;
            }
            deliverNext(true);
        }
    }

    public final int getFrameSize() {
        // Halves the byte size to get 16-bit samples, e.g. 640 bytes give 320.
        return DownstreamPlayer.computeBufferSize(codec.settings.getClockRate()) / 2;
    }

    //==========================================================================
    // Private API
    //==========================================================================
    @Override
    public final void write(ByteBuffer buf) {
        // The stored value is the Boolean.TRUE constant itself, so an identity comparison is
        // enough.
        if (priorityBoosted.get() != Boolean.TRUE) {
            priorityBoosted.set(Boolean.TRUE);
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        }
        jitterBuffer.push(buf);
    }

    @Override
    public final void onBufferState(BufferState state, Packet packet) {
        // An invalid packet comes from a gap or an underrun, and the codec's nextFrame supplies
        // the frame for it.
        if (!packet.isValid()) {
            deliverNext(false);
        } else if ((byte) packet.getPayloadType() != codec.payloadType) {
            // packets of another payload type are ignored
        } else {
            final ByteBuffer buf = packet.buffer;
            final int pos = packet.getOffset();
            // A packet with no payload after its header is handled like a lost packet.
            if (pos >= buf.limit()) {
                deliverNext(false);
            } else {
                buf.position(pos);
                if (config.getSettings().isOnHold()) {
                    // On hold, a zero-filled frame allocated once is played instead of decoding.
                    if (decodedPcm == null) {
                        decodedPcm = new short[codec.frameSize];
                    }
                    deliverPcm(decodedPcm);
                } else {
                    // decode
                    short[] pcm = codec.decode2(buf);
                    // A null decode writes nothing, so this produce call leaves no frame for the
                    // player.
                    if (pcm == null) {
                        logger.info("No packet decoded");
                    } else {
                        // process
                        if (preprocessor != null) {
                            preprocessor.process2(pcm);
                        }
                        // adjust
                        switch (state) {
                            case BUFFER_HIGH:
                                pcm = AudioCodec.decimate(pcm);
                                break;
                            case BUFFER_LOW:
                                pcm = AudioCodec.stretch(pcm);
                                break;
                            default:
                                break;
                        }
                        deliverPcm(pcm);
                    }
                }
            }
        }
    }

    private void deliverNext(boolean silence) {
        // true gives plain silence; false asks the codec for its lost-packet frame.
        deliverPcm(silence ? codec.clearPcmBuffer() : codec.nextFrame());
    }

    private void deliverPcm(short[] pcm) {
        final int pcmLength = pcm.length;

        // Gain is applied in place before the echo canceller sees the frame, so its reference
        // matches what is played.
        downstream.applyGain(pcm, pcmLength);

        try {
            // If interrupted, the frame is dropped and the interrupt flag is kept for the thread
            // to notice.
            aec.feedPlayback(pcm);
        } catch (InterruptedException e) {
            // restore interrupted status and drop the frame
            Thread.currentThread().interrupt();
            return;
        }

        downstream.write(pcm, 0, pcmLength);
    }

    public final void setAec(AecJni aec) {
        this.aec = aec;
    }
}
