/*
 * Holds mutable per-page state: the item, its position, offset, width factor and scrolling flag.
 */
package unnamed;

public final class PageItemInfo {
  public boolean scrolling;
  public Object item;
  public float offset;
  public float widthFactor;
  public int position;
}
