/*
 * Receive path where decoding, jitter buffering and playback run in native code. write filters
 * each packet by ssrc and payload type in Java, then hands the payload, sequence number and hold
 * flag to a native playback handle. start opens that handle once, sets gain and jitter thresholds,
 * and registers as the hub's audio sink; stop closes it and always runs the callback. The handle
 * doubles as the state, with a negative value meaning closed. Apart from pushes and invalid
 * packets, statistics come from the native side through getQualityStats.
 */
package unnamed;

import android.os.Process;

import com.elderix.intandroid.xmpp.block.call.media.NativeAudio;

import java.nio.ByteBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativePlaybackStream implements AudioSink {

    //==========================================================================
    // Static Fields
    //==========================================================================
    private static final Logger logger = LoggerFactory.getLogger(NativePlaybackStream.class);
    static final Logger qosLogger = LoggerFactory.getLogger("QoS");
    private static String streamTag = "NativeMediaRx";

    //==========================================================================
    // Fields
    //==========================================================================
    private final CancellableTask statsTask;
    public final JitterStats stats;
    private CallContext config;
    private final JitterBufferMode jitterConfig;
    private final Codec settings;
    private final CallListener rxHub;

    /**
     * Gain in fixed point with 256 as unity, e.g. a linear factor of 2.0 gives 512.
     */
    private final int playbackGain;
    /**
     * Copy target when the packet buffer exposes no backing array; it is larger than any accepted
     * 512-byte packet.
     */
    private final byte[] fallbackBuffer = new byte[1400];
    /**
     * Single reusable packet that write reloads for every buffer.
     */
    private final Packet packet;
    private final ThreadLocal<Boolean> priorityBoosted = new ThreadLocal<Boolean>();

    //==========================================================================
    // Initializers
    //==========================================================================
    public NativePlaybackStream(CallContext config, Codec settings, CallListener rxHub, boolean originateMode) {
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
        this.settings = settings;
        this.rxHub = rxHub;

        this.jitterConfig = originateMode ? AppSettings.instance.getJitterModeMobile() : AppSettings.instance.getJitterMode();
        this.packet = new Packet(ByteBuffer.allocate(512));
        packet.clear();

        final float gainDb = AppSettings.instance.getSpeakerGain();
        this.playbackGain = gainDb == 0f ? 256 : (int) (AppSettings.dbToLinear(gainDb) * 256);
    }

    //==========================================================================
    // Fields
    //==========================================================================
    private int playbackHandle = -1;
    /**
     * resyncing, resyncCountdown and lastSsrc hold the ssrc lock: true once locked, a countdown
     * starting at 4, and the ssrc being counted.
     */
    private boolean resyncing;
    private int resyncCountdown;
    private int lastSsrc;

    //==========================================================================
    // Public API
    //==========================================================================
    {
        // Instance initializer, run before the constructor body, so the lock starts released with
        // a full countdown.
        resyncing = false;
        resyncCountdown = 4;
    }

    public final void start() {
        if (playbackHandle < 0) {
            final int streamType = AppSettings.instance.getEffectiveCallStream();
            AppSettings.isFeatureEnabled();
            // The codec is chosen natively from the negotiated settings, so the native layer
            // decodes the payloads.
            final int codec = NativeAudio.instance.selectCodec(settings);
            final int channels = settings.getChannels();
            playbackHandle = NativeAudio.openPlayback(streamType,
                    codec,
                    channels,
                    true);
            // If opening fails the handle stays negative, so a later start can retry and write
            // drops every packet meanwhile.
            if (playbackHandle < 0) {
                logger.error("Device has no way to playback audio!!!");
            } else {
                NativeAudio.setPlaybackGain(playbackHandle, playbackGain);
                // The same lowWater, highWater and startDepth values that AdaptiveJitterBuffer
                // uses are given to the native buffer.
                NativeAudio.setJitterBufferMode(playbackHandle,
                        jitterConfig.lowWater,
                        jitterConfig.highWater,
                        jitterConfig.startDepth);
                // Without a hub, no sink is registered and no stats task runs.
                if (rxHub != null) {
                    rxHub.setAudioSink(this);
                    rxHub.networkGroup.scheduler.scheduleAfter(statsTask, 30 * 1000, true);
                }

                logger.info("Starting DownstreamPlayer ({}) thread", streamTag);
                // Each successful start releases the ssrc lock, so a new stream can be locked.
                resyncing = false;
            }
        }
    }

    /**
     * Stops playback and closes the native playback handle, then runs <code>onStop</code>.
     */
    public final void stop(final Runnable onStop) {
        logger.error("NativeMediaDownStream.stop(final Runnable onStop)");
        if (playbackHandle >= 0) {
            statsTask.cancel();
            if (rxHub != null) {
                rxHub.setAudioSink(null);
            }
            // The handle is copied and marked closed before the native close, so write already
            // sees -1.
            if (playbackHandle >= 0) {
                final int playbackHandle = this.playbackHandle;
                this.playbackHandle = -1;
                NativeAudio.closePlayback(playbackHandle);
            }
        }
        // onStop runs even when nothing was open.
        if (onStop != null) {
            onStop.run();
        }
    }

    //==========================================================================
    // Private API
    //==========================================================================
    @Override
    public final void write(ByteBuffer buf) {
        if (priorityBoosted.get() != Boolean.TRUE) {
            priorityBoosted.set(Boolean.TRUE);
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        }
        // Counts every buffer received, including those rejected below; getQualityStats overwrites
        // it with the native count.
        stats.packetsSent += 1L;
        if (buf.remaining() > 512 || !Packet.validate(buf)) {
            stats.bufferPushInvalid += 1L;
        } else {
            // decode rtp header
            packet.load(buf);
            // checks
            boolean accept = true;
            if (!packet.isValid()) {
                accept = false;
            } else {
                // Locked: a matching ssrc resets the countdown; other ssrcs are dropped at 3, 2
                // and 1, and the fourth mismatch, reaching 0, locks the new ssrc.
                if (resyncing) {
                    if (lastSsrc == packet.getSsrc()) {
                        resyncCountdown = 4;
                    } else if (--resyncCountdown > 0) {
                        accept = false;
                    } else {
                        resyncing = true;
                        lastSsrc = packet.getSsrc();
                        resyncCountdown = 4;
                    }
                } else {
                    // Not locked: packets are accepted; a new ssrc restarts the countdown at 4,
                    // and the fourth further packet with it locks.
                    if (lastSsrc == packet.getSsrc()) {
                        if (--resyncCountdown <= 0) {
                            resyncing = true;
                        }
                    } else {
                        lastSsrc = packet.getSsrc();
                        resyncCountdown = 4;
                    }
                }
            }
            // if we havent reject the packet, proceed with playback
            if (accept) {
                // Accepted packets that arrive while closed or carry another payload type are
                // dropped without being counted as invalid.
                if (playbackHandle < 0
                        || (byte) packet.getPayloadType() != settings.getPayloadType()) {
                    // if playback is closed or the packet has different payload type, bail out
                } else {
                    // Flag 1 tells the native side the call is on hold.
                    final int flags = config.getSettings().isOnHold() ? 1 : 0;
                    // push to native
                    final ByteBuffer arr = packet.buffer;
                    final int pos = packet.getOffset();
                    arr.position(pos);
                    // A payload offset at the limit gives a zero-length payload.
                    final boolean isDecodeValid = pos < arr.limit();
                    final int remaining = isDecodeValid ? arr.remaining() : 0;
                    final byte[] buffer;
                    final int offset;
                    // Heap buffers are passed without copying, using the backing array and its
                    // absolute offset; others are copied into fallbackBuffer starting at 0.
                    if (arr.hasArray()) {
                        buffer = arr.array();
                        offset = arr.arrayOffset() + arr.position();
                    } else {
                        buffer = fallbackBuffer;
                        offset = 0;
                        arr.get(buffer, 0, remaining);
                    }
                    final char seqno = packet.getSequence();
                    NativeAudio.playback(playbackHandle,
                            flags,
                            seqno,
                            buffer,
                            offset,
                            remaining);
                }
            } else {
                // invalid or rejected packet
                stats.bufferPushInvalid += 1L;
            }
        }
    }

    public final JitterStats getQualityStats() {
        // Zero means the native side filled all nine counters, which map in this fixed order; on
        // any other result the previous stats are returned unchanged.
        if (NativeAudio.getQualityStats(playbackHandle, qualityBuffer) == 0) {
            stats.packetsSent = qualityBuffer[0];
            stats.packetsMissingSent = qualityBuffer[1];
            stats.bufferPollLow = qualityBuffer[2];
            stats.bufferPollHigh = qualityBuffer[3];
            stats.bufferPollNormal = qualityBuffer[4];
            stats.bufferPollUnderrun = qualityBuffer[5];
            stats.decodeErrorFirst = qualityBuffer[6];
            stats.decodeErrorRedundancy = qualityBuffer[7];
            stats.bufferPushOutside = qualityBuffer[8];
        }
        return stats;
    }

    /**
     * Initialized before the constructor body despite its position, and reused on every call.
     */
    private final long[] qualityBuffer = new long[9];
}
