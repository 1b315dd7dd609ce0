// Stand-in for the in-app billing helper (Play In-app Billing v3 helper, IabHelper) that talks to the Play store's billing service: only the members this app calls.
package com.valsaro.metrorbt.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * Runs the in-app purchase operations of the app. The store's billing service is not part of
 * this build, so the helper answers as a store whose user pays for nothing: it is ready as soon
 * as it is created, the inventory holds no purchase, and every purchase flow ends with
 * {@link #BILLING_RESPONSE_RESULT_USER_CANCELED} and no purchase. Only tests can switch it to a
 * paying user, from a test-side class in this package that sets {@code sPaidForTests}.
 *
 * <p>One asynchronous operation runs at a time; the listeners are called on the main thread.
 */
public class IabHelper {

    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Item types
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";

    /** Test-only switch (package-private): when true the user pays for what is bought. Never set by app code. */
    static volatile boolean sPaidForTests;

    private final Context mContext;
    private final String mSignatureBase64;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Inventory mInventory = new Inventory();

    private boolean mDebugLog;
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        Context appContext = ctx.getApplicationContext();
        mContext = appContext != null ? appContext : ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Buys one unit of an in-app item. Unpaid (always, outside tests) the flow ends with
     * "user canceled" and no purchase. Paid, the purchase is added to the inventory until it is
     * consumed; buying an item already owned ends with "item already owned".
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener,
                                   final String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /** Subscribes to an item, as {@link #launchPurchaseFlow} buys one; the purchase is of type {@link #ITEM_TYPE_SUBS}. */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchPurchaseFlow(Activity act, final String sku, String itemType, int requestCode,
                                    final OnIabPurchaseFinishedListener listener,
                                    final String extraData) {
        flagStartAsync("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);

        final IabResult result;
        Purchase purchase = null;
        synchronized (mInventory) {
            if (!sPaidForTests) {
                result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                        "User canceled; nothing was paid.");
            } else if (mInventory.hasPurchase(sku)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
                        "Unable to buy item");
            } else {
                long now = System.currentTimeMillis();
                purchase = new Purchase(itemType, "order." + now, mContext.getPackageName(),
                        sku, now, extraData, UUID.randomUUID().toString());
                mInventory.addPurchase(purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            }
        }

        final Purchase finalPurchase = purchase;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                logDebug("Purchase finished: " + result);
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, finalPurchase);
                }
            }
        });
    }

    /** Reports the items the user owns. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory snapshot;
                synchronized (mInventory) {
                    snapshot = new Inventory(mInventory);
                }
                flagEndAsync();
                if (listener != null) {
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                            snapshot);
                }
            }
        });
    }

    /** Uses up an owned in-app item, so it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                synchronized (mInventory) {
                    Purchase owned = purchase == null ? null : mInventory.getPurchase(purchase.getSku());
                    if (owned == null || !owned.getToken().equals(purchase.getToken())) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                                "Error consuming sku " + (purchase == null ? null : purchase.getSku()));
                    } else if (!ITEM_TYPE_INAPP.equals(owned.getItemType())) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                                "Items of type '" + owned.getItemType() + "' can't be consumed.");
                    } else {
                        mInventory.erasePurchase(owned.getSku());
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK,
                                "Successful consume of sku " + owned.getSku());
                    }
                }
                flagEndAsync();
                logDebug("Consume finished: " + result);
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /** Marks the running asynchronous operation as ended. */
    public void flagEndAsync() {
        synchronized (this) {
            logDebug("Ending async operation: " + mAsyncOperation);
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }

    private void flagStartAsync(String operation) {
        synchronized (this) {
            if (mAsyncInProgress) {
                throw new IllegalStateException("Can't start async operation (" + operation
                        + ") because another async operation(" + mAsyncOperation
                        + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            logDebug("Starting async operation: " + operation);
        }
    }

    /** A readable description of a response code. */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return code + ":OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return code + ":User Canceled";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return code + ":Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return code + ":Item not owned";
            default:
                return code + ":Unknown";
        }
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
