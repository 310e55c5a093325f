/*
 * Pure Java mu-law codec mapping one payload byte to one 16-bit sample and back, counting each
 * lost-packet frame as a decode skip.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * G.711 PCMU codec, non-native implementation.
 */
final class UlawCodec extends AudioCodec {

    //==========================================================================
    // Initializers
    //==========================================================================
    protected UlawCodec(Codec codec) {
        super(codec);
    }

    //==========================================================================
    // AudioCodec Interface
    //==========================================================================
    @Override
    public final short[] decode2(ByteBuffer buf) {
        final short[] result = this.pcmBuffer;
        // Consumes at most frameSize bytes and writes into the shared pcmBuffer, so the caller
        // gets the same array each call.
        final int length = Math.min(buf.remaining(), result.length);
        int i = 0;
        while (i < length) {
            result[i++] = UlawCodecUtil.decode(buf.get());
        }
        return result;
    }

    @Override
    public final int encode2(short[] pcm, byte[] data) {
        final int length = pcm.length;
        for (int i = 0; i < length; i++) {
            data[i] = UlawCodecUtil.encode(pcm[i]);
        }
        // One byte per sample, so data must hold at least pcm.length bytes.
        return length;
    }

    @Override
    public final short[] nextFrame() {
        // Needs setStats to have been called first, since stats is used here directly.
        stats.decodeSkip += 1L;
        return super.nextFrame();
    }

}
