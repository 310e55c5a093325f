/*
 * Encodes and decodes iLBC through a native handle whose mode depends on the negotiated packet
 * time. Encoding accepts only buffers of exactly frameSize samples. Decoding accepts only packets
 * of exactly packetSize bytes and conceals anything else through nextFrame(). reset() closes the
 * handle once, and finalize calls it as a fallback.
 */
package com.elderix.intandroid.xmpp.block.call.media.codec;

import com.elderix.intandroid.xmpp.block.call.media.NativeAudio;

import java.nio.ByteBuffer;

import unnamed.AudioCodec;
import unnamed.Codec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class iLBCJniCodec extends AudioCodec {
    private static final Logger LOG = LoggerFactory.getLogger(iLBCJniCodec.class);

    static {
        // Reading NativeAudio.jniLoaded forces NativeAudio's static block, which loads the native
        // library before openCodec can be called.
        boolean a = NativeAudio.jniLoaded;
    }

    private final byte[] packetBuffer;
    private final int handle;
    private final int packetSize;
    private boolean opened;

    public iLBCJniCodec(final Codec iface) {
        super(iface);
        // A packet time of 30 selects the large mode with 50-byte packets; any other value, such
        // as 20, selects 38-byte packets.
        final boolean large = iface.getPacketTime() == 30;
        packetSize = large ? 50 : 38;
        packetBuffer = new byte[packetSize];
        handle = openCodec(large);
        if (handle < 0) {
            throw new RuntimeException("Cannot allocate native iLBC handle");
        }
        opened = true;
    }

    private static synchronized native int openCodec(boolean large);

    private static synchronized native void closeCodec(int ilbcHandle);

    private static native int decode(int ilbcHandle, byte[] packet, int offset, int length, short[] dst);

    private static native int encode(int ilbcHandle, short[] src, byte[] packetOut);

    @Override
    public final int encode2(final short[] buf, final byte[] dst) {
        if (!opened) {
            return 0;
        }
        // Returns 0 for a closed codec or a wrongly sized frame; otherwise the native result is
        // returned unchecked.
        if (buf.length != frameSize) {
            LOG.warn("Unacceptable PCM16");
            return 0;
        }
        return encode(handle, buf, dst);
    }

    /**
     * A packet of the wrong size is treated as lost and concealed.
     */
    @Override
    public final short[] decode2(final ByteBuffer buf) {
        if (!opened) {
            return null;
        }
        final int len = buf.remaining();
        if (len != packetSize) {
            LOG.info("Invalid size for incoming packet {}", len);
            return nextFrame();
        }
        // get() consumes exactly packetSize bytes and advances buf's position; the native decode
        // result is not checked.
        buf.get(packetBuffer);
        decode(handle, packetBuffer, 0, packetSize, pcmBuffer);
        return pcmBuffer;
    }

    @Override
    public final short[] nextFrame() {
        if (opened) {
            // The concealed count also rises when decode2 rejects a packet of the wrong size,
            // because that path calls this method.
            stats.concealedCount++;
            decode(handle, null, 0, 0, pcmBuffer);
            return pcmBuffer;
        }
        return null;
    }

    @Override
    public final void reset() {
        // The base reset runs first, then opened is cleared before the handle is closed, so a
        // later reset or finalize does nothing.
        if (opened) {
            super.reset();
            opened = false;
            closeCodec(handle);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        reset();
        super.finalize();
    }
}
