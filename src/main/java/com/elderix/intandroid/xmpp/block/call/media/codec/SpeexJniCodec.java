/*
 * Encodes and decodes Speex through a native handle whose availability simply mirrors
 * NativeAudio.jniLoaded. The handle is opened with a tier-derived control value that is lowered by
 * 2 when soft AEC is active, then tuned to quality 6, complexity 2 with VAD on. decode2 falls back
 * to AudioCodec.nextFrame() when native decoding fails. nextFrame() maps native status codes onto
 * stats and retries one status once before falling back. reset() calls the base reset before
 * closing the handle.
 */
package com.elderix.intandroid.xmpp.block.call.media.codec;

import com.elderix.intandroid.xmpp.block.call.media.NativeAudio;

import java.nio.ByteBuffer;

import unnamed.AppSettings;
import unnamed.AudioCodec;
import unnamed.AudioPreprocessor;
import unnamed.AudioSettings;
import unnamed.Codec;
import unnamed.CpuInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SpeexJniCodec extends AudioCodec {
    public static final boolean available;
    private static final Logger LOG = LoggerFactory.getLogger(SpeexJniCodec.class);

    static {
        available = NativeAudio.jniLoaded;

    }

    private final int handle;
    private final int frameSize3;
    private boolean opened;
    private byte[] scratchBuffer;

    public SpeexJniCodec(final Codec iface) {
        super(iface);
        // frameSize3 holds the channel count and is passed as the channels argument of openCodec.
        frameSize3 = iface.getChannels();
        final int aggCtl = CpuInfo.INSTANCE.tier.value;
        // A tier value v becomes v - 2 when soft AEC is active and stays v otherwise.
        handle = openCodec(AppSettings.instance.isSoftAecActive() ? (aggCtl - 2) : aggCtl, frameSize3);
        if (handle < 0) {
            throw new RuntimeException("Cannot obtain native Speex handle");
        }
        opened = true;
        adjust(handle, 6f, 2, true);
    }

    private static synchronized native int openCodec(int aggCtl, int channels);

    private static native int encode(int speexHandle, short[] samples, byte[] data);

    private static native int decode(int speexHandle, byte[] data, int offset, int length, short[] samples);

    private static synchronized native int closeCodec(int speexHandle);

    private static native void adjust(int speexHandle, float qualityF, int complexity, boolean vad);

    @Override
    public final void onEvent(final AudioSettings e) {
        // Settings complexity is lowered by one and clamped at zero: 3 becomes 2, and 0 stays 0
        // rather than -1.
        final int complexity = Math.max(0, e.complexity - 1);
        adjust(handle, e.quality, complexity, e.perceptual);
        super.onEvent(e);
    }

    /**
     * Decodes with a null packet and zero length, which is how nextFrame requests a frame without
     * received data.
     */
    private static int concealLoss(final int handle, final short[] dst) {
        return decode(handle, null, 0, 0, dst);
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

    @Override
    public final short[] decode2(final ByteBuffer buf) {
        if (!opened) {
            return null;
        }
        final byte[] bytes;
        final int offset;
        final int len = buf.remaining();
        // The array path leaves buf's position unchanged, while the copy path below consumes the
        // bytes; scratchBuffer is at least 1400 bytes and grows only for larger packets.
        if (buf.hasArray()) {
            bytes = buf.array();
            offset = buf.arrayOffset() + buf.position();
        } else {
            if (scratchBuffer == null || scratchBuffer.length < len) {
                scratchBuffer = new byte[Math.max(1400, len)];
            }
            bytes = scratchBuffer;
            buf.get(bytes, 0, len);
            offset = 0;
        }
        final int conceal = decode(handle, bytes, offset, len, pcmBuffer);
        // A negative result returns the base class frame instead of pcmBuffer, and no stats
        // counter changes on this path.
        if (conceal < 0) {
            LOG.warn("Native decode failed error = {}", conceal);
            return super.nextFrame();
        }
        return pcmBuffer;
    }

    @Override
    public final short[] nextFrame() {
        if (!opened) {
            return null;
        }
        short[] result = null;
        final int conceal = concealLoss(handle, pcmBuffer);
        // -1 counts as failed and uses the base frame, 0 counts as concealed, 1 as partial, and
        // any unlisted code is logged and falls back to the base frame.
        switch (conceal) {
            case -1:
                stats.failedCount++;
                result = super.nextFrame();
                break;
            case 0:
                stats.concealedCount++;
                result = pcmBuffer;
                break;
            case 1:
                stats.partialCount++;
                result = pcmBuffer;
                break;
            // -2 triggers exactly one more concealLoss call: a non-negative retry counts as
            // concealed, while a negative one falls back without incrementing failedCount.
            case -2:
                stats.retryCount++;
                final int err = concealLoss(handle, pcmBuffer);
                if (err >= 0) {
                    stats.concealedCount++;
                    result = pcmBuffer;
                } else {
                    result = super.nextFrame();
                }
                break;
            default:
                LOG.warn("JNI returned unknown status {}", conceal);
                result = super.nextFrame();
        }
        return result;
    }

    @Override
    public final AudioPreprocessor createPreprocessor() {
        return null;
    }

    @Override
    public final void reset() {
        // Clearing opened before closeCodec makes repeated resets, including the one from
        // finalize, close the handle only once.
        if (opened) {
            super.reset();
            opened = false;
            closeCodec(handle);
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        reset();
        super.finalize();
    }
}
