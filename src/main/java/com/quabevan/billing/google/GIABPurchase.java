package com.quabevan.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the billing service signs it. Unity gets it under the service's own key names,
// with its item type and signature, and hands that JSON back to consume it.
public class GIABPurchase {
    String mItemType;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mSignature;

    public GIABPurchase(String itemType, String purchaseData, String signature) throws JSONException {
        this(new JSONObject(purchaseData), itemType, signature);
    }

    // Reads back the JSON that Unity got from getPurchases or getBuyProduct
    public GIABPurchase(String data) throws JSONException {
        this(new JSONObject(data), null, null);
    }

    private GIABPurchase(JSONObject o, String itemType, String signature) {
        mItemType = itemType != null ? itemType : o.optString("itemType");
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature != null ? signature : o.optString("signature");
    }

    public String getSku() {
        return mSku;
    }

    public JSONObject getJsonObject() throws JSONException {
        return new JSONObject()
                .put("itemType", mItemType)
                .put("orderId", mOrderId)
                .put("packageName", mPackageName)
                .put("productId", mSku)
                .put("purchaseTime", mPurchaseTime)
                .put("purchaseState", mPurchaseState)
                .put("developerPayload", mDeveloperPayload)
                .put("purchaseToken", mToken)
                .put("signature", mSignature);
    }

    public String toJson() throws JSONException {
        return getJsonObject().toString();
    }
}
