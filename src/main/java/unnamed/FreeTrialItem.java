package unnamed;

/**
 * Simple item to represent the ability to Try for free.
 */
public final class FreeTrialItem {
  /**
   * Marker row type with no data.
   */
  public FreeTrialItem() {
  }
}
