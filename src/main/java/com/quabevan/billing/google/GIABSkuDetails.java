/*
 * Holds one item's details from the billing service's JSON, along with the item type that the
 * caller passes in, and rebuilds them as a JSON object for Unity.
 */
package com.quabevan.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

// A product or subscription as the billing service describes it
public class GIABSkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;

    /**
     * itemType is the type the caller asked under, stored apart from the JSON's own "type" field.
     * Malformed JSON throws JSONException, and any missing key reads as an empty string through
     * optString.
     */
    public GIABSkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public JSONObject getJsonObject() throws JSONException {
        return new JSONObject()
                .put("itemType", mItemType)
                .put("productId", mSku)
                .put("type", mType)
                .put("price", mPrice)
                .put("title", mTitle)
                .put("description", mDescription);
    }
}
