// Stand-in for the Google Play Store's in-app billing service, the one bound with the action
// "com.android.vending.billing.InAppBillingService.BIND" (the Play Store is not rebuilt).
// It answers as the store does for an account that has paid nothing: no owned items, and every
// purchase screen ends with "user cancelled" - unless a test has called approveNextPurchase(),
// which makes the next purchase screen buy its item (the app gets the purchase data and its
// signature, and the item stays owned until consumed). Nothing but a test may call it.
// The store's products are the ones the run names with
//   -Dplay.billing.products=<sku>=<price>[,<sku>=<price>...]   (no products when unset)
// Under Robolectric the run makes the app's bindService reach it with
//   IBinder binder = Robolectric.setupService(InAppBillingService.class).onBind(null);
//   shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
//       new ComponentName("com.android.vending", InAppBillingService.class.getName()), binder);
// and drives the purchase screen the BUY_INTENT starts (InAppBillingService.BuyActivity), giving
// its result to the activity that asked for it.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** The Play Store billing service of this device, with the store account's purchases. */
public final class InAppBillingService extends Service {
	/** Response codes of the billing API. */
	private static final int BILLING_OK = 0, BILLING_USER_CANCELED = 1, BILLING_ERROR = 6,
			BILLING_ITEM_ALREADY_OWNED = 7, BILLING_ITEM_NOT_OWNED = 8;

	/** An owned item: its sku, the purchase data and the store's signature of it. */
	private static final class Purchase {
		final String sku, data, signature;

		Purchase(String sku, String data, String signature) {
			this.sku = sku;
			this.data = data;
			this.signature = signature;
		}
	}

	/** Owned items by purchase token. */
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static boolean approveNext;
	private static KeyPair signingKey;

	/** For tests only: the next purchase screen buys its item instead of being cancelled. */
	public static synchronized void approveNextPurchase() {
		approveNext = true;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			Map<String, String> prices = new LinkedHashMap<String, String>();
			for (String product : System.getProperty("play.billing.products", "").split(",")) {
				String[] skuAndPrice = product.split("=", 2);
				if (skuAndPrice.length == 2) {
					prices.put(skuAndPrice[0].trim(), skuAndPrice[1].trim());
				}
			}
			try {
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					if (prices.containsKey(sku)) {
						details.add(new JSONObject().put("productId", sku).put("type", type)
								.put("price", prices.get(sku)).put("title", sku).put("description", "").toString());
					}
				}
			} catch (JSONException e) {
				return response(BILLING_ERROR);
			}
			Bundle result = response(BILLING_OK);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			synchronized (InAppBillingService.class) {
				for (Purchase purchase : owned.values()) {
					if (purchase.sku.equals(sku)) {
						return response(BILLING_ITEM_ALREADY_OWNED);
					}
				}
			}
			Intent buy = new Intent(InAppBillingService.this, BuyActivity.class).putExtra("packageName", packageName)
					.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
			Bundle result = response(BILLING_OK);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(),
					signatures = new ArrayList<String>();
			synchronized (InAppBillingService.class) {
				for (Purchase purchase : owned.values()) {
					skus.add(purchase.sku);
					data.add(purchase.data);
					signatures.add(purchase.signature);
				}
			}
			Bundle result = response(BILLING_OK);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (InAppBillingService.class) {
				return owned.remove(purchaseToken) != null ? BILLING_OK : BILLING_ITEM_NOT_OWNED;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/**
	 * Buys the item if a test approved it, signing the purchase data with the store's key (made
	 * once per run); returns null when the purchase is not approved.
	 */
	static synchronized Purchase buy(String packageName, String sku, String developerPayload)
			throws JSONException, GeneralSecurityException {
		if (!approveNext) {
			return null;
		}
		approveNext = false;
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", packageName)
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload == null ? "" : developerPayload)
				.put("purchaseToken", token).toString();
		if (signingKey == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			signingKey = generator.generateKeyPair();
		}
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(signingKey.getPrivate());
		signer.update(data.getBytes(Charset.forName("UTF-8")));
		Purchase purchase = new Purchase(sku, data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
		owned.put(token, purchase);
		return purchase;
	}

	/** The store's purchase screen: it ends at once, bought if a test approved it, else cancelled. */
	public static final class BuyActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent request = getIntent();
			Intent result = new Intent();
			try {
				Purchase purchase = buy(request.getStringExtra("packageName"), request.getStringExtra("sku"),
						request.getStringExtra("developerPayload"));
				if (purchase == null) {
					result.putExtra("RESPONSE_CODE", BILLING_USER_CANCELED);
					setResult(RESULT_CANCELED, result);
				} else {
					result.putExtra("RESPONSE_CODE", BILLING_OK).putExtra("INAPP_PURCHASE_DATA", purchase.data)
							.putExtra("INAPP_DATA_SIGNATURE", purchase.signature);
					setResult(RESULT_OK, result);
				}
			} catch (JSONException | GeneralSecurityException e) {
				result.putExtra("RESPONSE_CODE", BILLING_ERROR);
				setResult(RESULT_CANCELED, result);
			}
			finish();
		}
	}
}
