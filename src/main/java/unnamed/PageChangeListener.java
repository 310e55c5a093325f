/*
 * A callback for pager scroll progress, page selection and scroll-state changes.
 */
package unnamed;

public interface PageChangeListener {
  public void onPageScrolled(int position, float positionOffset);
  public void onPageSelected(int position);
  public void onPageScrollStateChanged(int state);
}
