package com.elderix.intandroid.ui.settings;

import android.content.DialogInterface;

import unnamed.RenderMode;

/**
 * OK button of the hardware proximity confirmation; the mode is saved only once the user confirms.
 */
final class CallQualitySettings$6$1 implements DialogInterface.OnClickListener {
    private CallQualitySettings$6 owner;

    CallQualitySettings$6$1(CallQualitySettings$6 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface di, final int which) {
        this.owner.prefs.setCallPrivacyMode(RenderMode.HARDWARE);
        di.dismiss();
        // Refreshes through the adapter because the first dialog has already been left behind.
        this.owner.settings.adapter.notifyDataSetChanged();
    }
}
