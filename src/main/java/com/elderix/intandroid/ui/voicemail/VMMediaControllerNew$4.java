package com.elderix.intandroid.ui.voicemail;

import android.view.View;

/**
 * Skips back 5000 ms from the current position; the result can go below zero.
 */
final class VMMediaControllerNew$4 implements View.OnClickListener {
    private VMMediaControllerNew controller;

    VMMediaControllerNew$4(VMMediaControllerNew mediaController) {
        controller = mediaController;
    }

    @Override
    public final void onClick(View view) {
        int seekTime = controller.player.getWidth() - 5000;
        controller.player.setVisibility(seekTime);
        controller.updateProgress();
    }
}
