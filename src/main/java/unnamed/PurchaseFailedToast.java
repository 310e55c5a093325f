/*
 * Failure handler given to the CreditManager lookup in purchase. It shows a toast on the manager's
 * context.
 */
package unnamed;

import android.widget.Toast;

final class PurchaseFailedToast implements Runnable {
	private InAppBillingManager owner;

	PurchaseFailedToast(InAppBillingManager manager) {
		this.owner = manager;
	}

	@Override
	public final void run() {
		Toast.makeText(owner.context,
				"Failed to start purchase, please try again later or contact support.", Toast.LENGTH_SHORT).show();
	}

}
