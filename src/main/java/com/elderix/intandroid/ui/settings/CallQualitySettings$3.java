package com.elderix.intandroid.ui.settings;

import android.content.DialogInterface;

import unnamed.AppSettings;
import unnamed.JitterBufferMode;

/**
 * Wi-Fi jitter buffer picker. Rows follow R.array.jitter_buffer; any other index saves nothing but
 * still closes the dialog.
 */
final class CallQualitySettings$3 implements DialogInterface.OnClickListener {
    private CallQualitySettings settings;
    private AppSettings prefs;

    CallQualitySettings$3(CallQualitySettings settings, AppSettings prefs1) {
        this.settings = settings;
        this.prefs = prefs1;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case 0:
                this.prefs.setJitterMode(JitterBufferMode.NORMAL);
                break;
            case 1:
                this.prefs.setJitterMode(JitterBufferMode.SHORT);
                break;
            case 2:
                this.prefs.setJitterMode(JitterBufferMode.AGRESSIVE);
                break;
        }
        dialog.dismiss();
        this.settings.getListView().invalidateViews();
    }
}
