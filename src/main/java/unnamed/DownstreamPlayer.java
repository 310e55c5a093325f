/*
 * Owns the MediaRx playback thread and the gain stage shared by concrete players. The thread is
 * built in the constructor but only started by start; it runs the subclass playLoop, which pulls
 * frames from the current AudioProducer and sends them out through write. onStop is the loop's
 * state: noopRunnable before start, null while running, and the caller's callback once stop is
 * called. Producers are swapped under the object lock, so only the registered producer can be
 * released.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioTrack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class to implement audio playback driver for audio calls.
 */
public abstract class DownstreamPlayer {

    //==========================================================================
    // Static Fields
    //==========================================================================
    static final Logger logger = LoggerFactory.getLogger(DownstreamPlayer.class);

    protected static final short[] silenceFrame = new short[160];

    /**
     * Marks the not-running state; start treats any non-null onStop as permission to start the
     * thread.
     */
    public static final Runnable noopRunnable = new Runnable() {
        @Override
        public final void run() {
        }
    };

    //==========================================================================
    // Fields
    //==========================================================================
    public final CallContext config;
    private Thread thread;
    /**
     * Linear factor used by applyGain; it stays 1, with scaling disabled, when the configured gain
     * is 0 dB.
     */
    private final float gain;
    private final boolean gainEnabled;
    protected AudioProducer producer;
    protected transient Runnable onStop = noopRunnable;

    //==========================================================================
    // Initializers
    //==========================================================================
    public DownstreamPlayer(CallContext config) {
        this.config = config;
        this.thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                logger.info("Downstream (MediaRx) thread started");
                // Raised here so the whole playLoop runs at urgent audio priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                // An exception from playLoop is logged and ends the thread instead of propagating.
                try {
                    playLoop();
                } catch (Exception e) {
                    logger.warn("An error occurred in Downstream (MediaRx) thread", e);
                }
                logger.info("Downstream (MediaRx) thread terminated");
            }
        }, "MediaRx");

        // playback gain
        final float gainDb = AppSettings.instance.getSpeakerGain();
        // Exactly 0 dB skips scaling entirely; any other value, e.g. 6 dB, is converted to a
        // linear factor once here.
        if (gainDb == 0f) {
            gainEnabled = false;
            gain = 1f;
        } else {
            gainEnabled = true;
            gain = AppSettings.dbToLinear(gainDb);
        }
    }

    //===========================================================================
    // Public API
    //===========================================================================

    public int getFrameSize() {
        return 80;
    }

    public final void start() {
        // Starts only from the not-running state; clearing onStop first is what keeps playLoop
        // looping.
        if (onStop != null) {
            logger.info("Starting DownstreamPlayer (MediaRx) thread");
            onStop = null;
            thread.start();
        }
    }

    /**
     * Stops playback: clears the producer and hands the playback loop the callback to run once
     * it ends.
     */
    public final void stop(final Runnable onStop) {
        logger.error("DownstreamPlayer.stop(final Runnable onStop)");
        producer = null; // we use this to let the playback loop stop producing (graceful stop)
        this.onStop = onStop; // we use this to let the loop know and stop looping
    }

    public final boolean setProducer(AudioProducer producer) {
        synchronized (this) {
            final boolean result;
            // Returns whether the producer changed; setting the current one again is a no-op.
            if (this.producer == producer) {
                result = false;
            } else {
                this.producer = producer;
                result = true;
            }
            return result;
        }
    }

    public boolean releaseProducer(AudioProducer producer) {
        synchronized (this) {
            final boolean result;
            // Only the registered producer can detach itself, so an older pipeline cannot clear a
            // newer one.
            if (this.producer != producer) {
                logger.info("We have different audio producer already.");
                result = false;
            } else {
                this.producer = null;
                result = true;
            }
            return result;
        }
    }

    //==========================================================================
    // Private API
    //==========================================================================

    protected final void applyGain(short[] frameSamples, int frameLen) {
        if (gainEnabled) {
            int index = 0;
            final int max = index + frameLen;
            while (index < max) {
                // Scaled in float and clamped, e.g. gain 2.0 turns 20000 into 40000, stored as
                // 32767, and -20000 into -32768.
                final float sample = frameSamples[index] * gain;
                if (sample > Short.MAX_VALUE) {
                    frameSamples[index] = Short.MAX_VALUE;
                } else if (sample < Short.MIN_VALUE) {
                    frameSamples[index] = Short.MIN_VALUE;
                } else {
                    frameSamples[index] = (short) sample;
                }
                index += 1;
            }
        }
    }

    //==========================================================================
    // Abstract API
    //==========================================================================
    protected abstract void playLoop();

    protected abstract void write(short[] data, int index, int arrayLen);

    //==========================================================================
    // Public API (utility)
    //==========================================================================

    public static int computeBufferSize(int rate) {
        // Platform minimum in bytes for mono 16-bit output at this rate; its error results are
        // negative, so the floor below covers them too.
        final int minBuffer = AudioTrack.getMinBufferSize(rate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // At least 640 bytes, i.e. 320 samples of 2 bytes each.
        final int playBuffer = Math.max(minBuffer, 320 * 2);

        return playBuffer;
    }

}
