/*
 * Buys the product id that the PurchaseReporter call hands back, with its payload, rather than an
 * id stored here.
 */
package unnamed;

final class RetryPurchaseLauncher implements ReportCallback {

	final InAppBillingManager owner;

	RetryPurchaseLauncher(InAppBillingManager owner) {
		this.owner = owner;
	}

	@Override
	public final void accept(String productId, String payload) {
		this.owner.serviceConnection.buyItem(productId, payload, new RetryBuyIntentHandler(this));
	}
}
