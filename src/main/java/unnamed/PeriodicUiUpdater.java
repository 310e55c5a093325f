/*
 * Drives a repeating UI refresh through Handler messages: 0 starts, 1 stops, 2 is one tick. A tick
 * calls updateText only when more than the interval has passed since the last update, then
 * schedules the next tick after a shorter delay, so updates come roughly once per interval.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to perform certain operations inside UI
 * thread with periodic interval.
 */
public class PeriodicUiUpdater extends Handler {
    private static final Logger log = LoggerFactory.getLogger(PeriodicUiUpdater.class);

    private final TickListener updater;
    private int intervalMs;
    private int delayMs;

    public PeriodicUiUpdater(TickListener updater, final int intervalMs) {
        this.updater = updater;

        // initialize all internal properties
        setInterval(intervalMs);
    }

    /**
     * The delay is a tenth of the interval but at least 100 ms: 1000 gives 100, 5000 gives 500.
     */
    private final void setInterval(final int obs) {
        this.intervalMs = obs;

        // calculate delay to wait between checks
        this.delayMs = Math.max(100, obs / 10);
    }

    /* (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 0:
                // Clearing pending stop and tick messages before sending one tick keeps only a
                // single tick chain running.
                removeMessages(1);
                removeMessages(2);
                sendEmptyMessage(2);
                break;

            case 1:
                removeMessages(2);
                break;

            case 2:
                final long now = SystemClock.elapsedRealtime();
                if ((now - lastUpdate) > intervalMs) {
                    try {
                        updater.updateText();
                    } catch (Exception e) {
                        // Errors are only logged; the reschedule below still runs, so one failure
                        // does not end the loop.
                        log.warn("An error occurred during UI update", e);
                    }
                    lastUpdate = now;
                }

                // re-schedule next iteration
                sendEmptyMessageDelayed(2, delayMs);
                break;
        }
    }

    private long lastUpdate;

    public final void start() {
        startWithInterval(0);
    }

    public final void startWithInterval(final int interval) {
        if (interval > 0) {
            setInterval(interval);
        }

        sendEmptyMessage(0);
    }

    public final void stop() {
        sendEmptyMessage(1);
    }
}
