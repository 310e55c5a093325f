/*
 * Loops a ringback clip through a DownstreamPlayer, one frame per produce call. The clip is
 * decoded into a static buffer shared by all instances and loaded lazily on the first produce;
 * resetLoopLength forces a reload. Each instance keeps only its own read position. restart
 * attaches the instance to the player and stop detaches it.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Produces ringback audio for the downstream player by looping samples loaded from an audio resource.
 */
public final class RingbackSampleSource implements AudioProducer {
    private final static Logger log = LoggerFactory.getLogger(RingbackSampleSource.class);

    /**
     * 0 means no samples are loaded; otherwise it is a whole number of frames.
     */
    private static int loopLength; // how many samples should we take from the samples array
    /**
     * Holds at most 32768 samples; longer clips are cut.
     */
    private static final short[] samples = new short[32768];

    private final DownstreamPlayer owner;
    private final String samplePath;
    private int position;

    /**
     * @param mediaDownstreamPlayer downlink audio player we are related to
     * @param samplePath path to the audio file
     */
    public RingbackSampleSource(DownstreamPlayer mediaDownstreamPlayer, String samplePath) {
        this.owner = mediaDownstreamPlayer;
        this.samplePath = samplePath;
    }

    /**
     * Rewinds to the start, then registers with the player and starts it.
     */
    public final void restart() {
        position = 0;
        owner.setProducer(this);
        owner.start();
    }

    /**
     * Updates the producer so that it is not used anymore.
     */
    public final void stop() {
        owner.releaseProducer(this);
    }

    public static final void resetLoopLength() {
        loopLength = 0;
    }

    private static boolean loadSamples(DownstreamPlayer mediaDownstreamPlayer, String samplePath, int frameSamples) {
        final InputStream is = AudioResources.openAudio(samplePath);
        if (is == null) {
            log.warn("Cannot open audio sample {} - will stop ringback stream", samplePath);
        } else
            try {
                // Two bytes per sample, so up to 65536 bytes are read; the loop repeats until the
                // buffer is full or the stream ends.
                final byte buf[] = new byte[samples.length << 1];
                final int bufLen = buf.length;
                int pos;
                int len;
                for (pos = 0; pos < bufLen; pos += len) {
                    len = is.read(buf, pos, bufLen - pos);
                    if (len < 0)
                        break;
                }

                // Drops an odd trailing byte so only whole samples are decoded.
                final int byteCount = pos & ~1;
                // ByteBuffer defaults to big-endian, so the clip is read as big-endian 16-bit
                // samples.
                final ShortBuffer sb = ByteBuffer.wrap(buf, 0, byteCount).asShortBuffer();
                int samplesDecoded = byteCount >> 1;
                sb.get(samples, 0, samplesDecoded);

                // Rounded down to whole frames: 10000 samples with 160-sample frames give 9920,
                // throwing away 80.
                loopLength = samplesDecoded - (samplesDecoded % frameSamples);
                log.info("We threw away {} audio samples from ringback audio buffer", samplesDecoded - loopLength);
                try {
                    is.close();
                } catch (Exception ignored) {}
                if (samplesDecoded == 0)
                    return false;

                // Gain applies to every decoded sample, including those beyond loopLength.
                mediaDownstreamPlayer.applyGain(samples, samplesDecoded);
                return true;
            } catch (IOException ioe) {
                log.warn("Unexpected error occurred", ioe);
            }
        return false;
    }

    /**
     * Writes the next frame of the looped ringback samples to the player.
     */
    @Override
    public final void produce(DownstreamPlayer mediaDownstreamPlayer) {
        // Check, lock, then check again so only one caller loads the shared samples; a failed load
        // detaches this producer.
        if (loopLength == 0) {
            synchronized (RingbackSampleSource.class) {
                if (loopLength == 0) {
                    if (! loadSamples(mediaDownstreamPlayer, samplePath, mediaDownstreamPlayer.getFrameSize())) {
                        stop();
                        return;
                    }
                }
            }
        }

        final int frameSize = mediaDownstreamPlayer.getFrameSize();
        int len = frameSize;
        final int pos = position;
        // Because loopLength is a multiple of the frame size, this branch writes a full last
        // frame: at position 9760 of 9920, len stays 160 and position wraps to 0.
        if (pos + len >= loopLength) {
            len = loopLength - pos;
            position = 0;
            mediaDownstreamPlayer.write(samples, pos, len);
        } else {
            position += len;
            mediaDownstreamPlayer.write(samples, pos, len);
        }
    }
}
