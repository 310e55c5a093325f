/*
 * Relays adapter data-set notices to a ViewPager: both a change and an invalidation call the
 * pager's dataSetChanged.
 */
package android.support.v4.view;

import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;

public final class PagerDataObserver extends DataSetObserver {

  private ViewPager pager;

  private PagerDataObserver(ViewPager pager) {
    this.pager = pager;
  }

  /**
   * The byte argument is ignored; it only tells this public constructor apart from the private
   * one.
   */
  public PagerDataObserver(ViewPager pager, byte unused) {
    this(pager);
  }

  @Override
  public final void onChanged() {
    pager.dataSetChanged();
  }

  @Override
  public final void onInvalidated() {
    pager.dataSetChanged();
  }
}
