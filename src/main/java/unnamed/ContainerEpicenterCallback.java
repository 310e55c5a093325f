package unnamed;

import android.graphics.Rect;
import android.transition.Transition;

/**
 * Transition callback whose epicenter is the on-screen bounds of the container's view, taken the
 * first time the transition asks; null while the container holds no view.
 */
public final class ContainerEpicenterCallback extends Transition.EpicenterCallback {

  private final ViewContainer container;
  private Rect epicenter;

  public ContainerEpicenterCallback(final ViewContainer container) {
    this.container = container;
  }

  @Override
  public final Rect onGetEpicenter(final Transition transition) {
    if (epicenter == null && container.view != null) {
      epicenter = ActivityThemer.getScreenRect(container.view);
    }
    return epicenter;
  }
}
