// Stand-in for the in-app billing helper's purchase class (Play In-app Billing v3 helper, Purchase): only the members this app calls.
package com.valsaro.metrorbt.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase of an item, as the billing service reports it.
 */
public class Purchase {

    /** purchaseState of a completed purchase. */
    public static final int STATE_PURCHASED = 0;

    private final String mItemType;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String itemType, String orderId, String packageName, String sku, long purchaseTime,
             String developerPayload, String token) {
        mItemType = itemType;
        mOrderId = orderId;
        mPackageName = packageName;
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mPurchaseState = STATE_PURCHASED;
        mDeveloperPayload = developerPayload == null ? "" : developerPayload;
        mToken = token;
        mOriginalJson = toJson();
        // The purchase is not signed: there is no store key on the device to sign it with.
        mSignature = "";
    }

    private String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", mOrderId);
            json.put("packageName", mPackageName);
            json.put("productId", mSku);
            json.put("purchaseTime", mPurchaseTime);
            json.put("purchaseState", mPurchaseState);
            json.put("developerPayload", mDeveloperPayload);
            json.put("purchaseToken", mToken);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
