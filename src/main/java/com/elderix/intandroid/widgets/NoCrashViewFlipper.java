/*
 * ViewFlipper whose detach from the window cannot throw an Exception: any Exception from the base
 * onDetachedFromWindow is logged as a warning with its stack trace and then dropped, so view
 * removal goes on.
 */
package com.elderix.intandroid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class NoCrashViewFlipper extends ViewFlipper {

    private static final Logger logger = LoggerFactory.getLogger(NoCrashViewFlipper.class);

    public NoCrashViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoCrashViewFlipper(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        // An Error is not an Exception, so it still propagates.
        try {
            super.onDetachedFromWindow();
        } catch (Exception e) {
            logger.warn("Caught crash while detaching view flipper from the window, but will eat it up", e);
        }
    }
}
