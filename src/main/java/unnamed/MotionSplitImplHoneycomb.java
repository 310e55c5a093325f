package unnamed;

import android.view.ViewGroup;

/**
 * Turns off touch splitting across the group's children; the later subclasses inherit this
 * unchanged.
 */
class MotionSplitImplHoneycomb extends MotionSplitImplBase {

  @Override
  public final void disableMotionEventSplitting(ViewGroup group) {
    group.setMotionEventSplittingEnabled(false);
  }
}
