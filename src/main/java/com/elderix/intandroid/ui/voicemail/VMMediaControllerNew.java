/*
 * A LinearLayout that inflates vm_media_controller and drives a seek bar scaled 0 to 1000, plus
 * two time labels, from a ViewHost player. show() enables the bar and starts a self-rescheduling
 * handler loop on message 2. Each pass calls updateProgress, which takes the position from
 * player.getWidth() and the duration from player.getHeight() and writes them to the bar and the
 * labels. While the user drags the bar, seeking is true: the loop stops and updateProgress skips
 * its work, and the loop restarts on release. The loop and the key handling call player directly,
 * so setPlayer must come before show() or any media key.
 */
package com.elderix.intandroid.ui.voicemail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elderix.intandroid.R;

import java.util.Formatter;
import java.util.Locale;

import unnamed.AppFont;
import unnamed.ViewHost;

/**
 * Playback controls for a voicemail: a seek bar with the elapsed and remaining time. Media keys are forwarded to the
 * attached player.
 */
public class VMMediaControllerNew extends LinearLayout {
    /**
     * A no-argument Handler uses the Looper of the thread that builds this view, so refresh
     * messages run on that thread.
     */
    final Handler handler = new ProgressRefreshHandler(this);
    private final SeekBar.OnSeekBarChangeListener seekListener;
    private final Context context;
    /**
     * When true, hide() keeps the last times and bar position on screen instead of clearing them;
     * show() sets it back to false.
     */
    public boolean paused = false;
    ViewHost player;
    TextView currentTimeView;
    /**
     * Set and cleared by SeekChangeListener around a drag; while true, updateProgress returns 0
     * without touching the views.
     */
    boolean seeking;
    private View controllerView;
    private ProgressBar progressBar;
    private TextView timeView;
    private StringBuilder formatBuilder;
    /**
     * formatter writes into formatBuilder, and formatTime empties the builder before each use, so
     * one buffer is reused for every label update.
     */
    private Formatter formatter;

    public VMMediaControllerNew(final Context context, final AttributeSet attrs) {
        this(context, attrs, false);
    }

    /**
     * The PlayPauseClickListener, SkipBackClickListener and SkipForwardClickListener are created but
     * not kept or attached, so only the seek listener is live; singleTime is not used.
     */
    public VMMediaControllerNew(final Context context, final AttributeSet attrs, final boolean singleTime) {
        super(context, attrs);
        new PlayPauseClickListener(this);
        seekListener = new SeekChangeListener(this);
        new SkipBackClickListener(this);
        new SkipForwardClickListener(this);
        this.context = context;
        initView();
    }

    public VMMediaControllerNew(final Context context) {
        this(context, false);
    }

    public VMMediaControllerNew(final Context context, final boolean singleTime) {
        super(context);
        new PlayPauseClickListener(this);
        seekListener = new SeekChangeListener(this);
        new SkipBackClickListener(this);
        new SkipForwardClickListener(this);
        this.context = context;
        initView();
    }

    // Lets the seek bar listener format times.
    static String formatTimeOf(final VMMediaControllerNew controller, final int msec) {
        return controller.formatTime(msec);
    }

    public final void setPlayer(final ViewHost player) {
        this.player = player;
    }

    /**
     * inflate with a non-null root attaches the layout to this view and returns this view itself;
     * progressBar may be absent (null checks follow), but both time views must exist, because
     * setTypeface is called on them unchecked.
     */
    private View initView() {
        final LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        controllerView = inflate.inflate(R.layout.vm_media_controller, this);
        final View v = controllerView;

        progressBar = (ProgressBar) v.findViewById(R.id.mediacontroller_progress);
        if (progressBar != null) {
            if (progressBar instanceof SeekBar) {
                final SeekBar seeker = (SeekBar) progressBar;
                seeker.setOnSeekBarChangeListener(seekListener);
            }
            // The bar holds position in thousandths of the duration, so 1000 means the end.
            progressBar.setMax(1000);
            // The bar stays disabled until show() is called, so it cannot be dragged earlier.
            progressBar.setEnabled(false);
        }

        timeView = (TextView) v.findViewById(R.id.time);
        currentTimeView = (TextView) v.findViewById(R.id.time_current);
        currentTimeView.setTypeface(AppFont.semibold.getTypeface(getContext()));
        timeView.setTypeface(AppFont.semibold.getTypeface(getContext()));
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        return controllerView;
    }

    /**
     * Enables the controls and starts the periodic progress updates.
     */
    public final void show() {
        if (progressBar != null)
            progressBar.setEnabled(true);
        paused = false;

        updateProgress();
        // Starts the refresh loop; updateProgress has just run once synchronously, so the labels
        // are filled before the first message arrives.
        handler.sendEmptyMessage(2);
    }

    /**
     * Unlike the other methods, this one does not check progressBar for null.
     */
    public final void clearDisplay() {
        currentTimeView.setText("");
        timeView.setText("");
        progressBar.setProgress(0);
    }

