/*
 * Callback for the location request made by LocationReportTask. A fix triggers
 * ElderixTabsMain.reportLocation, which sends the provider's latest fix rather than the result
 * passed in. Errors are ignored.
 */
package com.elderix.intandroid;

import android.location.Location;

import unnamed.LocationListener2;

final class LocationReportCallback implements LocationListener2 {

    private ElderixTabsMain activity;

    LocationReportCallback(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onLocation(Location result) {
        ElderixTabsMain.reportLocation();
    }

    @Override
    public final void onError(String message) {
        // just let the next round decide what to do
    }
}
