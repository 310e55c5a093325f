package com.elderix.intandroid;

import unnamed.LocationTracker;
import unnamed.RemoteConfig;

/**
 * A {@link Runnable} which checks configuration (location reporting) from
 * {@link RemoteConfig}, and initiates a new location request if last one is
 * too old.
 * <p/>
 * It schedules another round from {@code run} with the remote configured
 * delay.
 */
final class LocationReportTask implements Runnable {

    private ElderixTabsMain activity;

    LocationReportTask(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (RemoteConfig.INSTANCE.shouldReportLocation()) {
            // request new location if last one is old
            long timeAfterFix = System.currentTimeMillis() - LocationTracker.instance.lastFixTime();
            if (timeAfterFix >= RemoteConfig.INSTANCE.getLocReportInterval()) {
                LocationTracker.instance.requestUpdate(new LocationReportCallback(activity));
            }
        }

        activity.handler.postDelayed(activity.locationRunnable, RemoteConfig.INSTANCE.getLocReportInterval());

    }
}
