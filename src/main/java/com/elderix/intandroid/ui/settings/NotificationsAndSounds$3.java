package com.elderix.intandroid.ui.settings;

import android.content.DialogInterface;

import unnamed.AppSettings;

/**
 * Dialog listener that turns the foreground service setting off and closes the dialog.
 */
final class NotificationsAndSounds$3 implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppSettings.instance.setForegroundService(false);
        dialog.dismiss();
    }
}
