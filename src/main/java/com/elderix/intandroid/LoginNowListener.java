package com.elderix.intandroid;

import android.content.DialogInterface;

import unnamed.CallNotifier;
import unnamed.ContactChooser;

final class LoginNowListener implements DialogInterface.OnClickListener {
    private ElderixTabsMain activity;

    LoginNowListener(ElderixTabsMain activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CallNotifier.instance.trackInitialLogin("yes");
        new ContactChooser(activity, null).promptGoogleAccount(null);
    }
}
