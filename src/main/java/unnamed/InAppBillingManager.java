/*
 * Singleton that drives in-app purchases through the Play billing service. bind connects to the
 * service, and queryDetails fetches product prices. purchase gets a payload from the account's
 * CreditManager or PurchaseReporter before the store's buy screen is launched. onActivityResult
 * and resubmitPending feed returned purchase data into handlePurchaseData, which reports it with a
 * ConsumeRunnable that consumes it in the store. AppSettings.isNewTktnAccount picks the route each
 * time. The connection, listener and context set by bind are shared with the callback classes, and
 * pendingProductId carries the product from purchase to its result.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.iap3.IAPServiceConnection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InAppBillingManager {

	static final Logger LOG = LoggerFactory.getLogger(InAppBillingManager.class.getSimpleName());
	public static InAppBillingManager INSTANCE = new InAppBillingManager();
	/**
	 * Created anew on each bind and left in place after unbind. The callback classes read it
	 * through this field.
	 */
	IAPServiceConnection serviceConnection;
	InAppBillingListener listener;

	/**
	 * Context given to bind. The buy-intent handlers cast it to Activity, so it must be one when
	 * purchasing.
	 */
	Context context;

	private InAppBillingManager() {
	}

	/**
	 * Set by bind and cleared by unbind. A second bind while it is set is ignored, which keeps the
	 * first context and listener.
	 */
	private boolean connected = false;
	/**
	 * Product of the purchase in progress, used to label analytics events in onActivityResult and
	 * handlePurchaseData.
	 */
	private String pendingProductId = null;

	public final void bind(Context context, InAppBillingListener listener) {
		if (connected)
			return;
		this.context = context;
		this.listener = listener;
		serviceConnection = new IAPServiceConnection();
		Intent intent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package ties the bind to the Play Store's billing service. bindService also
		// requires an explicit intent on newer Android releases.
		intent.setPackage("com.android.vending");
		this.context.bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);
		connected = true;
	}

	/**
	 * Clears the queue and unbinds only if a bind created the connection. connected becomes false
	 * either way.
	 */
	public final void unbind() {
		if (serviceConnection != null) {
			serviceConnection.clearQueue();
			context.unbindService(serviceConnection);
		}
		connected = false;
	}

	/**
	 * Returns false when not bound or, on the non-new-account route, when no connection exists.
	 * True means the payload request was started, not that anything was bought.
	 */
	public final boolean purchase(final String productId) {
		if (!connected)
			return false;
		// A started purchase is tracked with '*'. A completed one uses '+' in handlePurchaseData,
		// and a cancelled or failed one uses '-'.
		AnalyticsTracker.instance.trackEvent("Premium", "*" + AppUtils.getShortDomain(productId));
		pendingProductId = productId;
		if (AppSettings.instance.isNewTktnAccount()) {
			AccountSession session = ElderixApplication.getXmppService().getSipWorld();
			CreditManager creditManager = session.host.getService(CreditManager.class);
			creditManager.lookupUser(productId, new PurchaseLauncher(this, productId), new PurchaseFailedToast(this));
		} else {
			String accountId = PremiumState.findGoogleAccountId();
			PurchaseReporter reporter = ElderixApplication.getXmppService().findWorld(accountId).host
					.getService(PurchaseReporter.class);
			if (serviceConnection == null) {
				return false;
			}
			reporter.reportProblem(productId,
					new RetryPurchaseLauncher(this),
					new RetryPurchaseFailedToast(this));
		}
		return true;
	}

	/**
	 * Asks the store for details of every product except "ern.crds", which is never sent.
	 * SkuDetailsCallback later fills the same items in place. A null list or a missing connection
	 * returns false, while not being connected is only logged.
	 */
	public final boolean queryDetails(List<VoiceContact> items) {
		if (items == null) {
			LOG.error("getItemDetails: input items list is null");
			return false;
		}
		if (!connected) {
			LOG.error("IAP Service is not registered");
		}
		if (serviceConnection == null)
			return false;
		List<String> productIds = new ArrayList<String>();
		for (VoiceContact c : items) {
			if (!StringUtils.areEqual(c.id, "ern.crds"))
				productIds.add(c.id);
		}
		serviceConnection.getSkuDetails(productIds, new SkuDetailsCallback(this, items));
		return true;
	}
	
	/**
	 * Works only on the new-account route. It needs a prior bind, and restored purchases reach
	 * handlePurchaseData through PendingPurchaseCallback.
	 */
	public final void resubmitPending() {
		if (AppSettings.instance.isNewTktnAccount())
			serviceConnection.restorePurchases(new PendingPurchaseCallback(this));
	}


	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 5670 is the request code both buy-intent handlers launch the store screen with. Other
		// codes are ignored.
		if (requestCode == 5670) {
			// A cancel shows no toast and is tracked with error "0". Result code 3 shows the
			// support toast and tracks "-domain@3". RESULT_OK with null data tracks "-1", the
			// value of RESULT_OK. After tracking, pendingProductId is cleared.
			if (resultCode != Activity.RESULT_OK || data == null) {
				if (resultCode != Activity.RESULT_CANCELED)
					ElderixApplication.showToast("It looks like there was a problem with your purchase. Please contact support.", Toast.LENGTH_SHORT);
				String error = resultCode == Activity.RESULT_CANCELED ? "0" : (resultCode + "");
				if (pendingProductId != null) {
					if (pendingProductId.equals("com.elderix.initial"))
						AnalyticsTracker.instance.trackSipRegistration("cancel-credits");
					else
						AnalyticsTracker.instance.trackEvent("Premium", "-" + AppUtils.getShortDomain(pendingProductId) + "@"
								+ error);
					pendingProductId = null;
				}
				return;
			}

			String dataStr = data
					.getStringExtra("INAPP_PURCHASE_DATA");
			String signatureStr = data.getStringExtra("INAPP_DATA_SIGNATURE");
			handlePurchaseData(dataStr, signatureStr);
		}
	}

	/**
	 * A missing field or bad JSON shows a toast and stops before anything is reported. When no
	 * purchase is pending, as with restored purchases, pendingProductId is taken from the data. It
	 * is not cleared here.
	 */
	public final void handlePurchaseData(String dataStr, String signatureStr) {
		try {
			JSONObject dataObj = new JSONObject(dataStr);
			String purchaseToken = dataObj.getString("purchaseToken");
			String orderId = dataObj.getString("orderId");
			String productId = dataObj.getString("productId");
			if (pendingProductId == null)
				pendingProductId = productId;
			if (pendingProductId.equals("com.elderix.initial"))
				AnalyticsTracker.instance.trackSipRegistration("bought-credits");
			else
				AnalyticsTracker.instance.trackEvent("Premium", "+" + AppUtils.getShortDomain(productId));

			// Consumption is not run here. The runnable is handed to the reporting call below.
			Runnable consumer = new ConsumeRunnable(this, purchaseToken, orderId);

			long purchaseTime = dataObj.getLong("purchaseTime");
			String developerPayload = dataObj.getString("developerPayload");

			PurchaseRequest purchaseRequest = new PurchaseRequest(
					PurchaseResult.PURCHASED, productId, orderId,
					developerPayload, signatureStr, dataStr);

			if (AppSettings.instance.isNewTktnAccount()) {
				AccountSession session = ElderixApplication.getXmppService().getSipWorld();
				CreditManager manager = session.host.getService(CreditManager.class);
				// RecordFailedToast is the failure handler on this route. The other route passes
				// none.
				manager.sendSession(purchaseRequest, consumer, new RecordFailedToast());
			} else {
				String accountId = PremiumState.findGoogleAccountId();
				PurchaseReporter reporter = ElderixApplication.getXmppService().findWorld(accountId).host
						.getService(PurchaseReporter.class);
				reporter.reportPurchase(purchaseRequest, consumer);
			}

		} catch (JSONException e) {
			LOG.error("failed to parse google response", e);
			ElderixApplication
					.showToast("Failed to parse Google store response.",
							Toast.LENGTH_SHORT);
		}

	}

}
