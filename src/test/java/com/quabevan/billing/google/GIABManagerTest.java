package com.quabevan.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GIABManagerTest {
    /**
     * Purchases signed with KEYS verify against PUBLIC_KEY. Those signed with OTHER_KEYS carry
     * valid signatures, but under a key the plug-in does not hold, so only verification tells the
     * two apart.
     */
    private static final KeyPair KEYS = newKeyPair();
    private static final KeyPair OTHER_KEYS = newKeyPair();
    /**
     * This is the X.509 encoding of KEYS' public key, in base64 without line breaks, which is the
     * form Security.verifyPurchase decodes.
     */
    private static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

    private PlayerActivity game;
    private GIABManager billing;
    private InAppBillingService play;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        billing = game.billing;
        play = new InAppBillingService(game);
        play.addItem("gem", "inapp", "Gem", "$0.99", "One gem");
        play.addItem("coin", "inapp", "Coin", "$0.10", "One coin");
        play.addItem("vip", "subs", "VIP", "$4.99", "Monthly VIP");
    }

    @Test
    public void setupReportsSuccessAndSupport() throws Exception {
        game.init(play, PUBLIC_KEY);
        assertEquals(0, result("setupFinished").getInt("response"));
        assertEquals("supported", last("isBillingSupported"));
    }

    @Test
    public void listsProductAndSubscriptionDetails() throws Exception {
        game.init(play, PUBLIC_KEY);
        // "sword" is not in the catalog, so it yields no entry. Two details come back, with the
        // product ahead of the subscription, which is the order asserted below.
        billing.getSkuDetails(new String[] {"gem", "sword"}, new String[] {"vip"});
        JSONArray details = new JSONArray(last("getSkuDetails"));
        assertEquals(2, details.length());
        assertEquals("gem", details.getJSONObject(0).getString("productId"));
        assertEquals("$0.99", details.getJSONObject(0).getString("price"));
        assertEquals("subs", details.getJSONObject(1).getString("itemType"));
    }

    @Test
    public void listsOwnedPurchases() throws Exception {
        game.init(play, PUBLIC_KEY);
        buyPaid("gem", KEYS);
        billing.getPurchases();
        JSONArray owned = new JSONArray(last("getPurchases"));
        assertEquals(1, owned.length());
        assertEquals("gem", owned.getJSONObject(0).getString("productId"));
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        game.init(play, PUBLIC_KEY);
        billing.buyProduct("gem");
        game.answerPurchase(play);
        assertEquals(GIABManager.IABHELPER_USER_CANCELLED, result("getBuyProductFail").getInt("response"));
    }

    @Test
    public void paidPurchaseIsVerifiedAndReported() throws Exception {
        game.init(play, PUBLIC_KEY);
        buyPaid("gem", KEYS);
        JSONObject purchase = new JSONObject(last("getBuyProduct"));
        assertEquals("gem", purchase.getString("productId"));
        assertEquals("payload", purchase.getString("developerPayload"));
        // The plug-in also sends the raw purchase data and signature under verifySignature.
        // Re-verifying them here with PUBLIC_KEY shows that the signed bytes reached Unity intact.
        JSONObject signed = new JSONObject(last("verifySignature"));
        assertTrue(Security.verifyPurchase(PUBLIC_KEY, signed.getString("purchaseData"), signed.getString("signature")));
    }

    @Test
    public void consumesAnOwnedPurchaseOnce() throws Exception {
        game.init(play, PUBLIC_KEY);
        buyPaid("gem", KEYS);
        String purchase = last("getBuyProduct");
        billing.consumeProduct(purchase);
        assertEquals(purchase, last("consumePurchase"));
        billing.consumeProduct(purchase);
        assertEquals(GIABManager.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, result("consumePurchaseFail").getInt("response"));
    }

    @Test
    public void answersWhetherBillingAndSubscriptionsAreSupported() {
        game.init(play, PUBLIC_KEY);
        assertTrue(billing.isBillingSupported());
        assertTrue(billing.isSubscriptionsSupported());
    }

    @Test
    public void disposeUnbindsTheService() {
        game.init(play, PUBLIC_KEY);
        billing.dispose();
        // Robolectric records each unbind, so exactly one recorded connection shows that dispose
        // unbound the service once.
        assertEquals(1, shadowOf(game.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void verifiesOnlyValidSignatures() throws Exception {
        String data = "{\"productId\":\"gem\"}";
        java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(PUBLIC_KEY, data, signature));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, "{\"productId\":\"coin\"}", signature));
        assertFalse(Security.verifyPurchase("", data, signature));
        assertFalse(Security.verifyPurchase("not a key", data, signature));
    }

    @Test
    public void autoVerifyKeepsOnlyVerifiedPurchases() throws Exception {
        game.init(play, PUBLIC_KEY);
        buyPaid("gem", KEYS);
        // coin is signed with OTHER_KEYS. With auto-verification on, the plug-in is expected to
        // drop it from getPurchases and keep only gem.
        buyPaid("coin", OTHER_KEYS);
        billing.setAutoVerifySignature(true);
        billing.getPurchases(GIABManager.ITEM_TYPE_INAPP);
        JSONArray owned = new JSONArray(last("getPurchases"));
        assertEquals(1, owned.length());
        assertEquals("gem", owned.getJSONObject(0).getString("productId"));
    }

    @Test
    public void reportsEachFailedPurchaseResult() throws Exception {
        game.init(play, PUBLIC_KEY);
        // Each case passes request code 1001 straight to onActivityResult, with no buy started,
        // and reads the failure under getBuyProductFail. The cases are: no data; OK with response
        // 0 but no purchase data; a non-OK result, whose own response code is expected back; and
        // purchase data with a signature that does not verify under PUBLIC_KEY.
        assertFailure(GIABManager.IABHELPER_BAD_RESPONSE, Activity.RESULT_OK, null);
        assertFailure(GIABManager.IABHELPER_UNKNOWN_ERROR, Activity.RESULT_OK, response(0));
        assertFailure(GIABManager.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, Activity.RESULT_FIRST_USER, response(5));
        assertFailure(GIABManager.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, Activity.RESULT_CANCELED, response(4));
        assertFailure(GIABManager.IABHELPER_VERIFICATION_FAILED, Activity.RESULT_OK, response(0)
                .putExtra(GIABManager.INAPP_PURCHASE_DATA, "{\"productId\":\"gem\"}")
                .putExtra(GIABManager.INAPP_DATA_SIGNATURE, "Zm9yZ2Vk"));
    }

    @Test
    public void subscribingFailsWhereSubscriptionsAreNotSupported() throws Exception {
        game.init(new InAppBillingService(game) {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // Answering 3 for subs and 0 for anything else lets setup succeed.
                // subscribeProduct is then expected to fail with
                // IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE.
                return "subs".equals(type) ? 3 : 0;
            }
        }, PUBLIC_KEY);
        billing.subscribeProduct("vip");
        assertEquals(GIABManager.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, result("getBuyProductFail").getInt("response"));
    }

    @Test
    public void refusesCallsBeforeSetupAndASecondBuyInProgress() {
        // Before init, the buy is expected to throw IllegalStateException. After a buy starts and
        // is never answered, a second buy must throw as well.
        assertThrows(IllegalStateException.class, () -> billing.buyProduct("gem"));
        game.init(play, PUBLIC_KEY);
        billing.buyProduct("gem");
        assertThrows(IllegalStateException.class, () -> billing.buyProduct("coin"));
    }

    @Test
    public void setupReportsBillingUnavailable() throws Exception {
        game.init(new InAppBillingService(game) {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // Answering 3 for every type turns setup's report into BILLING_UNAVAILABLE and
                // "notsupported" instead of 0 and "supported".
                return 3;
            }
        }, PUBLIC_KEY);
        assertEquals(GIABManager.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, result("setupFinished").getInt("response"));
        assertEquals("notsupported", last("isBillingSupported"));
    }

    private void buyPaid(String sku, KeyPair keys) throws Exception {
        // The key stays set for every later buy in the same test until payWith is called again.
        play.payWith(keys.getPrivate());
        billing.buyProduct(sku, "payload");
        game.answerPurchase(play);
    }

    private void assertFailure(int expected, int resultCode, Intent data) throws Exception {
        game.onActivityResult(1001, resultCode, data);
        assertEquals(expected, result("getBuyProductFail").getInt("response"));
    }

    private static Intent response(int code) {
        return new Intent().putExtra(GIABManager.RESPONSE_CODE, code);
    }

    // The last message that Unity received for this method
    private static String last(String method) {
        // Scans from the end so that the newest message for the method wins. Each entry is
        // {gameObject, methodName, message}.
        for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
            String[] m = UnityPlayer.messages.get(i);
            if (m[1].equals(method)) return m[2];
        }
        throw new AssertionError("Unity received no " + method);
    }

    private static JSONObject result(String method) throws Exception {
        return new JSONObject(last(method));
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A static field initializer cannot throw checked exceptions, so any failure here is
            // rethrown as IllegalStateException.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
