/*
 * Orders ViewPager children so that non-decor views come before decor views. Within each group,
 * children are sorted by ascending layout position.
 */
package android.support.v4.view;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Comparator;

public final class ChildDecorComparator implements Comparator {
  @Override
  public final int compare(Object first, Object second) {
    View a = (View) first;
    View b = (View) second;
    ViewPager.LayoutParams lpa = (ViewPager.LayoutParams) a.getLayoutParams();
    ViewPager.LayoutParams lpb = (ViewPager.LayoutParams) b.getLayoutParams();
    if (lpa.isDecor != lpb.isDecor) return lpa.isDecor ? 1 : -1;
    // Subtracting gives the sign. For example, positions 2 and 5 give -3, so position 2 sorts
    // first.
    return lpa.position - lpb.position;
  }
}
