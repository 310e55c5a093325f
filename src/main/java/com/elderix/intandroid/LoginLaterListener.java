/*
 * Negative button of the initial login dialog shown in onResume. It only records a no answer; the
 * dialog closes by itself.
 */
package com.elderix.intandroid;

import android.content.DialogInterface;

import unnamed.AnalyticsTracker;

final class LoginLaterListener implements DialogInterface.OnClickListener {
    private ElderixTabsMain activity;

    LoginLaterListener(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AnalyticsTracker.instance.trackInitialLogin("no");
    }
}
