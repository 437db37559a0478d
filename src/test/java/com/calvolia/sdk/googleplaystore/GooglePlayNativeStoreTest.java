/*
 * Tests the store's jobs end to end against the in-memory PlayStore, with one job or rule per
 * test. Before each test, PlayStore is reset and given one in-app product and two subscriptions,
 * and a Robolectric activity is set as UnityPlayer.currentActivity; after each test, destroy is
 * called. Tests call the store's private methods through Unity.call, which then runs the main
 * looper so posted Play answers arrive, or through Unity.callNow, which leaves them queued so
 * requests can pile up before Play replies. Assertions read the names of the Unity methods the
 * store called, in order, and the payloads fetched back with the key each message carried.
 */
package com.calvolia.sdk.googleplaystore;

import static com.calvolia.sdk.googleplaystore.Unity.call;
import static com.calvolia.sdk.googleplaystore.Unity.callNow;
import static com.calvolia.sdk.googleplaystore.Unity.eventArgs;
import static com.calvolia.sdk.googleplaystore.Unity.field;
import static com.calvolia.sdk.googleplaystore.Unity.methods;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayNativeStoreTest
{
    /**
     * Kept as a constant so a test can look for this exact JSON in a product's originalJson.
     */
    private static final String GEMS = product("gems_100", "inapp", "$1.99", 1990000);

    @Before
    public void setUp() throws Exception
    {
        // PlayStore's catalogue, purchases and switches are static, so without a reset one test's
        // purchases or setPays would carry into the next.
        PlayStore.reset();
        PlayStore.addProduct(GEMS);
        PlayStore.addProduct(product("vip_monthly", "subs", "$4.99", 4990000));
        PlayStore.addProduct(product("vip_yearly", "subs", "$39.99", 39990000));
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception
    {
        // As the destroy test shows, getInstance yields a different instance after destroy, so the
        // next test does not meet this test's store object.
        call("destroy");
    }

    /**
     * Builds SkuDetails JSON with EUR as the currency; 1990000 micros is read back as a
     * priceAmount of 1.99.
     */
    private static String product(String id, String type, String price, long micros)
    {
        return String.format("{\"productId\":\"%s\",\"type\":\"%s\",\"price\":\"%s\",\"price_amount_micros\":%d,\"price_currency_code\":\"EUR\"}", id, type, price, micros);
    }

    private static void load(String... ids) throws Exception
    {
        call("initialize");
        // The cast passes the ids as one String[] argument; left bare, the varargs call would
        // spread them into several arguments.
        call("queryInventory", (Object) ids);
    }

    /**
     * Loads the catalogue and buys gems_100, paid; returns its purchase token.
     */
    private static String paidGems() throws Exception
    {
        load("gems_100");
        // PlayStore answers purchase flows unpaid by default, so without this the purchase would
        // be cancelled.
        PlayStore.setPays(true);
        call("purchase", "gems_100");
        return (String) field(eventArgs("OnPurchaseSucceeded"), "purchaseToken");
    }

    private static String lastMethod()
    {
        // Throws IndexOutOfBoundsException when the store has sent Unity nothing yet.
        List<String> methods = methods();
        return methods.get(methods.size() - 1);
    }

    /**
     * Each item becomes the toString of its chosen field values, such as "[gems_100, $1.99, 1.99,
     * EUR, IAP]"; a Set makes the assertions ignore list order, and equal rows collapse into one.
     */
    private static Set<String> describe(Object list, String... fields) throws Exception
    {
        Set<String> described = new HashSet<>();
        for (Object item : (List<?>) list) {
            List<Object> values = new ArrayList<>();
            for (String name : fields) {
                values.add(field(item, name));
            }
            described.add(values.toString());
        }
        return described;
    }

    // Job 1, and the rule beneath every job: requests made before Play is up wait for it.

    @Test
    public void initializeConnectsToPlay() throws Exception
    {
        call("initialize");
        assertEquals(List.of("OnInitializeSucceeded"), methods());
    }

    @Test
    public void initializeOnReadyClientSucceedsAtOnceWithoutNewConnection() throws Exception
    {
        call("initialize");
        // From here on a new connection would fail, so a second success shows the ready client was
        // reused.
        PlayStore.setSetupResponse(BillingResponseCode.BILLING_UNAVAILABLE);
        // callNow is enough: the second success is already logged before the looper runs.
        callNow("initialize");
        assertEquals(List.of("OnInitializeSucceeded", "OnInitializeSucceeded"), methods());
    }

    @Test
    public void requestsWaitingForTheConnectionRunWhenItIsUp() throws Exception
    {
        callNow("initialize");
        callNow("queryInventory", (Object) new String[] {"gems_100"});
        // OnQueryPurchasesStarted is logged before Play answers the connection; every other event
        // waits until this call runs the looper.
        call("queryPurchases");
        assertEquals(List.of("OnQueryPurchasesStarted", "OnInitializeSucceeded", "OnQueryPurchasesSucceeded", "OnQueryInventorySucceeded"), methods());
    }

    @Test
    public void eachWaitingRequestFailsInOrderWhenPlayCannotConnect() throws Exception
    {
        // Every setup answer now fails, so each queued request must report failure in the order it
        // was made.
        PlayStore.setSetupResponse(BillingResponseCode.BILLING_UNAVAILABLE);
        callNow("initialize");
        callNow("queryInventory", (Object) new String[] {"gems_100"});
        callNow("purchase", "gems_100");
        call("queryPurchases");
        assertEquals(List.of("OnQueryPurchasesStarted", "OnInitializeFailed", "OnQueryInventoryFailed", "OnPurchaseFailed", "OnQueryPurchasesFailed"), methods());
    }

    // Job 2

    @Test
    public void queryInventoryListsEachProductPlayKnowsAfterBothAnswers() throws Exception
    {
        // "unknown" is not in Play's catalogue and vip_yearly is not asked for, so neither one may
        // appear.
        load("gems_100", "vip_monthly", "unknown");
        assertEquals(List.of("OnInitializeSucceeded", "OnQueryInventorySucceeded"), methods());
        // The store is expected to show "inapp" as IAP, "subs" as SUBSCRIPTION and 1990000 micros
        // as 1.99.
        assertEquals(Set.of("[gems_100, $1.99, 1.99, EUR, IAP]", "[vip_monthly, $4.99, 4.99, EUR, SUBSCRIPTION]"),
                describe(call("getInventory"), "productId", "price", "priceAmount", "currencyCode", "type"));
        // describe wraps each single value in brackets, hence the brackets around GEMS.
        assertEquals(true, describe(call("getInventory"), "originalJson").contains("[" + GEMS + "]"));
    }

    // Jobs 3 and 4

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception
    {
        load("gems_100");
        call("purchase", "gems_100");
        assertEquals("gems_100", field(eventArgs("OnPurchaseCancelled"), "productId"));
    }

    @Test
    public void purchaseFailsUnloadedSucceedsPaidAndIsOwnedAfter() throws Exception
    {
        load("gems_100");
        // vip_monthly is in Play's catalogue but not in the loaded inventory, and this purchase
        // must fail.
        call("purchase", "vip_monthly");
        assertEquals("vip_monthly", field(eventArgs("OnPurchaseFailed"), "productId"));

        PlayStore.setPays(true);
        call("purchase", "gems_100");
        Object paid = eventArgs("OnPurchaseSucceeded");
        String token = (String) field(paid, "purchaseToken");
        // A new purchase is expected with restored false and the empty signature the stub Purchase
        // carries.
        assertEquals(List.of("gems_100", false, ""), List.of(field(paid, "productId"), field(paid, "restored"), field(paid, "signature")));
        assertEquals(true, ((String) field(paid, "originalJson")).contains(token));

        // The gems were never consumed, so Play answers ITEM_ALREADY_OWNED, which the store
        // reports as owned.
        call("purchase", "gems_100");
        assertEquals("gems_100", field(eventArgs("OnPurchaseOwned"), "productId"));
    }

    @Test
    public void subscriptionChangeReplacesTheOldSubscription() throws Exception
    {
        load("vip_monthly", "vip_yearly");
        PlayStore.setPays(true);
        // An empty old product marks a first subscription; the next call names vip_monthly as the
        // one replaced.
        call("purchase", "vip_monthly", "");
        call("purchase", "vip_yearly", "vip_monthly");
        assertEquals("vip_yearly", field(eventArgs("OnPurchaseSucceeded"), "productId"));
        call("queryPurchases");
        // Only vip_yearly remains owned, since PlayStore drops the old product's purchase when it
        // buys the new one.
        assertEquals(Set.of("[vip_yearly]"), describe(call("getPurchases"), "productId"));
    }

    // Job 5

    @Test
    public void consumeEndsOwnershipAndFailsOnceConsumed() throws Exception
    {
        String token = paidGems();
        call("consume", "gems_100", token);
        assertEquals(token, field(eventArgs("OnConsumeSucceeded"), "purchaseToken"));
        // The token is no longer owned, so Play answers ITEM_NOT_OWNED.
        call("consume", "gems_100", token);
        assertEquals("OnConsumeFailed", lastMethod());
        // Once consumed, the gems can be bought again instead of being reported as owned.
        call("purchase", "gems_100");
        assertEquals("OnPurchaseSucceeded", lastMethod());
    }

    @Test
    public void consumeWithEmptyTokenTakesTheNewestFromHistory() throws Exception
    {
        load("gems_100");
        // With nothing ever bought, an empty token must fail.
        call("consume", "gems_100", "");
        assertEquals("gems_100", field(eventArgs("OnConsumeFailed"), "productId"));

        PlayStore.setPays(true);
        call("purchase", "gems_100");
        call("consume", "gems_100", field(eventArgs("OnPurchaseSucceeded"), "purchaseToken"));
        // Play now holds two purchases of gems_100, the older one consumed; the empty token must
        // pick the newer.
        call("purchase", "gems_100");
        String newest = (String) field(eventArgs("OnPurchaseSucceeded"), "purchaseToken");
        call("consume", "gems_100", "");
        assertEquals("OnConsumeSucceeded", lastMethod());
        assertEquals(newest, field(eventArgs("OnConsumeSucceeded"), "purchaseToken"));
    }

    // Job 6

    @Test
    public void acknowledgeSucceedsAndAnEmptyTokenFailsWithoutPlay() throws Exception
    {
        String token = paidGems();
        call("acknowledge", "gems_100", token);
        assertEquals(token, field(eventArgs("OnAcknowledgeSucceeded"), "purchaseToken"));
        // callNow, and OnAcknowledgeFailed is already the last event, so the empty token fails
        // before Play is asked.
        callNow("acknowledge", "gems_100", "");
        assertEquals("OnAcknowledgeFailed", lastMethod());
    }

    // Job 7

    @Test
    public void queryPurchasesRestoresOwnedInAppAndSubscriptions() throws Exception
    {
        load("gems_100", "vip_monthly");
        PlayStore.setPays(true);
        call("purchase", "gems_100");
        call("purchase", "vip_monthly");
        call("queryPurchases");
        // Entries 0 to 3 are the initialize, inventory and two purchase successes.
        assertEquals(List.of("OnQueryPurchasesStarted", "OnQueryPurchasesSucceeded"), methods().subList(4, 6));
        // Both owned purchases come back marked as restored.
        assertEquals(Set.of("[gems_100, true]", "[vip_monthly, true]"), describe(call("getPurchases"), "productId", "restored"));
        call("consume", "gems_100", "");
        call("queryPurchases");
        // After gems_100 is consumed, only the subscription is still owned.
        assertEquals(Set.of("[vip_monthly]"), describe(call("getPurchases"), "productId"));
    }

    // Job 8

    @Test
    public void getEventArgsReturnsThePayloadOfAKeyAndNullForAnUnknownOne() throws Exception
    {
        call("initialize");
        call("acknowledge", "gems_100", "");
        assertEquals("gems_100", field(eventArgs("OnAcknowledgeFailed"), "productId"));
        // getEventArgs needs no Play answer, so callNow is enough.
        assertNull(callNow("getEventArgs", "unknown"));
    }

    // Job 9

    @Test
    public void isOperationInProgressWhileConnectingAndDuringAPurchaseFlow() throws Exception
    {
        // call() asks first and lets Play answer after; callNow() leaves the answer waiting.
        callNow("initialize");
        // The connection answer is still queued at this point; running the looper delivers it, so
        // the next ask is false.
        assertEquals(true, call("isOperationInProgress"));
        assertEquals(false, call("isOperationInProgress"));
        call("queryInventory", (Object) new String[] {"gems_100"});
        callNow("purchase", "gems_100");
        // The purchase flow's answer is still queued, so an operation is in progress until the
        // looper runs.
        assertEquals(true, call("isOperationInProgress"));
        assertEquals(false, call("isOperationInProgress"));
    }

    // Job 10

    @Test
    public void destroyEndsTheConnectionAndTheNextInstanceIsFresh() throws Exception
    {
        load("gems_100");
        GooglePlayNativeStore old = GooglePlayNativeStore.getInstance();
        call("destroy");
        // Reflection asks the old instance itself, since Unity.call would reach whatever
        // getInstance returns now.
        Method inProgress = GooglePlayNativeStore.class.getDeclaredMethod("isOperationInProgress");
        inProgress.setAccessible(true);
        assertEquals(true, inProgress.invoke(old));

        call("initialize");
        assertNotSame(old, GooglePlayNativeStore.getInstance());
        // Play still lists the products, but the new instance has not queried its inventory, so it
        // is empty.
        assertEquals(List.of(), call("getInventory"));
    }
}
