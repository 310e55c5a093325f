package com.elderix.intandroid.ui.settings;

import android.content.DialogInterface;

import unnamed.AppSettings;

final class CallQualitySettings$5 implements DialogInterface.OnClickListener {
    private CallQualitySettings settings;

    CallQualitySettings$5(CallQualitySettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // which indexes playbackStreamValues directly, so the dialog rows must come from that
        // array in the same order.
        AppSettings.instance.setCallStream(CallQualitySettings.playbackStreamValues[which]);
        dialog.dismiss();
        this.settings.getListView().invalidateViews();
    }
}
