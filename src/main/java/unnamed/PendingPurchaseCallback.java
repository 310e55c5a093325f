/*
 * Feeds a purchase returned by restorePurchases into handlePurchaseData, using the same data and
 * signature keys as the activity result. Errors are only logged, with no toast.
 */
package unnamed;

import android.os.Bundle;

final class PendingPurchaseCallback implements ResultCallback {
	private InAppBillingManager owner;

	PendingPurchaseCallback(InAppBillingManager owner) {
		this.owner = owner;
	}

	@Override
	public final void onSuccess(Bundle bundle) {
		String dataStr = bundle.getString("INAPP_PURCHASE_DATA");
		String signatureStr = bundle.getString("INAPP_DATA_SIGNATURE");
		owner.handlePurchaseData(dataStr, signatureStr);
	}

	@Override
	public final void onError(int code, Exception e) {
		InAppBillingManager.LOG.error("failed to resubmit pending purchases {}", code, e);		
	}

}
