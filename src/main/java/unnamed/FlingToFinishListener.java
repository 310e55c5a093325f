/*
 * Closes the account selector on a mostly rightward fling: horizontal travel must be positive and
 * more than three times the vertical travel, and the velocities are ignored.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.elderix.intandroid.ui.login.GoogleAccountSelector;

public final class FlingToFinishListener extends GestureDetector.SimpleOnGestureListener {

    private GoogleAccountSelector accountSelector;

    private FlingToFinishListener(final GoogleAccountSelector accountSelector) {
        super();
        this.accountSelector = accountSelector;
    }

    public FlingToFinishListener(final GoogleAccountSelector accountSelector, final byte b) {
        this(accountSelector);
    }

    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float n, final float n2) {
        boolean b = false;
        if (e1 != null && e2 != null) {
            final float n3 = e2.getX() - e1.getX();
            final float n4 = e2.getY() - e1.getY();
            // E.g. 300 px right and 90 px down finishes, since 300 exceeds 270; 300 right and 120
            // down does not. Null events return false.
            if (n3 > 0.0f && n3 > Math.abs(n4 * 3.0f)) {
                this.accountSelector.finish();
                b = true;
            }
        }
        return b;
    }
}
