/*
 * Periodic location loop that runs on the tabs activity's handler. Each run requests a fresh fix
 * when reporting is on and the last fix is as old as the server interval. It then reposts the
 * activity's locationRunnable after that interval, continuing until onPause removes it.
 */
package com.elderix.intandroid;

import unnamed.LocationProvider;
import unnamed.ServerConfig;

/**
 * A {@link Runnable} which checks configuration (location reporting) from
 * {@link ServerConfig}, and initiates a new location request if last one is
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
        if (ServerConfig.INSTANCE.shouldReportLocation()) {
            // request new location if last one is old
            long timeAfterFix = System.currentTimeMillis() - LocationProvider.INSTANCE.getFixTime();
            // Example: with an interval of 600000, a fix 700000 ms old triggers a request; a fix
            // 300000 ms old does not.
            if (timeAfterFix >= ServerConfig.INSTANCE.getLocReportInterval()) {
                LocationProvider.INSTANCE.requestLocation(new LocationReportCallback(activity));
            }
        }

        // It reposts even while reporting is off, so enabling reporting takes effect at the next
        // run.
        activity.handler.postDelayed(activity.locationRunnable, ServerConfig.INSTANCE.getLocReportInterval());

    }
}