    /**
     * Disables the controls and stops the progress updates; the display is cleared unless paused.
     */
    public final void hide() {
        if (progressBar != null) {
            progressBar.setEnabled(false);
            if (!paused)
                clearDisplay();
        }
        try {
            // Removing the pending message 2 ends the refresh loop, because each pass is what
            // schedules the next one.
            handler.removeMessages(2);
        } catch (final IllegalArgumentException ignored) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Whole seconds only, with milliseconds truncated. Example: -65000 gives sign "-" and t=65, so
     * 0 h, 1 m, 5 s and "-01:05"; 3725000 gives 1 h, 2 m, 5 s and "1:02:05".
     */
    private String formatTime(final int msec) {
        int t = msec;
        final boolean shouldSign = t < 0;
        if (shouldSign)
            t = -t;
        t /= 1000;
        final int seconds = t % 60;
        final int minutes = (t / 60) % 60;
        final int hours = t / 3600;


        formatBuilder.setLength(0);
        final String sign = shouldSign ? "-" : "";
        return hours > 0 ? formatter.format("%s%d:%02d:%02d", sign, hours, minutes, seconds).toString()
                : formatter.format("%s%02d:%02d", sign, minutes, seconds).toString();
    }

    /**
     * Example: position 30000 and duration 120000 set the bar to 1000*30000/120000 = 250, the
     * current label to "00:30" and the remaining label to formatTime(-90000) = "-01:30". It
     * returns the position, or 0 with no player or while seeking; a duration of 0 or less leaves
     * the bar as it was, but the labels are still written.
     */
    final int updateProgress() {
        int position = 0;
        if (player != null && !seeking) {
            position = player.getWidth();
            final int duration = player.getHeight();
            if (progressBar != null) {
                if (duration > 0) {
                    // use long to avoid overflow
                    final long pos = 1000L * position / duration;
                    progressBar.setProgress((int) pos);
                }
                // Secondary progress is always reset to 0, so no second band is shown.
                progressBar.setSecondaryProgress(0);
            }

            if (timeView != null)
                timeView.setText(formatTime(position - duration));
            if (currentTimeView != null)
                currentTimeView.setText(formatTime(position));
        }
        return position;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN acts, so a held key or the matching ACTION_UP does not toggle
        // again, but every event for these keys is still consumed by returning true.
        final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;

        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown)
                togglePlayPause();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Play only calls show() when the player is not visible, and stop and pause only call
            // hide() when it is visible, so repeated presses do nothing.
            if (uniqueDown && !player.isVisible())
                player.show();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && player.isVisible())
                player.hide();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_CAMERA) {
            return super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    // Intentionally empty.
    protected static void clearPending() {
    }

    /**
     * Uses player.isVisible() as the state to flip: hide() when visible, show() otherwise.
     */
    final void togglePlayPause() {
        if (player.isVisible())
            player.hide();
        else
            player.show();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Keeps the bar's enabled state in step with the layout's.
        if (progressBar != null)
            progressBar.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @SuppressLint("NewApi")
    @Override
    public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Accessibility services get this class's name instead of LinearLayout's.
        event.setClassName(VMMediaControllerNew.class.getName());
    }

    @SuppressLint("NewApi")
    @Override
    public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(VMMediaControllerNew.class.getName());
    }

    /**
     * Runs the refresh loop. For message 2 it updates the views and queues the next pass only
     * while not seeking and while the player is visible. The delay is 100 minus the position's
     * millisecond remainder, so position 30050 gives 100 - 50 = 50 ms.
     */
    static final class ProgressRefreshHandler extends Handler {
        private VMMediaControllerNew controller;

        ProgressRefreshHandler(VMMediaControllerNew mediaController) {
            controller = mediaController;
        }

        @Override
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
                case 2:
                    int i = controller.updateProgress();
                    if ((!controller.seeking) && (controller.player.isVisible())) {
                        sendMessageDelayed(obtainMessage(2), 100 - i % 1000);
                    }
                    break;
            }
        }
    }

    /**
     * Sends a click to togglePlayPause.
     */
    static final class PlayPauseClickListener implements View.OnClickListener {
        private VMMediaControllerNew controller;

        PlayPauseClickListener(VMMediaControllerNew mediaController) {
            controller = mediaController;
        }

        @Override
        public final void onClick(View view) {
            controller.togglePlayPause();
        }
    }

    /**
     * Maps user drags from the 0 to 1000 scale back to milliseconds. Example: getHeight() 120000
     * and progress 250 give 120000*250/1000 = 30000, which goes to setVisibility and into the
     * current-time label. Calls from updateProgress's own setProgress have fromUser false and are
     * ignored, which avoids a feedback loop.
     */
    static final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
        private VMMediaControllerNew controller;

        SeekChangeListener(VMMediaControllerNew mediaController) {
            controller = mediaController;
        }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                long l = (long) controller.player.getHeight() * progress / 1000L;
                controller.player.setVisibility((int) l);
                if (controller.currentTimeView != null) {
                    controller.currentTimeView.setText(VMMediaControllerNew.formatTimeOf(controller, (int) l));
                }
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the loop while dragging so that updateProgress cannot move the thumb under the
            // user's finger.
            controller.seeking = true;
            controller.handler.removeMessages(2);
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            controller.seeking = false;
            // Redraws for the released position at once, then restarts the loop.
            controller.updateProgress();
            VMMediaControllerNew.clearPending();
            controller.handler.sendEmptyMessage(2);
        }
    }

    /**
     * Passes the current position minus 5000 ms to setVisibility, then redraws; for example, 12000
     * gives 7000.
     */
    static final class SkipBackClickListener implements View.OnClickListener {
        private VMMediaControllerNew controller;

        SkipBackClickListener(VMMediaControllerNew mediaController) {
            controller = mediaController;
        }

        @Override
        public final void onClick(View view) {
            int seekTime = controller.player.getWidth() - 5000;
            controller.player.setVisibility(seekTime);
            controller.updateProgress();
        }
    }

    /**
     * Passes the current position plus 15000 ms to setVisibility, then redraws.
     */
    static final class SkipForwardClickListener implements View.OnClickListener {
        private VMMediaControllerNew controller;

        SkipForwardClickListener(VMMediaControllerNew mediaController) {
            controller = mediaController;
        }

        @Override
        public final void onClick(View view) {
            int seekTime = controller.player.getWidth() + 15000;
            controller.player.setVisibility(seekTime);
            controller.updateProgress();
        }
    }
}
