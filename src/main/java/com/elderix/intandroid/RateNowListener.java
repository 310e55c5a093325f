/*
 * OK button of the rate prompt. It logs the RateMe event, then opens the store details page
 * through a market: view intent. The intent starts only when an installed activity can handle it,
 * so devices without a store do nothing instead of failing to start it.
 */
package com.elderix.intandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import unnamed.AnalyticsTracker;

final class RateNowListener implements DialogInterface.OnClickListener {
    private ElderixTabsMain activity;
    private boolean fromCall;
    private ElderixTabsMain mainActivity;

    RateNowListener(ElderixTabsMain activity, boolean fromCall, ElderixTabsMain mainActivity) {
        this.activity = activity;
        this.fromCall = fromCall;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AnalyticsTracker.instance.trackEvent("RateMe", fromCall ? "call" : "texts");
        Uri uri = Uri.parse("market://details?id=com.elderix.android");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // queryIntentActivities with flags 0 returns the matching activities; an empty list skips
        // the launch.
        if (mainActivity.getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
            mainActivity.startActivity(goToMarket);
        }
    }
}
