/*
 * Reports the outcome of consuming a purchase. Success calls onPurchased on the manager's
 * listener, if one is set. Failure logs the order id and error code and shows a toast.
 */
package unnamed;

import android.os.Bundle;
import android.widget.Toast;

import com.elderix.intandroid.ElderixApplication;

final class ConsumeCallback implements ResultCallback {
	private ConsumeRunnable parent;

	ConsumeCallback(ConsumeRunnable parent) {
		this.parent = parent;
	}

	@Override
	public final void onSuccess(Bundle bundle) {
		if (parent.owner.listener != null)
			parent.owner.listener.onPurchased();
	}

	@Override
	public final void onError(int code, Exception e) {
		InAppBillingManager.LOG.error("failed to consume purchase {} {} ", new Object[]{parent.orderId, code}, e);
		ElderixApplication
		.showToast(
				"Failed to record purchase with Google play, error "
				+ code,
				Toast.LENGTH_SHORT);
	}
}
