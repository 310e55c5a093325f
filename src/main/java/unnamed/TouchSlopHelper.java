/*
 * Returns the view configuration's scaled touch slop, which is measured in pixels.
 */
package unnamed;

import android.view.ViewConfiguration;

class TouchSlopHelper {

  public int getTouchSlop(ViewConfiguration config) {
    return config.getScaledTouchSlop();
  }
}
