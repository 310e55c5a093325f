/*
 * Transition epicenter callback that always reports the rectangle given at construction, whichever
 * transition asks.
 */
package unnamed;

import android.graphics.Rect;
import android.transition.Transition;

public final class RectEpicenterCallback extends Transition.EpicenterCallback {

  private Rect epicenterRect;

  public RectEpicenterCallback(final Rect epicenterRect) {
    this.epicenterRect = epicenterRect;
  }

  @Override
  public final Rect onGetEpicenter(final Transition transition) {
    return epicenterRect;
  }
}
