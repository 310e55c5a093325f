package com.elderix.intandroid.xmpp.block.call.media.codec;

import com.elderix.intandroid.xmpp.block.call.media.NativeAudio;

import unnamed.AppSettings;
import unnamed.CpuInfo;
import unnamed.PerformanceLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a native echo canceller handle; a negative handle disables it and every method then does
 * nothing.
 */
public final class AecJni {
    private static final Logger LOG = LoggerFactory.getLogger(AecJni.class);

    static {
        // touching NativeAudio makes sure the JNI library is loaded
        boolean jniAudioAvailable = NativeAudio.jniLoaded;
    }

    private final int handle;
    private final int frameSize;
    private short[] playbackBuffer;
    private int bufferFill;
    private boolean enabled = true;
    private boolean echoReady;

    /**
     * frameSize is the chunk size for playback queueing; echoFrameSize is passed to the native
     * side when opening.
     */
    public AecJni(final int tailLength, final int frameSize, final int echoFrameSize) {
        this.frameSize = frameSize;

        final AppSettings settings = AppSettings.instance;
        AppSettings.isAlwaysAvailable();
        final PerformanceLevel tier = CpuInfo.INSTANCE.tier;
        // without the JNI library there is no canceller: a negative handle, as a failed open gives
        handle = NativeAudio.jniLoaded ? openAec(tier.value, tailLength, echoFrameSize) : -1;
        if (handle < 0) {
            LOG.error("Failed to initialize native AEC! {}", handle);
            enabled = false;
            echoReady = false;
        } else {
            // Capture processing only runs when the soft AEC setting is active at construction
            // time.
            echoReady = AppSettings.instance.isSoftAecActive();
        }
    }

    private static synchronized native int openAec(int aecCpuAgg, int captureTailMs, int calloutFrameSize);

    synchronized private static native void closeAec(int handle);

    private static native int queuePlayback(int echoHandle, short[] buffer);

    private static native int processEcho(int echoHandle, short[] buffer);

    /**
     * Guarded by enabled so closeAec runs at most once, whether called directly or from finalize.
     */
    public final synchronized void release() {
        if (!enabled) {
            return;
        }
        enabled = false;
        closeAec(handle);
    }

    /**
     * Collects playback samples into frames of frameSize and queues each full frame to the echo canceller.
     *
     * @param buffer playback samples
     */
    public final void feedPlayback(final short[] buffer) throws InterruptedException {
        if (!enabled || handle < 0) {
            return;
        }
        final int len = buffer.length;
        int pos = 0;
        while (pos != len) {
            if (playbackBuffer == null) {
                playbackBuffer = new short[frameSize];
                bufferFill = 0;
            }
            final int hullID = Math.min(frameSize - bufferFill, len - pos);
            System.arraycopy(buffer, pos, playbackBuffer, bufferFill, hullID);
            pos += hullID;
            bufferFill += hullID;
            if (bufferFill == frameSize) {
                // The same array is reused for the next frame, so the native side must consume it
                // during queuePlayback.
                final short[] pbuf = playbackBuffer;
                if (enabled && handle >= 0) {
                    queuePlayback(handle, pbuf);
                }
                bufferFill = 0;
            }
        }
    }

    public final void processCapture(final short[] buffer) throws InterruptedException {
        if (!enabled || handle < 0 || !echoReady) {
            return;
        }
        // process playback against capture samples
        if (processEcho(handle, buffer) != 0) {
            LOG.warn("Cannot process {} samples of mic data and {} samples of playback data", buffer.length, buffer.length);
            return;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
