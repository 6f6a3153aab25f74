package com.quabevan.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

// The signed purchase data, sent to Unity so that a game may verify it on its own server
public class GIABSignature {
    String mPurchaseData;
    String mSignature;

    public GIABSignature(String purchaseData, String signature) {
        mPurchaseData = purchaseData;
        mSignature = signature;
    }

    public String toJson() throws JSONException {
        return new JSONObject().put("purchaseData", mPurchaseData).put("signature", mSignature).toString();
    }
}
