/*
 * Base for audio codecs: derives the frame length from clock rate and packet time, owns one
 * reusable pcm array, and offers the factory and time-scaling helpers. createCodec picks the
 * implementation by format, and each subclass supplies decode2 and encode2. nextFrame supplies the
 * audio played for a lost packet, by default the same zeroed array that clearPcmBuffer returns.
 * decimate and stretch shorten or lengthen a frame by one sample in 16, so a player can drain or
 * refill its jitter buffer. setStats must be called before any subclass method that counts into
 * stats.
 */
package unnamed;

import com.elderix.intandroid.xmpp.block.call.media.codec.OpusJniCodec;
import com.elderix.intandroid.xmpp.block.call.media.codec.SpeexJniCodec;
import com.elderix.intandroid.xmpp.block.call.media.codec.SpeexJniPreprocessor;
import com.elderix.intandroid.xmpp.block.call.media.codec.iLBCJniCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AudioCodec {

    //==============================================================================
    // Static Fields
    //==============================================================================
    private static final Logger logger = LoggerFactory.getLogger(AudioCodec.class);
    /**
     * Reading this flag also runs SpeexJniCodec's static initialization when this class is loaded.
     */
    public static final boolean speexEnabled = SpeexJniCodec.available;

    static {
        // reading the flag runs the static initialization of OpusJniCodec
        final boolean opusAvailable = OpusJniCodec.available;
    }

    //==============================================================================
    // Fields
    //==============================================================================
    public final Codec settings;
    public final int frameSize;
    public final byte payloadType;
    protected final short[] pcmBuffer;
    protected JitterStats stats;

    //==============================================================================
    // Initializers
    //==============================================================================
    public AudioCodec(Codec settings) {
        this.settings = settings;
        // Samples per frame, e.g. 8000 Hz and 20 ms give 8000 * 20 / 1000 = 160.
        this.frameSize = (settings.getClockRate() * settings.getPacketTime()) / 1000;
        this.payloadType = settings.getPayloadType();
        // Shared result buffer: clearPcmBuffer and nextFrame return this same array, so a caller
        // must use it before the next call.
        this.pcmBuffer = new short[frameSize];
    }

    //==============================================================================
    // EVENTS
    //==============================================================================

    public void onEvent(AudioSettings audioSettings) { }

    //==============================================================================
    // Public API
    //==============================================================================

    /**
     * Returns the frame of pcm played in place of a lost packet. Defaults to silence.
     */
    public short[] nextFrame() {
        return clearPcmBuffer();
    }

    public final short[] clearPcmBuffer() {
        Arrays.fill(pcmBuffer, (short) 0);
        return pcmBuffer;
    }

    public static short[] decimate(short[] pcm) {

        final int max = 15;
        final int inLength = pcm.length;
        // Drops the last sample of every block of 16, e.g. 160 samples give 10 * 15 + 0 = 150.
        final int outLength = inLength / 16 * max + inLength % 16;
        final short[] out = new short[outLength];

        for (int iIndex = 0, oIndex = 0; iIndex < inLength && oIndex < outLength; iIndex += max + 1, oIndex += max) {
            // The -1 stops each copy before the dropped sample; for 160 samples the last block
            // copies pcm[144..158] into out[135..149] and skips pcm[159].
            final int nrToCopy = Math.min(max, Math.min(inLength - iIndex - 1, outLength - oIndex));
            System.arraycopy(pcm, iIndex, out, oIndex, nrToCopy);
        }

        return out;
    }

    public static short[] stretch(short[] pcm) {

        final int max = 16;
        final int inLength = pcm.length;
        // Repeats the 16th sample of every full block, e.g. 160 samples give 10 * 17 = 170; a
        // partial tail block is copied without a repeat.
        final int outLength = inLength / 16 * 17 + inLength % 16;
        final short[] out = new short[outLength];

        for (int iIndex = 0, oIndex = 0; iIndex < inLength && oIndex < outLength;) {

            final int nrToCopy = Math.min(max, Math.min(inLength - iIndex, outLength - oIndex));
            System.arraycopy(pcm, iIndex, out, oIndex, nrToCopy);
            iIndex += nrToCopy;
            oIndex += nrToCopy;

            // The repeated value is the last sample just copied; the bound check skips the repeat
            // once the output is full.
            if (oIndex < outLength) {
                out[oIndex] = pcm[iIndex - 1];
                oIndex += 1;
            }
        }

        return out;
    }

    /**
     * Creates the codec implementation for the given codec settings, or null if unsupported.
     */
    public static AudioCodec createCodec(Codec codec) {
        // Returns null for any format without a case here, so callers must check the result.
        final AudioCodec result;
        switch (codec.getFormat()) {
            case ULAW:
                result = new UlawCodec(codec);
                break;
            case SPEEX:
                result = new SpeexJniCodec(codec);
                break;
            case iLBC:
                logger.info("iLBC selected");
                result = new iLBCJniCodec(codec);
                break;
            case OPUS:
                logger.info("Opus selected");
                result = new OpusJniCodec(codec);
                break;
            default:
                logger.warn("Unknown codec {}", codec.getEncodingName());
                result = null;
        }
        return result;
    }

    public void reset() {
    }

    /**
     * MediaRxPipeline calls this from its constructor, before any frame is decoded.
     */
    public final void setStats(JitterStats stats) {
        this.stats = stats;
    }

    //==============================================================================
    // Public API (codec specific)
    //==============================================================================

    /**
     * Decodes a frame of audio to pcm.
     */
    public abstract short[] decode2(ByteBuffer buf);

    /**
     * Encodes a frame of audio into a corresponding <code>payload</code> that contains the encoded
     * audio data.
     */
    public abstract int encode2(short[] pcm, byte[] payload);

    //==============================================================================
    // Public API (preprocessing)
    //==============================================================================

    /**
     * Creates the speex preprocessor for this codec's frames, or null if it is not available.
     */
    public AudioPreprocessor createPreprocessor() {
        final AudioPreprocessor result;
        // The preprocessor is sized to this codec's frame length and clock rate; the result is
        // null when native support is absent, and callers check for that.
        if (SpeexJniPreprocessor.available) {
            AppSettings.isFeatureEnabled();
            result = new SpeexJniPreprocessor(frameSize, settings.getClockRate());
        } else {
            result = null;
        }
        return result;
    }
}
