/*
 * Handles the billing service's reply to a buy request made by PurchaseLauncher: it either opens
 * the store's purchase screen or tells the user that starting the purchase failed.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.widget.Toast;

import com.elderix.intandroid.ElderixApplication;

final class BuyIntentHandler implements ResultCallback {
	private PurchaseLauncher owner;

	BuyIntentHandler(PurchaseLauncher purchaseLauncher) {
		owner = purchaseLauncher;
	}

	@Override
	public final void onSuccess(Bundle bundle) {
		final PendingIntent exec = (PendingIntent) bundle.getParcelable("BUY_INTENT");
		// The manager's context is cast to Activity, so bind must have been given an Activity.
		// Request code 5670 is the code that InAppBillingManager.onActivityResult matches to read
		// the purchase result.
		try {
			((Activity) owner.owner.context).startIntentSenderForResult(exec.getIntentSender(), 5670, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue() , Integer.valueOf(0).intValue());
		} catch (IntentSender.SendIntentException e) {
			InAppBillingManager.LOG.error("failed to start iap dialog", e);
			ElderixApplication.showToast("Failed to start purchase process", Toast.LENGTH_SHORT);
		}
	}

	@Override
	public final void onError(int code, Exception e) {
		// The billing service's error code goes into both the log entry and the toast text.
		InAppBillingManager.LOG.error("failed to start iap {}", code, e);
		ElderixApplication.showToast("Purchase failed, error " + code, Toast.LENGTH_SHORT);			
	}
}
