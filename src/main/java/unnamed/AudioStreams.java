/*
 * Base type for the native and Java call audio sets. Each one starts and stops both directions,
 * queues DTMF digits through setGain, reports jitter statistics to a LatencyTracker and accepts
 * audio settings. The static helper derives the echo-cancellation delay.
 */
package unnamed;

import android.os.Build;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AudioStreams {
    private static final Logger log = LoggerFactory.getLogger(AudioStreams.class);
    public abstract void start();

    public abstract void stop(Runnable onStop);

    public abstract void setGain(int digit);

    public abstract void collectLatency(LatencyTracker tracker);

    public abstract void setCallback(AudioSettings settings);

    /**
     * A positive user AEC setting wins; otherwise the server value for the active audio path is
     * used, and only a negative one triggers an estimate from buffer duration in ms. Example: 160
     * frames at 8000 Hz give 20 ms, which is not above 180, and with more than 80 frames it
     * becomes 68. Estimates of 281 to 309 ms are kept as is, and above 309 ms 57 is subtracted.
     */
    public static int computeEchoDelay(int rate, int bufferSize) {
        int delay = AppSettings.instance.getAecDelay();
        if (delay <= 0) {
            if (AppSettings.instance.isNativeAudioActive()) {
                delay = ServerConfig.INSTANCE.getEchoDelayNative();
            } else {
                delay = ServerConfig.INSTANCE.getEchoDelay();
            }

            if (delay < 0) {
                String device = Build.PRODUCT;
                int d = bufferSize * 1000 / rate;
                if (d <= 309) {
                    if (d <= 280) {
                        if (d > 200) {
                            d += 30;
                        } else if (d > 180) {
                            d += 40;
                        } else if (bufferSize > 80) {
                            d += 48;
                        } else if (bufferSize > 43) {
                            d += 46;
                        } else {
                            d = bufferSize + 52;
                        }
                    }
                } else {
                    d += -57;
                }

                delay = d;

            }
        }

        return delay;
    }

}
