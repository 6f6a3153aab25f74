package com.quabevan.billing.google;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: calls each of the plug-in's jobs against the billing stand-in and prints
 * what Unity would receive. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        PlayerActivity game = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        InAppBillingService play = new InAppBillingService(game);
        play.addItem("gem", "inapp", "Gem", "$0.99", "One shiny gem");
        play.addItem("gem_pack", "inapp", "Gem pack", "$3.99", "Ten shiny gems");
        play.addItem("vip", "subs", "VIP", "$4.99", "VIP rooms, monthly");

        GIABManager billing = game.billing;
        billing.enableDebug(true);
        // A placeholder key: the stand-in never pays, so nothing is ever verified with it
        game.init(play, "placeholder-public-key");
        billing.getSkuDetailsForProduct(new String[] {"gem", "gem_pack", "sword"});
        billing.getSkuDetailsForSubscription(new String[] {"vip"});
        billing.getPurchases();
        billing.buyProduct("gem", "player-42");
        game.answerPurchase(play);
        billing.consumeProduct("{\"itemType\":\"inapp\",\"productId\":\"gem\",\"purchaseToken\":\"not-owned\"}");
        boolean supported = billing.isBillingSupported();
        billing.dispose();

        for (String[] m : UnityPlayer.messages) {
            System.out.println(m[0] + "." + m[1] + ": " + m[2]);
        }
        System.out.println("isBillingSupported() returned " + supported);
    }
}
