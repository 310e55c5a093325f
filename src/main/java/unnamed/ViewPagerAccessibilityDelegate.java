/*
 * Adds accessibility support to a ViewPager. Events and node info report the ViewPager class, and
 * they are marked scrollable only when the adapter holds more than one page. Scroll events also
 * carry the item count, with the current item as both the from and the to index. Node info lists
 * forward and backward scroll actions only in directions the pager can scroll. Performing one of
 * these actions moves exactly one page.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public final class ViewPagerAccessibilityDelegate extends AccessibilityDelegateCompat {
  private ViewPager pager;
  
  public ViewPagerAccessibilityDelegate(ViewPager pager) {
    this.pager = pager;
  }

  @Override
  public final void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
    super.onPopulateAccessibilityEvent(host, event);
    event.setClassName(ViewPager.class.getName());
    AccessibilityRecordCompat pagerEvent = AccessibilityEventCompat.asRecord(event);
    pagerEvent.setScrollable(hasMultiplePages());
    // Count and index fields are filled only for scroll events and only when an adapter is set, so
    // a null adapter is never read.
    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED && pager.getAdapter() != null) {
      pagerEvent.setItemCount(pager.getAdapter().getCount());
      pagerEvent.setFromIndex(pager.getCurrentItem());
      pagerEvent.setToIndex(pager.getCurrentItem());
    }
  }

  @Override
  public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat nodeInfo) {
    super.onInitializeAccessibilityNodeInfo(host, nodeInfo);
    nodeInfo.setClassName(ViewPager.class.getName());
    nodeInfo.setScrollable(hasMultiplePages());
    // A direction of 1 asks about scrolling forward and -1 about scrolling backward, matching the
    // +1 and -1 page steps below.
    if (pager.canScrollHorizontally(1)) {
      nodeInfo.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
    }
    if (pager.canScrollHorizontally(-1)) {
      nodeInfo.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
    }
  }

  @Override
  public final boolean performAccessibilityAction(View host, int action, Bundle args) {
    // An action the base delegate has already handled is not handled again here.
    if (super.performAccessibilityAction(host, action, args)) {
      return true;
    }
    switch (action) {
      case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD: {
        if (pager.canScrollHorizontally(1)) {
          pager.setCurrentItem(pager.getCurrentItem() + 1);
          return true;
        }
      } return false;
      case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD: {
        if (pager.canScrollHorizontally(-1)) {
          pager.setCurrentItem(pager.getCurrentItem() - 1);
          return true;
        }
      } return false;
    }
    // Any other action is left unhandled.
    return false;
  }

  private boolean hasMultiplePages() {
    // A null adapter, or a count of 0 or 1, counts as not scrollable.
    return (pager.getAdapter() != null) && (pager.getAdapter().getCount() > 1);
  }

}
