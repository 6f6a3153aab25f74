/*
 * Answers each billing call from two in-memory maps, the catalog and the owned purchases, instead
 * of from an account's real purchases.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service (API 3), which these machines lack. It works on
 * its own state: a catalog that its caller fills, as a game's maker fills Play's console, and
 * the items bought from it. Its purchase screen answers unpaid; only a test's own call to
 * payWith makes it pay, signing with the key that the test hands it. No key ships.
 */
public class InAppBillingService extends IInAppBillingService.Stub {

    private final Context context;
    // type + "/" + sku -> the details JSON
    private final Map<String, String> catalog = new LinkedHashMap<String, String>();
    // purchase token -> {type, sku, purchase data, signature}
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private PrivateKey signingKey;
    private int orders;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    public void addItem(String sku, String type, String title, String price, String description)
            throws JSONException {
        catalog.put(type + "/" + sku, new JSONObject().put("productId", sku).put("type", type)
                .put("price", price).put("title", title).put("description", description).toString());
    }

    /** Makes the purchase screen pay from now on, signing each purchase with this key. */
    public void payWith(PrivateKey key) {
        signingKey = key;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String json = catalog.get(type + "/" + sku);
            if (json != null) details.add(json);
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!catalog.containsKey(type + "/" + sku)) return response(4);
        for (String[] item : owned.values()) {
            if (item[0].equals(type) && item[1].equals(sku)) return response(7);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type)
                .putExtra("developerPayload", developerPayload);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    /** The purchase screen's answer, which the host hands to the activity as its result. */
    public Instrumentation.ActivityResult answer(Intent screen)
            throws JSONException, GeneralSecurityException {
        // Without payWith, the screen answers at once as if the user backed out (RESULT_CANCELED,
        // response 1), whereas Play's screen waits for the user.
        if (signingKey == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("RESPONSE_CODE", 1));
        }
        String type = screen.getStringExtra("type");
        String sku = screen.getStringExtra("sku");
        String token = UUID.randomUUID().toString();
        String data = new JSONObject()
                .put("orderId", "GPA.0000-" + (++orders))
                .put("packageName", screen.getStringExtra("packageName"))
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", screen.getStringExtra("developerPayload"))
                .put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(signingKey);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(token, new String[] {type, sku, data, signature});
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] item : owned.values()) {
            if (!item[0].equals(type)) continue;
            skus.add(item[1]);
            data.add(item[2]);
            signatures.add(item[3]);
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
