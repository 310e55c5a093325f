/*
 * Encodes and decodes Opus through a native handle. The static block marks the codec available
 * only when the library loaded and native init() returned true, and it picks one encoder
 * complexity from the CPU tier for all instances. The constructor opens a handle and applies
 * quality 6 with that complexity. decode2 and nextFrame write into the shared pcmBuffer and
 * classify each native result into partial, concealed or failed stats. After reset(), encode2
 * returns 0 and the decode paths return null.
 */
package com.elderix.intandroid.xmpp.block.call.media.codec;

import com.elderix.intandroid.xmpp.block.call.media.NativeAudio;

import java.nio.ByteBuffer;

import unnamed.AudioCodec;
import unnamed.AudioPreprocessor;
import unnamed.AudioSettings;
import unnamed.Codec;
import unnamed.CpuInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OpusJniCodec extends AudioCodec {
    public static final boolean available;
    private static final Logger LOG = LoggerFactory.getLogger(OpusJniCodec.class);
    private static final int complexity;

    static {
        boolean a;
        if (NativeAudio.jniLoaded) {
            try {
                if (init()) {
                    a = true;
                } else {
                    LOG.error("Cannot init libopus");
                    a = false;
                }
            } catch (Error e) {
                LOG.error("Cannot load libopus", e);
                a = false;
            }
        } else {
            a = false;
        }
        available = a;
        int c;
        // SHIT, NORMAL and HIGH map to 1, ARMV7 to 3, DUAL_CORE to 6, and any other tier to 10.
        switch (CpuInfo.INSTANCE.tier) {
            case SHIT:
            case NORMAL:
            case HIGH:
                c = 1;
                break;
            case ARMV7:
                c = 3;
                break;
            case DUAL_CORE:
                c = 6;
                break;
            default:
                c = 10;
                break;
        }
        complexity = c;
    }

    private final int handle;
    private final int frameSize2;
    private boolean opened;
    private byte[] scratchBuffer;

    public OpusJniCodec(final Codec iface) {
        super(iface);
        // frameSize2 holds iface.getChannels() and is the threshold updateStats compares decode
        // results against; frameSize passed below comes from AudioCodec.
        frameSize2 = iface.getChannels();
        handle = openCodec(frameSize2, frameSize);
        if (handle < 0) {
            // Construction fails with a RuntimeException rather than leaving an unusable codec, so
            // callers must be ready for it.
            throw new RuntimeException("Cannot obtain native Speex handle");
        }
        opened = true;
        adjust(handle, 6f, complexity);
    }

    private static native int openCodec(int channels, int frameFize);

    private static native int encode(int speexHandle, short[] samples, byte[] data);

    private static native int decode(int speexHandle, byte[] data, int offset, int length, short[] samples);

    private static native int closeCodec(int speexHandle);

    private static native void adjust(int speexHandle, float qualityF, int c);

    private static native boolean init();

    @Override
    public final void onEvent(final AudioSettings e) {
        // Quality follows the settings event, but complexity stays the static tier-based value.
        adjust(handle, e.quality, complexity);
        super.onEvent(e);
    }

    @Override
    public final int encode2(final short[] buf, final byte[] dst) {
        if (opened) {
            final int len = encode(handle, buf, dst);
            if (len < 0) {
                LOG.warn("Encode error {} occurred", len);
            } else {
                return len;
            }
        }
        return 0;
    }

    /**
     * Results at or above frameSize2 count nothing. From 0 up to frameSize2 - 1 counts as partial,
     * -1 as concealed and any other negative as failed; with frameSize2 = 2, a result of 1 is
     * partial and -3 is failed.
     */
    private void updateStats(final int len) {
        if (len >= this.frameSize2) {
            return;
        }
        if (len >= 0) {
            stats.partialCount++;
        } else if (len == -1) {
            stats.concealedCount++;
        } else {
            stats.failedCount++;
        }
    }

    @Override
    public final short[] decode2(final ByteBuffer buf) {
        if (!opened) {
            return null;
        }
        final byte[] bytes;
        final int offset;
        final int len = buf.remaining();
        // Heap buffers are passed directly, starting at arrayOffset + position, and their position
        // is left unchanged. Direct buffers are copied out with get(), which advances their
        // position.
        if (buf.hasArray()) {
            bytes = buf.array();
            offset = buf.arrayOffset() + buf.position();
        } else {
            if (scratchBuffer == null || scratchBuffer.length < len) {
                // The scratch array starts at 1400 bytes or more, grows only for a larger packet
                // and is reused afterwards.
                scratchBuffer = new byte[Math.max(1400, len)];
            }
            bytes = scratchBuffer;
            buf.get(bytes, 0, len);
            offset = 0;
        }
        // pcmBuffer is returned whatever the decode result, and it is the same array on every
        // call.
        updateStats(decode(handle, bytes, offset, len, pcmBuffer));
        return pcmBuffer;
    }

    @Override
    public final short[] nextFrame() {
        if (opened) {
            // A null packet with length 0 asks the native decoder to produce a frame without input
            // data.
            updateStats(decode(handle, null, 0, 0, pcmBuffer));
            return pcmBuffer;
        }
        return null;
    }

    @Override
    public final AudioPreprocessor createPreprocessor() {
        return null;
    }

    @Override
    public final void reset() {
        // Clearing opened before closing makes a second reset, such as from finalize, a no-op.
        if (opened) {
            opened = false;
            closeCodec(handle);
            super.reset();
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        reset();
        super.finalize();
    }
}
