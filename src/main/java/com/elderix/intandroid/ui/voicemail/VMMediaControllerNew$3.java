package com.elderix.intandroid.ui.voicemail;

import android.widget.SeekBar;

/**
 * Maps the 0..1000 bar value back to ms and seeks the player there.
 */
final class VMMediaControllerNew$3 implements SeekBar.OnSeekBarChangeListener {
    private VMMediaControllerNew controller;

    VMMediaControllerNew$3(VMMediaControllerNew mediaController) {
        controller = mediaController;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Long math avoids overflow; for example, progress 250 on 120000 ms seeks to 30000.
            long l = (long) controller.player.getHeight() * progress / 1000L;
            controller.player.setVisibility((int) l);
            if (controller.currentTimeView != null) {
                controller.currentTimeView.setText(VMMediaControllerNew.formatTimeOf(controller, (int) l));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses the refresh loop so that automatic updates do not fight the drag.
        controller.seeking = true;
        controller.handler.removeMessages(2);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        controller.seeking = false;
        controller.updateProgress();
        VMMediaControllerNew.clearPending();
        // Restarts the refresh loop after the drag ends.
        controller.handler.sendEmptyMessage(2);
    }
}
