/*
 * Wraps a native denoising preprocessor opened with a fixed frame size and sample rate. process2
 * forwards only buffers of exactly frameSize samples, and close2 releases the handle once.
 * finalize calls close2 as a fallback.
 */
package com.elderix.intandroid.xmpp.block.call.media.codec;

import unnamed.AudioPreprocessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SpeexJniPreprocessor implements AudioPreprocessor {
    public static final boolean available;
    private static final Logger LOG = LoggerFactory.getLogger(SpeexJniPreprocessor.class);

    static {
        // Reading SpeexJniCodec.available runs that class's static block, so availability follows
        // NativeAudio.jniLoaded.
        available = SpeexJniCodec.available;
    }

    private final int handle;
    private final int frameSize;
    private boolean released;

    public SpeexJniPreprocessor(final int frameSize, final int sampleRate) {
        this.frameSize = frameSize;
        handle = open(true, frameSize, sampleRate);
        if (handle < 0) {
            throw new RuntimeException("Cannot open native preprocessor");
        }
    }

    private static synchronized native int open(boolean denoise, int frameSize, int rate);

    private static synchronized native void close(int jniHandle);

    private static synchronized native boolean process(int jniHandle, short[] buf);

    @Override
    public final synchronized void process2(final short[] buf) {
        if (released) {
            return;
        }
        // A buffer of the wrong length is logged and left unprocessed, not padded or truncated.
        if (buf.length != frameSize) {
            LOG.warn("Expected {} samples, but got {}", frameSize, buf.length);
        } else {
            // false only on error, and we have nothing we can do
            process(handle, buf);
        }
    }

    @Override
    public final synchronized void close2() {
        if (released) {
            return;
        }
        released = true;
        close(handle);
    }

    @Override
    protected final void finalize() {
        close2();
    }
}
