/*
 * Asks the billing connection to consume a purchase token. It keeps the order id so that
 * ConsumeCallback can log it on failure.
 */
package unnamed;

final class ConsumeRunnable implements Runnable {
	final InAppBillingManager owner;
	private String purchaseData;
	final String orderId;

	ConsumeRunnable(InAppBillingManager owner, String purchaseData, String orderId) {
		this.owner = owner;
		this.purchaseData = purchaseData;
		this.orderId = orderId;
	}

	@Override
	public final void run() {
		owner.serviceConnection.consumePurchase(purchaseData, new ConsumeCallback(this));
	}

}
