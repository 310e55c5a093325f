/*
 * Full-screen overlay that covers the UI with a sliding tab and keeps the window fullscreen while
 * shown. lock and lockAndDimScreen show the overlay, switch the attached Activity's window to
 * fullscreen and save its brightness; lockAndDimScreen also dims to zero on newer releases.
 * hideAndRestore undoes these changes, and each path reports true or false to the lock listener.
 * attach must be called first for any window change to happen, and a handler lets scheduleAutoLock
 * lock after a delay.
 */
package com.elderix.intandroid.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.elderix.intandroid.R;

import unnamed.ResultHandler;
import unnamed.SelectionListener;

public class ScreenLocker extends RelativeLayout implements View.OnTouchListener {

    private Activity activity;
    /**
     * Brightness to restore on unlock; it starts at full, 1.
     */
    private float savedBrightness = 1f;
    private ResultHandler<Boolean> lockListener;

    private final SlidingTab slidingTab;
    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the view;
     * what 0 runs lock and what 1 runs unlock.
     */
    private final Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    lock();
                    break;
                case 1:
                    unlock();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    public ScreenLocker(Context context) {
        super(context);
        // Instances built in code start hidden with the locker background; the XML constructor
        // sets neither.
        setVisibility(View.GONE);
        setBackgroundResource(R.color.locker_background);
        setOnTouchListener(this); //consume events
        slidingTab = createSlidingTab();
    }

    public ScreenLocker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this); //consume events
        slidingTab = createSlidingTab();
    }

    /**
     * The tab fills the locker; its left side is labelled unlock and its right side clear call,
     * and selections go to the listener passed to attach.
     */
    private SlidingTab createSlidingTab() {
        final SlidingTab tab = new SlidingTab(getContext());
        tab.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tab.setLeftText(R.string.unlock);
        tab.setUnlockDrawables();
        tab.setRightText(R.string.clear_call);
        addView(tab);
        return tab;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final int h = slidingTab.getHeight();
        final int halfH = h / 2;
        // The tab spans the full width and is centered at 60% of the locker's height; for example,
        // height 800 and tab height 100 give centerY 480 and a tab from 430 to 530.
        final int centerY = (bottom - top) * 6 / 10;
        final int startY = centerY - halfH;

        // Child coordinates are relative to the locker, so the width is right - left.
        slidingTab.layout(0, startY, right - left, startY + h);
    }

    public final void attach(Activity activity, SelectionListener listener) {
        this.activity = activity;
        slidingTab.setListener(listener);
    }

    public final void reset() {
        slidingTab.resetTabs();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Pending lock and unlock messages are removed first, so only the latest schedule counts; the
     * lock then runs 30000 ms later unless cancelTimeout removes it.
     */
    public final void scheduleAutoLock() {
        handler.removeMessages(1);
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 30000);
    }

    /**
     * This path only saves the current brightness and leaves it unchanged.
     */
    public final void lock() {
        setVisibility(VISIBLE);
        if (activity != null) {
            final Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            savedBrightness = attrs.screenBrightness;
        }
        if (lockListener != null) {
            lockListener.accept(true);
        }
    }

    public final void lockAndDimScreen() {
        // Below JELLY_BEAN_MR2 this is a plain lock without dimming.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            lock();
        } else {
            setVisibility(VISIBLE);
            if (activity != null) {
                final Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                // The brightness is saved before it is set to 0, so that unlock can bring it back.
                savedBrightness = attrs.screenBrightness;
                attrs.screenBrightness = 0.0f;
                activity.getWindow().setAttributes(attrs);
            }
            if (lockListener != null) {
                lockListener.accept(true);
            }
        }
    }

    public final void unlock() {
        hideAndRestore();
    }

    public final void hideAndRestore() {
        setVisibility(View.GONE);
        if (activity != null) {
            final Window window = activity.getWindow();
            // This reverses lock: FORCE_NOT_FULLSCREEN is set and FULLSCREEN is cleared.
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            // Values under 0.05 become 1, so unlocking does not leave the screen dark; for
            // example, a saved 0.0, or a negative value such as -1, restores full brightness.
            if (savedBrightness < 0.05) {
                savedBrightness = 1f;
            }
            attrs.screenBrightness = savedBrightness;
            activity.getWindow().setAttributes(attrs);
        }
        if (lockListener != null) {
            lockListener.accept(false);
        }
    }

    /**
     * Removes pending auto-lock and unlock messages without changing whether the locker is shown.
     */
    public final void cancelTimeout() {
        handler.removeMessages(0);
        handler.removeMessages(1);
    }

    public final void setLockListener(ResultHandler<Boolean> lockListener) {
        this.lockListener = lockListener;
    }
}
