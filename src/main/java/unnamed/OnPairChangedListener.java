package unnamed;

import android.support.v4.view.PagerAdapter;

/**
 * Callback receiving a pager's old and new adapter whenever its adapter changes.
 */
public interface OnPairChangedListener {
  void onPairChanged(PagerAdapter first, PagerAdapter second);
}
