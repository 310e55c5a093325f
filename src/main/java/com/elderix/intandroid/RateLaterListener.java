/*
 * Cancel button of the rate prompt. It logs the same RateMe event as the prompt, labeled call or
 * texts by the trigger; the app stays marked rated, so no new prompt follows.
 */
package com.elderix.intandroid;

import android.content.DialogInterface;

import unnamed.AnalyticsTracker;

final class RateLaterListener implements DialogInterface.OnClickListener {
    private ElderixTabsMain activity;
    private boolean fromCall;

    RateLaterListener(ElderixTabsMain activity, boolean fromCall) {
        this.activity = activity;
        this.fromCall = fromCall;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AnalyticsTracker.instance.trackEvent("RateMe", fromCall ? "call" : "texts");
    }
}
