package com.elderix.intandroid.ui.settings;

import android.content.DialogInterface;

import unnamed.AppSettings;

/**
 * Listen-in delay picker. gainValues is the array of 20 ms step counts from the dialog, indexed by
 * the chosen row.
 */
final class CallQualitySettings$8 implements DialogInterface.OnClickListener {
    private CallQualitySettings settings;
    private int[] gainValues;

    CallQualitySettings$8(final CallQualitySettings settings, final int[] gainValues) {
        this.settings = settings;
        this.gainValues = gainValues;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        AppSettings.instance.setListenInDelay(gainValues[which]);
        dialog.dismiss();
        this.settings.getListView().invalidateViews();
    }
}
