/*
 * Disables motion event splitting on a ViewGroup in a way that fits the device. The static block
 * picks an implementation once by SDK level. From Honeycomb on, every choice inherits the
 * Honeycomb override; below it, the call does nothing.
 */
package unnamed;

import android.os.Build;
import android.view.ViewGroup;

public final class MotionSplitHelper {
  private static MotionSplitImplBase impl;

  static {
    final int version = Build.VERSION.SDK_INT;
    if (version >= Build.VERSION_CODES.LOLLIPOP) {
      impl = new MotionSplitImplLollipop();
    } else if (version >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      impl = new MotionSplitImplJellyBean();
    } else if (version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      impl = new MotionSplitImplIcs();
    } else if (version >= Build.VERSION_CODES.HONEYCOMB) {
      impl = new MotionSplitImplHoneycomb();
    } else {
      impl = new MotionSplitImplBase();
    }
  }

  public static void disableMotionEventSplitting(ViewGroup group) {
    impl.disableMotionEventSplitting(group);
  }
}
