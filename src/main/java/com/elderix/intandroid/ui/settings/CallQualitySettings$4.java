package com.elderix.intandroid.ui.settings;

import android.content.DialogInterface;

import unnamed.AppSettings;
import unnamed.JitterBufferMode;

/**
 * Cellular jitter buffer picker; same row order and handling as CallQualitySettings$3.
 */
final class CallQualitySettings$4 implements DialogInterface.OnClickListener {
    private CallQualitySettings settings;
    private AppSettings prefs;

    CallQualitySettings$4(CallQualitySettings settings, AppSettings prefs1) {
        this.settings = settings;
        this.prefs = prefs1;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case 0:
                this.prefs.setJitterModeMobile(JitterBufferMode.NORMAL);
                break;
            case 1:
                this.prefs.setJitterModeMobile(JitterBufferMode.SHORT);
                break;
            case 2:
                this.prefs.setJitterModeMobile(JitterBufferMode.AGRESSIVE);
                break;
        }
        dialog.dismiss();
        this.settings.getListView().invalidateViews();
    }
}
