/*
 * Expiry warning windows of 7 days and 1 day; PremiumState depends on this declaration order.
 */
package unnamed;

enum ExpiryWindow {
	WEEK,
	TOMORROW,
}
