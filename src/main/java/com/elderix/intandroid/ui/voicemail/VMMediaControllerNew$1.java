package com.elderix.intandroid.ui.voicemail;

import android.os.Handler;
import android.os.Message;

/**
 * Refreshes progress and reschedules itself while the player is visible and the user is not
 * seeking.
 */
final class VMMediaControllerNew$1 extends Handler {
    private VMMediaControllerNew controller;

    VMMediaControllerNew$1(VMMediaControllerNew mediaController) {
        controller = mediaController;
    }

    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
            case 2:
                int i = controller.updateProgress();
                if ((!controller.seeking) && (controller.player.isVisible())) {
                    // With position i in ms, the delay is 100 - i%1000; at i=950 that gives -850,
                    // which Handler treats as immediate.
                    sendMessageDelayed(obtainMessage(2), 100 - i % 1000);
                }
                break;
        }
    }
}
