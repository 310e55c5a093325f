package com.elderix.intandroid.ui.voicemail;

import android.view.View;

/**
 * Skips forward 15000 ms; the result is not clamped to the duration.
 */
final class VMMediaControllerNew$5 implements View.OnClickListener {
    private VMMediaControllerNew controller;

    VMMediaControllerNew$5(VMMediaControllerNew mediaController) {
        controller = mediaController;
    }

    @Override
    public final void onClick(View view) {
        int seekTime = controller.player.getWidth() + 15000;
        controller.player.setVisibility(seekTime);
        controller.updateProgress();
    }
}
