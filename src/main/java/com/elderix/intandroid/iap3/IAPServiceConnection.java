/*
 * Queues in-app billing requests (buying, SKU details, restoring purchases, consuming) for a bound
 * billing service and returns their results through callbacks. Each public request wraps its work
 * in an EventListener, and enqueue adds it to pendingQueue on the UI thread. While service is
 * bound, processQueue polls one listener and runs it on a background thread with the service.
 * onServiceConnected stores the binder interface and starts processing, and onServiceDisconnected
 * clears it so queued work waits. Most results are posted back to the UI thread as onSuccess or
 * onError; restorePurchases instead calls onSuccess from the background thread and only logs its
 * errors.
 */
package com.elderix.intandroid.iap3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.EventListener;
import unnamed.ResultCallback;
import unnamed.StringUtils;
import unnamed.UiThreads;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IAPServiceConnection implements ServiceConnection {

    static final Logger logger = LoggerFactory.getLogger(IAPServiceConnection.class.getSimpleName());

    /**
     * Billing interface obtained from the bound binder; it is null before connection and after
     * disconnection, and listeners are dispatched only while it is non-null.
     */
    IInAppBillingService service;
    /**
     * Listeners wait here until processQueue finds a connected service; offers and polls happen on
     * the UI thread, and clearQueue may empty it.
     */
    final Queue<EventListener> pendingQueue = new LinkedBlockingQueue<>();

    /**
     * Set once buyItem has consumed an owned item and retried; nothing in this class resets it, so
     * for the life of this object any later response code 7 ends in error 1007.
     */
    boolean retried = false;

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With service null, processQueue leaves listeners queued, and a listener already polled
        // but not yet run on the background thread is skipped by the check there.
        this.service = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.service = IInAppBillingService.Stub.asInterface(service);
        // One listener is taken per processQueue call, so if several were queued before connection
        // this dispatches only the first; each of the rest waits for a later enqueue call.
        processQueue();
    }

    final void processQueue() {
        UiThreads.postToUi(new Runnable() {
            @Override
            public void run() {
                if (service != null) {
                    // poll removes the head listener, at most one per call.
                    final EventListener event = pendingQueue.poll();
                    if (event != null) {
                        UiThreads.instance.executeInBackground(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the service can disconnect between polling
                                // on the UI thread and running here; in that case the polled
                                // listener is not put back.
                                if (service != null) {
                                    event.onEvent(service);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Both steps run in one UI-thread runnable, so the poll that follows the offer dispatches the
     * oldest queued listener, which may not be this one.
     */
    private void enqueue(final EventListener listener) {
        UiThreads.postToUi(new Runnable() {
            @Override
            public void run() {
                pendingQueue.offer(listener);
                processQueue();
            }
        });
    }

    public final void buyItem(final String sku, final String payload, final ResultCallback callback) {
        enqueue(new EventListener() {
            @Override
            public void onEvent(IInAppBillingService is) {
                try {
                    // API version 3 with the in-app item type; on code 0 the whole returned bundle
                    // goes unchanged to onSuccess.
                    final Bundle result = is.getBuyIntent(3, AppUtils.getPackageName2(), sku, "inapp", payload);
                    final int responseCode = result.getInt("RESPONSE_CODE");
                    // 0 is success, 7 means the item is already owned, and any other code is
                    // passed to onError as is.
                    if (responseCode == 0) {
                        UiThreads.postToUi(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                            }
                        });
                    } else if (responseCode == 7) {
                        // Item already owned: consume it and retry the purchase once
                        if (retried) {
                            // A second 7 after a retry is reported as the local code 1007.
                            UiThreads.postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(1007, null);
                                }
                            });
                        } else {
                            try {
                                // consumeOwnedSku runs here on the background thread; a
                                // RemoteException from its getPurchases calls reaches the catch
                                // below and is reported as 50001.
                                final int consumeResult = consumeOwnedSku(sku);
                                if (consumeResult == 0) {
                                    retried = true;
                                    // The retry goes through enqueue again, so it waits behind any
                                    // listeners queued in the meantime: buy, response 7, consume
                                    // returns 0, then a fresh getBuyIntent.
                                    buyItem(sku, payload, callback);
                                } else {
                                    UiThreads.postToUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Codes from consumeOwnedSku are already offset, so a
                                            // consume failure with response 8 arrives here as
                                            // 20008.
                                            callback.onError(consumeResult, null);
                                        }
                                    });
                                }
                            } catch (final RemoteException ex) {
                                UiThreads.postToUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(50001, ex);
                                    }
                                });
                            }
                        }
                    } else {
                        UiThreads.postToUi(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(responseCode, null);
                            }
                        });
                    }
                } catch (final RemoteException ex) {
                    UiThreads.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            // -1 marks a RemoteException from getBuyIntent itself.
                            callback.onError(-1, ex);
                        }
                    });
                }
            }
        });
    }

    // Consumes every owned purchase of the given sku; failures are reported with offsets per failure source
    private int consumeOwnedSku(String sku) throws RemoteException {
        // Uses the service field rather than the listener's argument; a null first page gives
        // 50000.
        Bundle ownedItems = service.getPurchases(3, AppUtils.getPackageName2(), "inapp", null);
        if (ownedItems != null) {
            while (ownedItems != null) {
                final int responseCode = ownedItems.getInt("RESPONSE_CODE");

                if (responseCode != 0) {
                    // A page with response code 6 returns 10006.
                    return responseCode + 10000;
                }

                final ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                final String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The item list and the data list are read by the same index, which pairs each sku
                // with its purchase JSON.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    if (StringUtils.areEqual(ownedSkus.get(i), sku)) {
                        final String purchaseData = purchaseDataList.get(i);

                        try {
                            JSONObject json = new JSONObject(purchaseData);
                            final String purchaseToken = json.getString("purchaseToken");

                            // Each matching purchase is consumed by its purchaseToken; the first
                            // non-zero response stops the scan, and consumes already done stay
                            // done.
                            int consumeResponse = service.consumePurchase(3, AppUtils.getPackageName2(), purchaseToken);
                            if (consumeResponse != 0) {
                                return 20000 + consumeResponse;
                            }

                        } catch (JSONException e) {
                            // Unparseable purchase JSON or a missing purchaseToken returns the
                            // bare 10000, which no page code can produce because code 0 never
                            // takes the offset branch.
                            return 10000;
                        } catch (RemoteException ex) {
                            return 30000;
                        }
                    }
                }

                // If continuationToken is not null, call getPurchases again
                // and pass in the token to retrieve more items
                if (continuationToken != null) {
                    // A null next page ends the loop, and the method then returns 0.
                    ownedItems = service.getPurchases(3, AppUtils.getPackageName2(), "inapp", continuationToken);
                    continue;
                }

                break;
            }
            // Also 0 when no owned purchase matched the sku.
            return 0;
        }
        return 50000;
    }

    public final void getSkuDetails(final List<String> skus, final ResultCallback callback) {
        enqueue(new EventListener() {
            @Override
            public void onEvent(final IInAppBillingService iSer) {
                try {
                    final Bundle querySkus = new Bundle();
                    // Copies skus into the ArrayList that putStringArrayList requires.
                    querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
                    final Bundle result = iSer.getSkuDetails(3, AppUtils.getPackageName2(), "inapp", querySkus);
                    final int response = result.getInt("RESPONSE_CODE");
                    if (response != 0) {
                        UiThreads.postToUi(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(response, null);
                            }
                        });
                    } else {
                        UiThreads.postToUi(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                            }
                        });

                    }
                } catch (final RemoteException ex) {
                    UiThreads.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            // On RemoteException the code is 0, the same value that means success
                            // in a response, so callers tell the two apart by the non-null
                            // exception.
                            callback.onError(0, ex);
                        }
                    });
                }
            }
        });
    }


    public final void restorePurchases(final ResultCallback callback) {
        // When this setting is false, nothing is enqueued and the callback is never invoked.
        if (AppSettings.instance.isNewTktnAccount()) {
            enqueue(new EventListener() {
                @Override
                public void onEvent(IInAppBillingService is) {
                    try {
                        // Reads the service field, not the listener's argument; a null first page
                        // is only logged.
                        Bundle ownedItems = service.getPurchases(3, AppUtils.getPackageName2(), "inapp", null);
                        if (ownedItems == null) {
                            logger.info("no pedning purchases");
                            return;
                        }
                        while (ownedItems != null) {
                            final int responseCode = ownedItems.getInt("RESPONSE_CODE");
                            if (responseCode != 0) {
                                logger.error("error retrieving pending purchases {}", responseCode);
                                return;
                            }

                            final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            final ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                            final String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                final String purchaseData = purchaseDataList.get(i);
                                final String signature = signatureList.get(i);
                                // Entries lacking either the data or the signature are skipped
                                // without notice.
                                if (purchaseData == null || signature == null) {
                                    continue;
                                }

                                final Bundle result = new Bundle();
                                result.putString("INAPP_PURCHASE_DATA", purchaseData);
                                result.putString("INAPP_DATA_SIGNATURE", signature);

                                // Called directly on the background thread, once per purchase,
                                // instead of being posted to the UI thread; failures never reach
                                // the callback, only the log.
                                callback.onSuccess(result);
                            }

                            if (continuationToken != null) {
                                ownedItems = service.getPurchases(3, AppUtils.getPackageName2(), "inapp", continuationToken);
                                continue;
                            }
                            break;
                        }
                    } catch (final RemoteException ex) {
                        logger.error("Failed to retrieve pending purchases", ex);
                    }
                }
            });
        }
    }

    public final void consumePurchase(final String sku, final ResultCallback callback) {
        enqueue(new EventListener() {
            @Override
            public void onEvent(final IInAppBillingService iSer) {
                try {
                    // The sku string is passed unchanged as the third argument of consumePurchase,
                    // and success reports a null bundle.
                    final int response = service.consumePurchase(3, AppUtils.getPackageName2(), sku);
                    if (response != 0) {
                        UiThreads.postToUi(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(response, null);
                            }
                        });
                    } else {
                        UiThreads.postToUi(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(null);
                            }
                        });
                    }
                } catch (final RemoteException ex) {
                    UiThreads.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(0, ex);
                        }
                    });
                }
            }
        });
    }

    public final void clearQueue() {
        // Removes only listeners not yet polled; one already handed to the background thread still
        // runs.
        pendingQueue.clear();
    }

}
