/*
 * When the lookup returns a payload, asks the billing connection to buy the product chosen in
 * purchase. The account id argument is ignored.
 */
package unnamed;

final class PurchaseLauncher implements ReportCallback {

	private String productId;
	final InAppBillingManager owner;

	PurchaseLauncher(InAppBillingManager owner, String productId) {
		this.owner = owner;
		this.productId = productId;
	}

	@Override
	public final void accept(String accountIdParam, String payload) {
		owner.serviceConnection.buyItem(productId, payload,
				new BuyIntentHandler(this));
	}
}
