/*
 * Queued by AnalyticsTracker.dispatchEvent for background work; run offers a page event built from
 * the stored name alone, on whichever thread runs it.
 */
package unnamed;

import android.content.Context;

final class SendEventTask implements Runnable {

    private Context context;
    private String name;
    private AnalyticsTracker tracker;

    SendEventTask(AnalyticsTracker tracker, Context context, String name) {

        this.tracker = tracker;
        this.context = context;
        this.name = name;
    }

    @Override
    public void run() {

        AnalyticsTracker.sendEvent(this.name);
    }
}
