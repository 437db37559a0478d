/*
 * Runs one scripted session against the in-memory PlayStore as a game would: connect, load two
 * products, try a purchase, restore purchases, check for work in progress and destroy, printing
 * each answer. Robolectric's log goes to standard out, so the store's messages to Unity appear
 * between the printed lines.
 */
package com.calvolia.sdk.googleplaystore;

import android.app.Activity;

import com.android.billingclient.api.PlayStore;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The start: plays Unity's part once through each job, as a game would, and prints what the store
 * answers. Run it with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The Play Console's part: the products the game sells.
        PlayStore.addProduct("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}");
        PlayStore.addProduct("{\"productId\":\"vip_monthly\",\"type\":\"subs\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}");

        System.out.println("getInstance() -> " + GooglePlayNativeStore.getInstance());
        Unity.call("initialize");
        Unity.call("queryInventory", (Object) new String[] {"gems_100", "vip_monthly"});
        for (Object product : (List<?>) Unity.call("getInventory")) {
            print("getInventory() ->", product, "productId", "price", "priceAmount", "currencyCode", "type");
        }
        // setPays is never called here, so Play answers this purchase unpaid and the store is
        // expected to report it as cancelled.
        Unity.call("purchase", "gems_100");
        print("getEventArgs(purchase key) ->", Unity.eventArgs("OnPurchaseCancelled"), "productId");
        Unity.call("queryPurchases");
        // Nothing was paid for, so this loop is expected to print nothing.
        for (Object purchase : (List<?>) Unity.call("getPurchases")) {
            print("getPurchases() ->", purchase, "productId", "purchaseToken", "restored");
        }
        System.out.println("isOperationInProgress() -> " + Unity.call("isOperationInProgress"));
        Unity.call("destroy");
    }

    /**
     * Prints one line such as "getInventory() -> productId=gems_100 price=$1.99 ...", each field
     * read through Unity.field.
     */
    private static void print(String call, Object object, String... fields) throws Exception
    {
        StringBuilder line = new StringBuilder(call);
        for (String field : fields) {
            line.append(' ').append(field).append('=').append(Unity.field(object, field));
        }
        System.out.println(line);
    }
}
