/*
 * Loads the "audiojni" native library once during static initialization, records the outcome in
 * jniLoaded and exposes a singleton that starts the native audio engine. It also declares the
 * native entry points for capture, playback, ringing, jitter, gain and quality statistics. start()
 * must succeed before those streams are used, and selectCodec() calls start() lazily. Device audio
 * settings come from getAudioConfig(), which works them out on the first call and caches them.
 * Those settings feed both the startup arguments and getBufferSize().
 */
package com.elderix.intandroid.xmpp.block.call.media;

import android.os.Build;

import unnamed.AppFlags;
import unnamed.AudioConfig;
import unnamed.AudioStreams;
import unnamed.Codec;
import unnamed.CpuInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NativeAudio {
    private static final Logger LOG;
    public static final boolean jniLoaded;
    public static final NativeAudio instance;
    private AudioConfig audioConfig;
    private boolean started = false;

    public static Logger getLog() {
        return LOG;
    }

    static {
        // LOG is assigned first because loadNativeLibrary logs through it, and instance is
        // assigned last, after jniLoaded is known.
        LOG = LoggerFactory.getLogger(NativeAudio.class);
        jniLoaded = loadNativeLibrary();
        instance = new NativeAudio();
    }

    private NativeAudio() {

    }

    public static void initStatics() {
        // calling this makes the JVM run the static initialization of the class
        LOG.info("Touching NativeAudio == static initializations should be performed here, JNI audio library available? {}", jniLoaded);
    }

    /**
     * Catching Throwable turns any load failure, such as UnsatisfiedLinkError, into false instead
     * of a failed class initialization, so every reader of jniLoaded sees a plain boolean.
     */
    private static final boolean loadNativeLibrary() {
        boolean success = false;
        LOG.info("Trying to load native audio library");
        try {
            System.loadLibrary("audiojni");
            LOG.info(" JNI audio library loaded");
            success = true;
        } catch (Throwable e) {
            LOG.error("Cannot load libaudiojni", e);
        }
        return success;
    }

    /**
     * Private and called only from start(); a negative return is treated as failure there.
     */
    private static synchronized native int startup(int aecAgg, int aecTail, int ringUnit, int aecSamplingRate, int aecFrameSize);

    public synchronized native static int startRing(int playbackType);

    public synchronized native static int openCapture(int captureType, int sampleRate, boolean echo, boolean gain, int gainLevel, boolean jitter);

    public synchronized native static int openPlayback(int playbackType, int sampleRate, int gainLevel, boolean jitter);

    /**
     * Unlike the open, close and settings calls, the per-frame playback, capture and ring
     * transfers are not synchronized, so they do not contend for the NativeAudio class lock.
     */
    public native static int playback(int playbackType, int transferId, int sti, byte data[], int len, int payloadLen);

    public native static int capture(int captureType, int captureId, byte data[], int len, int payloadLen);

    public native static int ring(int playbackType, short[] data, int len, int channels);

    public synchronized native static int closeCapture(int captureType);

    public synchronized native static int closePlayback(int playbackType);

    public synchronized native static int setJitterBufferMode(int playbackType, int mode, int margin, int maxDiff);

    public synchronized native static int getQualityStats(int captureType, long qualityData[]);

    public synchronized native static int closeRing(int playbackType);

    public synchronized native static void adjustEncoderQuality(int capType, float quality, int compl, boolean vad);

    public synchronized native static int setCaptureGain(int playback, int newGain);

    public synchronized native static int setPlaybackGain(int playback, int newGain);

    /**
     * Synchronized so that concurrent first callers share one detection; once set, audioConfig is
     * returned unchanged for the life of the singleton.
     */
    private synchronized AudioConfig getAudioConfig() {
        if (audioConfig != null) {
            return audioConfig;
        }
        AudioConfig config = null;
        // The fixed 44100 Hz, 960-sample config applies only when AppFlags.amazonBuild is set and
        // Build.MODEL matches one of the three listed values; every other case uses
        // AudioConfig.detect().
        if (AppFlags.amazonBuild) {
            final String model = Build.MODEL;
            if (model != null) {
                if ((model.equals("KFTT")) || model.equals("KFJWA") || model.equals("KFJWI")) {
                    // fixed audio config for these device models
                    config = new AudioConfig(44100, 960);
                }
            }
        }
        if (config == null) {
            config = AudioConfig.detect();
        }
        audioConfig = config;
        return config;
    }

    /**
     * Initializes native parts and starts native audio routines if there are none started.
     * If audio cannot be started (some exception occur), false is returned.
     *
     * @return true if native audio is initialized/started, false otherwise
     */
    synchronized public final boolean start() {
        // Checking jniLoaded first keeps native methods from being invoked when the library is
        // absent. started stays false after any failure, so a later call retries startup.
        if (!jniLoaded) {
            return false;
        }
        if (started) {
            return true;
        }
        try {
            final AudioConfig config = getAudioConfig();
            final int jniBuffer = computeBufferSize(config);
            // The arguments are the CPU tier value, a fixed 8000 tail value, the derived buffer
            // size, and the detected sample rate and buffer size.
            final int status = startup(CpuInfo.INSTANCE.tier.value, 8000, jniBuffer, config.sampleRate, config.bufferSize);
            if (status < 0) {
                LOG.error("Cannot start JNI Audio err={}", status);
                return false;
            }
            LOG.error("JNI Audio started status= {}", status);
        } catch (Error e) {
            LOG.error("Cannot activate Native Audio", e);
            return false;
        }
        started = true;
        return true;
    }

    /**
     * Passes four times the config buffer size to AudioStreams.computeEchoDelay; with the fixed
     * 44100/960 config this is computeEchoDelay(44100, 3840).
     */
    private static int computeBufferSize(final AudioConfig config) {
        final int jbLowerWatermark = AudioStreams.computeEchoDelay(config.sampleRate, config.bufferSize * 4);
        return jbLowerWatermark;
    }

    public final int getBufferSize() {
        final AudioConfig config = getAudioConfig();
        return computeBufferSize(config);
    }

    /**
     * The result of start() is ignored, so the codec id is returned even when the native engine
     * failed to start.
     */
    synchronized public final int selectCodec(Codec codec) {
        if (!started) {
            start();
        }
        // ULAW and ALAW share id 1, SPEEX is 2, iLBC 3 and OPUS 4; any other format falls out of
        // the switch and yields -1.
        switch (codec.getFormat()) {
            case ULAW:
            case ALAW:
                return 1;
            case SPEEX:
                return 2;
            case iLBC:
                LOG.info("iLBC selected");
                return 3;
            case OPUS:
                LOG.info("Opus selected");
                return 4;
        }
        LOG.warn("Unknown codec {}", codec.getEncodingName());
        return -1;
    }

    public static boolean isApi17OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

}
