package unnamed;

/**
 * Simple item to represent the ability to reclaim a subscription.
 */
public final class SubscriptionItem {
  /**
   * Marker row type with no data.
   */
  public SubscriptionItem() {
  }
}
