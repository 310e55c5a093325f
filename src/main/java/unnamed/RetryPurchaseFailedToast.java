/*
 * Failure handler passed to PurchaseReporter.reportProblem in purchase. It shows a short toast on
 * the manager's context.
 */
package unnamed;

import android.widget.Toast;

final class RetryPurchaseFailedToast implements Runnable {
	private InAppBillingManager owner;

	RetryPurchaseFailedToast(InAppBillingManager manager) {
		this.owner = manager;
	}

	@Override
	public final void run() {
		Toast.makeText(owner.context,
				"Failed to start purchase.", Toast.LENGTH_SHORT).show();
	}

}
