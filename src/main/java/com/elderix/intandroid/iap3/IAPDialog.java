/*
 * Shows a list screen for buying premium items through Google Play in-app billing and for showing
 * premium status. onCreate binds an IAPServiceConnection to the Play billing service, builds the
 * rows and registers listeners with MessageDispatcher. When the premium listener receives a
 * product list, it asks the billing connection for SKU details, stores each price on its product
 * and rebuilds the rows. startPurchase gets a product id and payload through PurchaseReporter and
 * launches the Play buy intent with request code 5670, whose result onActivityResult consumes and
 * reports. onDestroy unregisters the listeners and unbinds the service.
 */
package com.elderix.intandroid.iap3;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.base.activity.ElderixListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsTracker;
import unnamed.AppUtils;
import unnamed.BuyListAdapter;
import unnamed.EventListener2;
import unnamed.MessageDispatcher;
import unnamed.FreeTrialItem;
import unnamed.KeyValueMap;
import unnamed.ListItem;
import unnamed.PremiumState;
import unnamed.PremiumStatus;
import unnamed.PurchaseItem;
import unnamed.PurchaseReporter;
import unnamed.PurchaseRequest;
import unnamed.PurchaseResult;
import unnamed.ReportCallback;
import unnamed.ResultCallback;
import unnamed.StartMode;
import unnamed.SubscriptionItem;
import unnamed.VoiceContact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IAPDialog extends ElderixListActivity {
	static final Logger log = LoggerFactory
			.getLogger(ElderixListActivity.class.getSimpleName());
	private BuyListAdapter adapter;
	private final List<Object> items = new ArrayList<Object>();
	/**
	 * Sku of the purchase last started; read only on the failed or cancelled path of
	 * onActivityResult to tag the analytics event, then cleared.
	 */
	private String pendingSku = null;

	/**
	 * Created and bound in onCreate; every billing call in this class goes through it.
	 */
	IAPServiceConnection billingConnection;

	/**
	 * The callback from reportProblem supplies the product id and payload passed to buyItem; on
	 * success the returned BUY_INTENT PendingIntent is launched for a result. If reportProblem
	 * runs its Runnable instead, only a toast is shown.
	 */
	public static void startPurchase(final IAPDialog dialog, final String skuId) {
		AnalyticsTracker.instance.trackEvent("Premium", "*"
				+ AppUtils.getShortDomain(skuId));
		dialog.pendingSku = skuId;
		String googleAccountId = PremiumState.findGoogleAccountId();
		ElderixApplication.getXmppService().findWorld(googleAccountId).host
				.getModule(PurchaseReporter.class).reportProblem(skuId,
				new ReportCallback() {
					@Override
					public void accept(final String productId,
							final String payload) {
						dialog.billingConnection.buyItem(productId, payload,
								new ResultCallback() {
									@Override
									public void onSuccess(final Bundle result) {
										PendingIntent pendingIntent = result
												.getParcelable("BUY_INTENT");
										try {
											// Request code 5670 must match the check in
											// onActivityResult, or the purchase result is ignored;
											// the three zeros are the flag mask, flag values and
											// extra flags.
											dialog.startIntentSenderForResult(
													pendingIntent
															.getIntentSender(),
													5670, new Intent(),
													Integer.valueOf(0),
													Integer.valueOf(0),
													Integer.valueOf(0));
										} catch (final IntentSender.SendIntentException e) {
											log.error(
													"failed to start iap dialog",
													e);
											ElderixApplication
													.showToast(
															"Failed to start purchase process",
															Toast.LENGTH_SHORT);
										}
									}

									@Override
									public void onError(
											final int resultBillingError,
											final Exception error) {
										log.error("failed to start iap {}",
												resultBillingError, error);
										ElderixApplication.showToast(
												"Purchase failed, error "
														+ resultBillingError,
												Toast.LENGTH_SHORT);
									}
								});
					}
				}, new Runnable() {
					@Override
					public void run() {
						Toast.makeText(dialog, "Failed to start purchase.",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Product list from the last premium notification; null until one arrives, and buildItems adds
	 * no product rows while it is null.
	 */
	List<VoiceContact> products;

	/**
	 * Set from the same notification; in this class it is read only through getPrices.
	 */
	Map<String, String> prices;

	public static Map<String, String> getPrices(final IAPDialog dialog) {
		return dialog.prices;
	}

	private final EventListener2 premiumListener = new EventListener2() {
		@Override
		public void onNotify(final KeyValueMap kv, final String action) {
			// Keys "k" and "g" of the notification map hold the products and the prices; both
			// casts are unchecked.
			products = (List<VoiceContact>) kv.map
					.get("k");
			prices = (Map<String, String>) kv.map
					.get("g");
			List<String> skuIds = new ArrayList<String>();
			for (VoiceContact product : products) {
				skuIds.add(product.id);
			}
			billingConnection.getSkuDetails(skuIds, new ResultCallback() {
				@Override
				public void onSuccess(final Bundle result) {
					ArrayList<String> responseList = result
							.getStringArrayList("DETAILS_LIST");
					Map<String, VoiceContact> byId = new HashMap<String, VoiceContact>();
					for (VoiceContact product : products) {
						byId.put(product.id, product);
					}
					// Each DETAILS_LIST entry is a JSON string whose price text is stored in the
					// matching product's phoneNumber field. A parse failure shows a toast and
					// returns, so later entries get no price. refreshItems runs after every entry,
					// rebuilding all rows each time.
					for (String productInfo : responseList) {
						try {
							JSONObject o = new JSONObject(productInfo);
							String productId = o.getString("productId");
							String price = o.getString("price");
							o.getString("title");
							VoiceContact product = byId.get(productId);
							product.phoneNumber = price;
						} catch (final JSONException e) {
							log.error("failed to parse google response", e);
							ElderixApplication
									.showToast(
											"Failed to parse Google store response.",
											Toast.LENGTH_SHORT);
							return;
						}
						refreshItems();
					}
				}

				@Override
				public void onError(final int error, final Exception exception) {
					log.error("failed to query skus {}", error, exception);
					ElderixApplication
							.showToast(
									"Failed to retrieve products' descriptions, error "
											+ error, Toast.LENGTH_SHORT);
				}
			});
		}
	};

	/**
	 * Without a Google account id only a toast is shown; otherwise sendDeviceInfo goes to the
	 * PurchaseReporter of that account's world.
	 */
	public static void startSubscription(final IAPDialog dialog) {
		String googleAccountId = PremiumState.findGoogleAccountId();
		if (googleAccountId == null) {
			Toast.makeText(dialog, R.string.premium_needs_google,
					Toast.LENGTH_SHORT).show();
		} else {
			ElderixApplication.getXmppService().findWorld(googleAccountId).host
					.getModule(PurchaseReporter.class).sendDeviceInfo();
		}
	}

	/**
	 * Flushes the pending token before rebuilding, because the free-trial rows depend on whether a
	 * pending token exists.
	 */
	public static void reclaimSubscription(final IAPDialog dialog) {
		PremiumState.instance.flushPendingToken();
		dialog.refreshItems();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		billingConnection = new IAPServiceConnection();
		// setPackage makes the intent explicit, which bindService requires on Android 5.0 and
		// later; BIND_AUTO_CREATE starts the service if it is not running.
		bindService(new Intent(
				"com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				billingConnection, Context.BIND_AUTO_CREATE);
		StartMode startMode;
		// A missing intent or extra gives Bundle. An unknown name makes valueOf throw
		// IllegalArgumentException, which the catch also maps to Bundle.
		try {
			Intent startIntent = getIntent();
			String mode = startIntent != null ? startIntent
					.getStringExtra("startmode")
					: null;
			startMode = mode == null ? StartMode.Bundle : StartMode
					.valueOf(mode);
		} catch (final Exception e) {
			startMode = StartMode.Bundle;
		}
		// Runs before any product list has arrived, so the first screen shows only the status,
		// trial and reclaim rows.
		buildItems();
		adapter = new BuyListAdapter(this, items);
		setListAdapter(adapter);
		MessageDispatcher.instance.register(premiumListener,
				"lprikllk?", null);
		// refreshListener is registered under two actions and rebuilds the rows for either one.
		MessageDispatcher.instance.register(refreshListener,
				"acapaca", null);
		MessageDispatcher.instance.register(refreshListener,
				"trkrsfgj", null);
		String googleAccountId = PremiumState.findGoogleAccountId();
		// Without a Google account id a toast is shown and checkTrial is skipped.
		if (googleAccountId == null) {
			Toast.makeText(this, R.string.premium_needs_google,
					Toast.LENGTH_SHORT).show();
		} else {
			ElderixApplication.getXmppService().findWorld(googleAccountId).host
					.getModule(PurchaseReporter.class).checkTrial();
		}
		AnalyticsTracker.instance.trackEvent("Premium", null);
	}

	private final EventListener2 refreshListener = new EventListener2() {
		@Override
		public void onNotify(final KeyValueMap kv, final String action) {
			refreshItems();
		}
	};

	@Override
	protected void onDestroy() {
		// Unregistering first stops notifications from reaching listeners that call
		// billingConnection once it is unbound.
		MessageDispatcher.instance.unregisterAll(premiumListener);
		MessageDispatcher.instance.unregisterAll(refreshListener);
		if (billingConnection != null) {
			billingConnection.clearQueue();
			unbindService(billingConnection);
		}
		super.onDestroy();
	}

	/**
	 * Clears and rebuilds items on every call, so rows reflect the current PremiumState and
	 * products.
	 */
	private void buildItems() {
		items.clear();
		// The validity section appears when premium is active or ads are off, with one status row
		// for each condition that holds; with premium active and ads still shown it gives the
		// validity header, the premium row and the extend header.
		if (PremiumState.instance.isPremiumActive()
				|| !PremiumState.instance.shouldShowAds()) {
			items.add(new ListItem(getString(R.string.premium_validity)));
			if (PremiumState.instance.isPremiumActive()) {
				items.add(new PremiumStatus(getString(R.string.premium_valid),
						PremiumState.instance.getPremiumExpiry()));
			}
			if (!PremiumState.instance.shouldShowAds()) {
				items.add(new PremiumStatus(
						getString(R.string.premium_noads_valid),
						PremiumState.instance.getNoAdsExpiry()));
			}
			items.add(new ListItem(getString(R.string.premium_extend)));
		}
		if (products != null) {
			// Sorting by group puts each group's products together, and Collections.sort is
			// stable, so the order within a group is kept. Only the first shown product of each
			// group is enabled: groups A, A, B give enabled, disabled, enabled. Products with a
			// null displayName are skipped and leave previousGroup unchanged.
			Collections.sort(products, new Comparator<VoiceContact>() {
				@Override
				public int compare(final VoiceContact lhs,
						final VoiceContact rhs) {
					return lhs.group.compareTo(rhs.group);
				}
			});
			String previousGroup = null;
			for (VoiceContact product : products) {
				if (product.displayName != null) {
					PurchaseItem purchaseItem = new PurchaseItem(this, product);
					if (previousGroup != null
							&& product.group.equals(previousGroup)) {
						purchaseItem.enabled = false;
					} else {
						purchaseItem.enabled = true;
					}
					previousGroup = product.group;
					items.add(purchaseItem);
				}
			}
		}
		// The free-trial section appears only while a pending token exists; the reclaim section is
		// always last.
		if (PremiumState.instance.getPendingToken() != null) {
			items.add(new ListItem("Free Trial"));
			items.add(new FreeTrialItem());
		}
		items.add(new ListItem("Reclaim Subscription"));
		items.add(new SubscriptionItem());
	}

	/**
	 * Creates a fresh adapter over the same items list on each refresh rather than only notifying
	 * the old one.
	 */
	final void refreshItems() {
		buildItems();
		adapter = new BuyListAdapter(this, items);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (requestCode == 5670) {
			// -1 is Activity.RESULT_OK and 0 is RESULT_CANCELED; the intent data must be present
			// to read the purchase fields.
			if (resultCode == -1 && data != null) {
				final String purchaseData = data
						.getStringExtra("INAPP_PURCHASE_DATA");
				final String signature = data
						.getStringExtra("INAPP_DATA_SIGNATURE");
				try {
					// A missing field makes getString or getLong throw JSONException, which skips
					// consumption and shows the parse toast.
					JSONObject purchaseDetails = new JSONObject(purchaseData);
					String purchaseToken = purchaseDetails
							.getString("purchaseToken");
					final String orderIdValue;
					final String productIdValue;
					final long purchaseTimeValue;
					final String developerPayloadValue;
					orderIdValue = purchaseDetails.getString("orderId");
					productIdValue = purchaseDetails.getString("productId");
					AnalyticsTracker.instance.trackEvent("Premium", "+"
							+ AppUtils.getShortDomain(productIdValue));
					purchaseTimeValue = purchaseDetails.getLong("purchaseTime");
					developerPayloadValue = purchaseDetails
							.getString("developerPayload");
					// The purchase is consumed first, and PurchaseReporter gets the raw purchase
					// data and signature only after consumption succeeds; a consume error only
					// logs and shows a toast.
					billingConnection.consumePurchase(purchaseToken,
							new ResultCallback() {
								private final String productId = productIdValue;
								private final String orderId = orderIdValue;
								private final long purchaseTime = purchaseTimeValue;
								private final String developerPayload = developerPayloadValue;

								@Override
								public void onSuccess(final Bundle result) {
									final PurchaseRequest request = new PurchaseRequest(
											PurchaseResult.PURCHASED,
											productId, orderId, developerPayload,
											signature, purchaseData);
									String googleAccountId = PremiumState.findGoogleAccountId();
									ElderixApplication.getXmppService()
											.findWorld(googleAccountId).host
											.getModule(PurchaseReporter.class).reportPurchase(
											request, new Runnable() {
												@Override
												public void run() {
												}
											});
								}

								@Override
								public void onError(
										final int resultBillingError,
										final Exception error) {
									log.error(
											"failed to consume purchase {} {} ",
											new Object[] { orderId,
													Integer.valueOf(resultBillingError) },
											error);
									ElderixApplication
											.showToast(
													"Failed to record purchase with Google play, error "
															+ resultBillingError,
													Toast.LENGTH_SHORT);
								}
							});
				} catch (final JSONException e) {
					log.error("failed to parse google response", e);
					ElderixApplication
							.showToast(
									"Failed to parse Google store response.",
									Toast.LENGTH_SHORT);
				}
			} else {
				// A plain cancel (0) shows no toast, and any other code shows the support toast.
				if (resultCode != 0) {
					ElderixApplication
							.showToast(
									"It looks like there was a problem with your purchase. Please contact support.",
									Toast.LENGTH_SHORT);
				}
				// The event tags the sku with the result code, so a cancel is tracked as "-", the
				// short domain and "@0". Clearing pendingSku means the event is sent at most once
				// per started purchase.
				String res = resultCode == 0 ? "0" : (resultCode + "");
				if (pendingSku != null) {
					AnalyticsTracker.instance.trackEvent("Premium", "-"
							+ AppUtils.getShortDomain(pendingSku) + "@" + res);
					pendingSku = null;
				}
			}
		}
	}
}
