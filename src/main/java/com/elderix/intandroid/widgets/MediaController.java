/*
 * FrameLayout that posts a message with what 2 to a main-looper Handler each time it becomes
 * visible, and removes such messages when it is hidden or detached. The hideScheduled flag records
 * that a message may be pending, so cancelHide touches the handler only after setVisibility has
 * posted one. The view also consumes media playback keys and reports its own class name to
 * accessibility services.
 */
package com.elderix.intandroid.widgets;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

public class MediaController extends FrameLayout {

    /**
     * Bound to the main looper, so posted messages are handled on the UI thread whichever thread
     * calls setVisibility.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean hideScheduled;

    private void cancelHide() {
        if (hideScheduled) {
            try {
                handler.removeMessages(2);
            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }
            hideScheduled = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending messages are cancelled before the view detaches, so none outlives its window.
        cancelHide();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            if (!hideScheduled) {
                hideScheduled = true;
            }
            // The message is sent on every VISIBLE call, even when one is already pending, so
            // repeated calls can queue several.
            handler.sendEmptyMessage(2);
        } else {
            // Any other visibility, GONE or INVISIBLE, removes pending messages and clears the
            // flag.
            cancelHide();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        final int repeatCount = event.getRepeatCount();
        if (repeatCount == 0) {
            event.getAction();
        }
        // Playback keys return true here, so they never reach child views or the base dispatch.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_SPACE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_STOP ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // media keys are consumed here
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||
                keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Volume, mute and camera keys get the default dispatch, the same as keys not listed.
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @SuppressLint("NewApi")
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Accessibility events and node info carry this class's name instead of FrameLayout's.
        event.setClassName(MediaController.class.getName());
    }

    @SuppressLint("NewApi")
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(MediaController.class.getName());
    }

    /**
     * Created with a null context; the handler field is assigned where it is declared.
     */
    protected MediaController() {
        super(null);
    }
}
