package com.quabevan.billing.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

/**
 * Stands for Unity's player activity: it creates the plug-in with itself and forwards its
 * activity results, as a game must. Under Robolectric it also plays Android's part around
 * the billing stand-in: binding it, and showing its purchase screen.
 */
public class PlayerActivity extends Activity {
    GIABManager billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billing = new GIABManager(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        billing.handleActivityResult(requestCode, resultCode, data);
    }

    // Binds the plug-in to the stand-in, as Android binds it to Play's billing service
    void init(InAppBillingService play, String publicKey) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), play);
        billing.init(publicKey);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Shows the purchase screen that the plug-in started, and hands its answer back as the result
    void answerPurchase(InAppBillingService play) throws Exception {
        int requestCode = shadowOf(this).getLastIntentSenderRequest().requestCode;
        Instrumentation.ActivityResult result = play.answer(shadowOf(getApplication()).getNextStartedActivity());
        onActivityResult(requestCode, result.getResultCode(), result.getResultData());
    }
}
