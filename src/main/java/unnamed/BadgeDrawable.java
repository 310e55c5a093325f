/*
 * A two-layer drawable: the icon from the given resource, with a badge layer drawn in its
 * top-right corner. Each setBounds call resizes the badge to three fifths of the shorter side, but
 * never below a minimum size read from a dimension resource. The badge layer's level is set
 * through setBadgeLevel and starts at 0. That level decides whether the intrinsic size is enlarged
 * to fit the minimum.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.elderix.intandroid.R;

public final class BadgeDrawable extends LayerDrawable {
  
  private final int minBadgeSize;
  
  public BadgeDrawable(Resources res, int resid) {
    super(new Drawable[] { res.getDrawable(resid), res.getDrawable(R.drawable.recents_badge)});
    minBadgeSize = res.getDimensionPixelSize(R.dimen.min_badge_size);
    setBadgeLevel(0);
  }
  
  private Rect computeBadgeBounds(Rect rect) {
    // The multiply runs before the divide so integer math keeps precision. For 50x40 bounds, min
    // is 40, 40*3=120, 120/5=24 px; a larger minimum wins. The square is anchored to the right and
    // top edges.
    int badgeSize = Math.min(rect.right - rect.left, rect.bottom - rect.top) * 3 / 5;
    badgeSize = Math.max(badgeSize, minBadgeSize);
    return new Rect(rect.right - badgeSize, rect.top, rect.right, rect.top + badgeSize);
  }
  
  @Override
  public final void setBounds(int left, int top, int right, int bottom) {
    super.setBounds(left, top, right, bottom);
    Drawable badge = getDrawable(1);
    Rect bounds = computeBadgeBounds(new Rect(left, top, right, bottom));
    badge.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
  }
  
  @Override
  public final void setBounds(Rect bounds) {
    super.setBounds(bounds);
    Drawable badge = getDrawable(1);
    badge.setBounds(computeBadgeBounds(bounds));
  }
  
  public final void setBadgeLevel(int level) {
    Drawable badge = getDrawable(1);
    badge.setLevel(level);
  }
  
  @Override
  public final int getIntrinsicHeight() {
    // At level 0 the badge does not affect the reported size; any other level makes it at least
    // the minimum badge size.
    if(getDrawable(1).getLevel() == 0) {
      return super.getIntrinsicHeight();
    }
    return Math.max(super.getIntrinsicHeight(), minBadgeSize);
  }
  
  @Override
  public final int getIntrinsicWidth() {
    if(getDrawable(1).getLevel() == 0) {
      return super.getIntrinsicWidth();
    }
    return Math.max(super.getIntrinsicWidth(), minBadgeSize);
  }
}
