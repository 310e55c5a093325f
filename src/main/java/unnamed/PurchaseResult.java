/*
 * Outcomes a purchase can end in: bought, canceled or refunded.
 */
package unnamed;

public enum PurchaseResult {
  PURCHASED,
  CANCELED,
  REFUNDED
}
