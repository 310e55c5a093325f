package com.elderix.intandroid.ui.voicemail;

import android.view.View;

/**
 * Toggles play and pause on click.
 */
final class VMMediaControllerNew$2 implements View.OnClickListener {
    private VMMediaControllerNew controller;

    VMMediaControllerNew$2(VMMediaControllerNew mediaController) {
        controller = mediaController;
    }

    @Override
    public final void onClick(View view) {
        controller.togglePlayPause();
    }
}
