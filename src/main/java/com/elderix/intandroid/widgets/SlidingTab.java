/*
 * Two-handle slider: the user drags the left or right handle across the view, and once it passes a
 * threshold the handle's position number goes to the SelectionListener. onInterceptTouchEvent
 * claims a gesture that starts on either icon, picks the active tab and hides the other.
 * onTouchEvent then moves the icon and label with the finger and fires the selection once. It
 * resets both tabs when the finger lifts, the gesture is cancelled, or the finger moves above or
 * below the icon. TabViews holds each handle's views and state, and onLayout places them.
 */
package com.elderix.intandroid.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elderix.intandroid.R;

import unnamed.SelectionListener;
import unnamed.TabViews;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlidingTab extends ViewGroup {

    private static final Logger logger = LoggerFactory.getLogger(SlidingTab.class.getSimpleName());

    private SelectionListener listener;
    private Vibrator vibrator;
    private TabViews activeTab;
    /**
     * Fraction of the view width the finger must pass; it is set for each gesture in
     * onInterceptTouchEvent.
     */
    private float thresholdFraction;
    /**
     * tracking stays true from ACTION_DOWN on an icon until a selection, a lift, a cancel, or the
     * finger leaving the icon's vertical band; triggered makes the selection fire only once per
     * gesture.
     */
    private boolean tracking;
    private boolean triggered = false;

    /**
     * The second argument is the number sent to onSelected: 0 for the left tab and 1 for the
     * right.
     */
    protected final TabViews leftTab = new TabViews(this, 0, R.drawable.ic_jog_dial_answer,
            R.drawable.jog_tab_target_green, R.drawable.jog_tab_bar_left_answer,
            R.drawable.jog_tab_left_answer);
    protected final TabViews rightTab = new TabViews(this, 1, R.drawable.ic_jog_dial_decline, R.drawable.jog_tab_target_red,
            R.drawable.jog_tab_bar_right_decline, R.drawable.jog_tab_right_decline);

    public SlidingTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingTab(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width spec is used: the width is the offered size or the two icons side by
        // side, whichever is larger, and the height is the taller icon's height.
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        final int leftIconWidth = leftTab.getIconWidth();
        final int rightIconWidth = rightTab.getIconWidth();

        final int leftIconHeight = leftTab.getIconHeight();
        final int rightIconHeight = rightTab.getIconHeight();

        setMeasuredDimension(
                Math.max(width, (leftIconWidth + rightIconWidth)),
                Math.max(leftIconHeight, rightIconHeight)
        );
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;

        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        // One Rect is reused for both hit tests, and each getHitRect overwrites it.
        final Rect r = new Rect();

        leftTab.iconView.getHitRect(r);
        final boolean left = r.contains((int) x, (int) y);
        rightTab.iconView.getHitRect(r);
        final boolean right = r.contains((int) x, (int) y);

        // Gestures are intercepted while one is being tracked or when the touch lands on an icon;
        // other touches go to the children.
        if (tracking || left || right) {
            result = true;
            switch (action) {

                case MotionEvent.ACTION_DOWN: {
                    tracking = true;
                    triggered = false;
                    vibrate(30);
                    if (left) {
                        activeTab = leftTab;
                        // The left tab fires once x passes two thirds of the width, and the right
                        // tab once x drops below one third; at width 900 these are x > 600 and x <
                        // 300.
                        thresholdFraction = 0.6666667f;
                        rightTab.hide();
                    } else {
                        activeTab = rightTab;
                        thresholdFraction = 0.3333333f;
                        leftTab.hide();
                    }
                    // The active tab gets state 1 while it is dragged; state 2 is set when it
                    // fires.
                    activeTab.setState2(1);
                    // A tab flagged as selected never shows its indicator.
                    if (!activeTab.selected) {
                        activeTab.indicatorView.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                default: {
                }
            }
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        if (tracking) {
            final int action = event.getAction();
            final float x = event.getX();
            final float y = event.getY();
            View v = activeTab.iconView;

            switch (action) {
                case MotionEvent.ACTION_MOVE: {
                    final View iconView = activeTab.iconView;
                    final View labelView = activeTab.labelView;

                    // Shifts the icon and label so the icon's center follows the finger; for
                    // example, icon left 0, width 100 and x 250 give offset 200, so the icon spans
                    // 200 to 300.
                    final int offset = (int) x - iconView.getLeft() - (iconView.getWidth() / 2);
                    iconView.offsetLeftAndRight(offset);
                    labelView.offsetLeftAndRight(offset);
                    invalidate();

                    final float thresholdCrossing = thresholdFraction * getWidth();
                    final boolean despatched;
                    if (activeTab == leftTab) {
                        despatched = x > thresholdCrossing;
                    } else {
                        despatched = x < thresholdCrossing;
                    }

                    // Clearing tracking here ends the gesture, so later moves and the lift skip
                    // this switch and the listener is called only once.
                    if (!triggered && despatched) {
                        triggered = true;
                        tracking = false;
                        activeTab.setState2(2);
                        int position = activeTab.position;
                        vibrate(40);

                        if (listener != null) {
                            listener.onSelected(position);
                        }
                    }

                    // Moving above or below the icon's bounds stops the drag and puts both tabs
                    // back.
                    if (y > v.getBottom() || y < v.getTop()) {
                        tracking = false;
                        triggered = false;
                        resetTabs();
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Lifting or cancelling before the threshold puts both tabs back without a
                    // selection.
                    tracking = false;
                    triggered = false;
                    resetTabs();
                    break;

                default: {
                }
            }
        }

        // tracking may have been cleared while handling this event
        result = tracking || super.onTouchEvent(event);

        return result;
    }

    /**
     * Shows both tabs and forces onLayout with changed set to true using the current bounds, so
     * dragged icons return to their places.
     */
    public final void resetTabs() {
        leftTab.show();
        rightTab.show();
        int left = getLeft();
        int top = getTop();
        onLayout(true, left, top, left + getWidth(), top + getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A layout pass with changed false leaves the tabs where they are, including any drag
        // offset.
        if (changed) {
            leftTab.layoutTabs(l, t, r, b, 0);
            rightTab.layoutTabs(l, t, r, b, 1);
            invalidate();
        }
    }

    /**
     * Replaces only the left tab's icon with the unlock graphic; its target, bar and tab drawables
     * stay the same as the default left tab's.
     */
    public final void setUnlockDrawables() {
        leftTab.setResources(R.drawable.ic_jog_dial_unlock, R.drawable.jog_tab_target_green, R.drawable.jog_tab_bar_left_answer,
                R.drawable.jog_tab_left_answer);
    }

    public final void setLeftText(int left) {
        leftTab.setLabel(left);
    }

    public final void setRightText(int right) {
        rightTab.setLabel(right);
    }

    /**
     * The Vibrator is fetched on first use and kept for later calls.
     */
    private synchronized void vibrate(long duration) {
        if (vibrator == null) {
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(duration);
    }

    public final void setListener(SelectionListener listener) {
        this.listener = listener;
    }

}
