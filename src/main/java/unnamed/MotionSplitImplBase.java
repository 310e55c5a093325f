/*
 * A no-op used below Honeycomb, where the splitting switch is unavailable.
 */
package unnamed;

import android.view.ViewGroup;

class MotionSplitImplBase {

  public void disableMotionEventSplitting(ViewGroup group) {
  }
}
