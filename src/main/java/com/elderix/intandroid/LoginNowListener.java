/*
 * Positive button of the initial login dialog. It records a yes answer, then asks a ContactActions
 * with no contact to prompt for an account with a null argument.
 */
package com.elderix.intandroid;

import android.content.DialogInterface;

import unnamed.AnalyticsTracker;
import unnamed.ContactActions;

final class LoginNowListener implements DialogInterface.OnClickListener {
    private ElderixTabsMain activity;

    LoginNowListener(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AnalyticsTracker.instance.trackInitialLogin("yes");
        new ContactActions(activity, null).promptGoogleAccount(null);
    }
}
