/*
 * Player that writes produced frames to a native ring output on the call stream. playLoop runs on
 * the MediaRx thread from DownstreamPlayer: it opens the ring handle, polls the producer until
 * stop is called, then closes the handle. Releasing the registered producer also stops the loop,
 * so a pipeline leaving ends the ringing.
 */
package unnamed;

import com.elderix.intandroid.xmpp.block.call.media.NativeAudio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RingDownstreamPlayer extends DownstreamPlayer {

    //==========================================================================
    // Static Fields
    //==========================================================================
    private static final Logger ringLogger = LoggerFactory.getLogger(RingDownstreamPlayer.class);

    //==========================================================================
    // Fields
    //==========================================================================
    private int ringHandle = -1;

    //========================================================================
    // Initializers
    //========================================================================
    public RingDownstreamPlayer(CallContext config) {
        super(config);
    }

    //===========================================================================
    // Public API
    //===========================================================================

    @Override
    public final int getFrameSize() {
        return 160;
    }

    @Override
    public final boolean releaseProducer(AudioProducer producer) {
        final boolean runMyCodePath;
        // Only the current producer is released; otherwise the loop keeps running.
        if (!super.releaseProducer(producer)) {
            ringLogger.warn("Removing unknown audio producer {}, the native dowstream player will keep running", producer);
            runMyCodePath = false;
        } else {
            // we use this path to stop an already started ringtone
            stop(noopRunnable);
            // stop has set onStop to noopRunnable, so the loop exits after its current iteration.
            runMyCodePath = true;
        }
        return runMyCodePath;
    }

    //========================================================================
    // Package-private API
    //========================================================================
    @Override
    protected final void playLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            // A negative handle means the ring could not open; the loop is skipped and the
            // callback below still runs.
            ringHandle = NativeAudio.startRing(AppSettings.instance.getEffectiveCallStream());
            if (ringHandle < 0) {
                ringLogger.error("Cannot NativeAudio.startRing()");
            } else {
                try {
                    // Loops until stop sets onStop; with no producer it waits 50 ms between checks
                    // instead of spinning.
                    while (onStop == null) {
                        final AudioProducer aProducer = producer;
                        if (aProducer == null) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        } else {
                            // produce ends in write, so each iteration sends at most one frame to
                            // the ring handle.
                            aProducer.produce(this);
                        }
                    }
                } finally {
                    // Closed even when produce throws, and set to -1 so write no longer targets
                    // it.
                    if (ringHandle >= 0) {
                        NativeAudio.closeRing(ringHandle);
                        ringHandle = -1;
                    }
                }
            }
        } finally {
            // Takes the callback passed to stop and restores noopRunnable before running it; if
            // stop was never called, onStop is null and nothing runs.
            final Runnable aStop = onStop;
            onStop = noopRunnable;
            if (aStop != null) {
                aStop.run();
            }
        }
    }

    protected final void write(short[] bits, int offset, int length) {
        // Uses the ringHandle opened by playLoop; frames reach it through produce while the loop
        // runs.
        NativeAudio.ring(ringHandle, bits, offset, length);
    }
}
