package com.elderix.intandroid.ui.settings;

import android.content.DialogInterface;

import unnamed.AppSettings;

/**
 * The chosen row index is stored as is, so the order normal, speaker, Bluetooth in the dialog sets
 * the meaning of the stored values.
 */
final class CallQualitySettings$7 implements DialogInterface.OnClickListener {
    private CallQualitySettings settings;

    CallQualitySettings$7(CallQualitySettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        AppSettings.instance.setStartCallWith(which);
        dialog.dismiss();
        this.settings.getListView().invalidateViews();
    }
}
