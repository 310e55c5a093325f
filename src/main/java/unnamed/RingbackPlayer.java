/*
 * Plays ringback audio through its own 8000 Hz mono AudioTrack. It pulls frames from whichever
 * AudioProducer is current and writes silence when there is none. Producers push samples back
 * through write, which forwards them to the track. The loop ends once onStop becomes non-null; the
 * track is then released and the callback runs once.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.widget.Toast;

import com.elderix.intandroid.ElderixApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays an array of data.
 */
public final class RingbackPlayer extends DownstreamPlayer {
    private static Logger log = LoggerFactory.getLogger(DownstreamPlayer.class);
    private AudioTrack track;

    public RingbackPlayer(CallContext session) {
        super(session);
    }

    /**
     * Overrides the base class playLoop: creates its own audio track and feeds it from the current producer.
     */
    @Override
    protected final void playLoop() {
        final int sampleRate = 8000;
        final int bufferSize = computeBufferSize(sampleRate);
        try {
            // The stream type comes from the call settings; a track that fails to initialize shows
            // a toast, is released and ends playback.
            AudioTrack track = new AudioTrack(config.getSettings().streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                ElderixApplication.showToast("Cannot initialize playback for stream type " +  AppSettings.streamName(config.getSettings().streamType) +
                        ".\nProbably your device does NOT support playing audio over this stream." +
                        "\nPlease go to Call Quality settings in Elderix and pick different stream type.", Toast.LENGTH_LONG);
                log.warn("AudioTrack over STREAM_VOICE_CALL was not initialized");
                track.release();
                track = null;
            }
            this.track = track;
            if (track == null) {
                log.warn("Cannot create AudioTrack");
                return;
            }

            // A stop that arrived while the track was being built is honored here, before play.
            if (onStop != null) {
                // stopped before track was created
                releaseTrack();
                return;
            }

            track.play();
            // 160 samples are 20 ms at 8000 Hz, written to prime the track before the first
            // producer frame.
            track.write(silenceFrame, 0, 160);

            try {
                AudioProducer prevProducer = producer;
                while (onStop == null) {
                    AudioProducer curProducer = producer;
                    // On a producer change the track is flushed, so audio queued for the old
                    // producer is dropped.
                    if (prevProducer != curProducer) {
                        track.flush();
                        prevProducer = curProducer;
                    }
                    // With no producer, writing silence keeps the stream fed.
                    if (curProducer == null) {
                        track.write(silenceFrame, 0, 160);
                    } else {
                        curProducer.produce(this);
                    }
                }
            } finally {
                releaseTrack();
            }
        } finally {
            // Replaced with a no-op rather than cleared, so later checks still see a stop, and the
            // caller's callback runs exactly once.
            final Runnable callback = onStop;
            onStop = noopRunnable;
            if (callback != null) callback.run();
        }
    }

    /**
     * Actually play a buffer of data
     *
     * @param buffer Inbound data as an unpacked short buffer
     * @param start  The start position of the buffer
     * @param count  The count (samples-per-packet I guess)
     */
    @Override
    protected final void write(short[] buffer, int start, int count) {
        // Copied to a local so the null check and the write use the same track; with no track the
        // samples are dropped.
        AudioTrack track = this.track;
        if (track != null) {
            track.write(buffer, start, count);
        }
    }

    /**
     * Release the audio track
     */
    private void releaseTrack() {
        // releasing the track
        if (track != null) {
            // Pause and flush are guarded apart from release, so release is still tried if they
            // throw.
            try {
                track.pause();
                track.flush();
            } catch (Exception e) {
                log.info("Error occurred while trying to stop ringback stream", e);
            }
            try {
                track.release();
            } catch (Exception e) {
                log.info("Error occurred while trying to release ringback stream", e);
            }
        }
    }
}
