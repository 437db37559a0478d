/*
 * Connects Unity to Google Play Billing and reports each outcome back by calling UnitySendMessage
 * on a game object found by name. Each store operation is wrapped in a BillingRunnable. It runs at
 * once when the client is ready; otherwise it runs after a connection attempt, and requests that
 * arrive while a connection is starting wait in a queue. A result that carries data is stored in
 * eventArgs under a random UUID key, and only that key is sent as the message argument, so the
 * object can be fetched with getEventArgs. Product details collect in skus through queryInventory,
 * and purchase needs them. Owned purchases collect in purchases through queryPurchases. Results of
 * a billing flow arrive later in mPurchasesUpdatedListener, which reads currentlyProcessedSku, set
 * by purchase.
 */
package com.calvolia.sdk.googleplaystore;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * <code>GooglePlayNativeStore</code> represents Native Google Play Store SDK
 *
 */
public final class GooglePlayNativeStore
{
    private static final String TAG = "GooglePlayNativeStore";

    /**
     * UnitySendMessage delivers to a game object by name, so every message below goes to the
     * object with this name.
     */
    private final static String UNITY_GAME_OBJECT = "GooglePlayNativeStore";

    /**
     * Method names called on that game object. The argument passed with them is either empty or a
     * key into eventArgs.
     */
    private final static String UNITY_ON_INITIALIZE_SUCCEEDED = "OnInitializeSucceeded";
    private final static String UNITY_ON_INITIALIZE_FAILED = "OnInitializeFailed";
    private final static String UNITY_ON_QUERY_INVENTORY_SUCCEEDED = "OnQueryInventorySucceeded";
    private final static String UNITY_ON_QUERY_INVENTORY_FAILED = "OnQueryInventoryFailed";
    private final static String UNITY_ON_PURCHASE_SUCCEEDED = "OnPurchaseSucceeded";
    private final static String UNITY_ON_PURCHASE_FAILED = "OnPurchaseFailed";
    private final static String UNITY_ON_PURCHASE_CANCELLED = "OnPurchaseCancelled";
    private final static String UNITY_ON_PURCHASE_OWNED = "OnPurchaseOwned";
    private final static String UNITY_ON_CONSUME_SUCCEEDED = "OnConsumeSucceeded";
    private final static String UNITY_ON_CONSUME_FAILED = "OnConsumeFailed";
    private final static String UNITY_ON_ACKNOWLEDGE_SUCCEEDED = "OnAcknowledgeSucceeded";
    private final static String UNITY_ON_ACKNOWLEDGE_FAILED = "OnAcknowledgeFailed";
    private final static String UNITY_ON_QUERY_PURCHASES_STARTED = "OnQueryPurchasesStarted";
    private final static String UNITY_ON_QUERY_PURCHASES_FAILED = "OnQueryPurchasesFailed";
    private final static String UNITY_ON_QUERY_PURCHASES_SUCCEEDED = "OnQueryPurchasesSucceeded";

    /**
     * Product details keyed by SKU, filled by SkuDetailsResponseListener. Entries are overwritten
     * per SKU and are not cleared between queries, so details from an earlier queryInventory
     * remain usable by purchase.
     */
    private final Map<String, ProductInfo> skus = new HashMap<>();
    /**
     * Owned purchases keyed by purchase token, filled anew by each queryPurchases.
     */
    private final Map<String, PurchaseSucceededEventArgs> purchases = new HashMap<>();
    /**
     * Result objects keyed by a random UUID string. The same string is sent as the Unity message
     * argument, so the receiver can look the object up with getEventArgs.
     */
    private final Map<String, EventArgs> eventArgs = new HashMap<>();
    /**
     * Runnables that arrived while a connection attempt was already running.
     * onBillingSetupFinished drains them in FIFO order.
     */
    private final Queue<BillingRunnable> runnablesQueue = new LinkedList<>();

    private BillingClient billingClient;
    /**
     * True from startConnection until setup finishes or the service disconnects. While it is true,
     * new requests join runnablesQueue instead of starting a second connection.
     */
    private boolean billingClientConnecting;

    /**
     * Created lazily by getInstance. destroy sets it back to null, so the next getInstance builds
     * a store with empty maps and no client.
     */
    private static GooglePlayNativeStore instance;
    /**
     * SKU whose billing flow was launched last. It is cleared after every purchases update and
     * after a failed launch, and isOperationInProgress reads it as a busy flag.
     */
    private String currentlyProcessedSku;

    private GooglePlayNativeStore()
    {
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. The instance methods
     * themselves are not synchronized.
     */
    public static synchronized GooglePlayNativeStore getInstance()
    {
        if (instance == null) {
            instance = new GooglePlayNativeStore();
        }

        return instance;
    }

    /**
     * Connects the billing client and reports OnInitializeSucceeded or OnInitializeFailed. Other
     * requests go through executeBillingRequest, which uses billingClient, so this must run first.
     */
    private void initialize()
    {
        Log.d(TAG, "initialize");

        // A connected client is reused, and success is reported without reconnecting.
        if (billingClient != null && billingClient.isReady()) {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_SUCCEEDED, "");
            return;
        }

        // A new client replaces a previous one that is neither ready nor connecting, and that one's
        // connection is ended first. A connecting client is kept, and the request waits for it.
        // Purchase updates from the client arrive in mPurchasesUpdatedListener.
        if (!billingClientConnecting) {
            if (billingClient != null) {
                billingClient.endConnection();
            }
            billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                    .enablePendingPurchases()
                    .setListener(mPurchasesUpdatedListener) .build();
        }

        // Goes straight to startBillingServiceConnection because the client here is not ready. If
        // a connection is already in progress, this runnable is queued behind it.
        startBillingServiceConnection(new BillingRunnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_SUCCEEDED, "");
            }

            @Override
            public void onRequestError() {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_FAILED, "");
            }
        });
    }

    /**
     * Ends the connection and drops the singleton. It dereferences billingClient, so it expects
     * initialize to have built one.
     */
    private void destroy()
    {
        Log.d(TAG, "destroy");
        billingClient.endConnection();
        instance = null;
    }

    /**
     * Queries the same SKU list twice, once as one-time products and once as subscriptions,
     * through one listener. Both answers merge into skus, and OnQueryInventorySucceeded is sent
     * only after both arrive with OK.
     */
    private void queryInventory(final String[] skus)
    {
        Log.d(TAG, "querySkuDetails");

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener();
                // The count is set before either query is sent, because the listener ignores a
                // response that arrives while its count is zero.
                skuDetailsListener.waitForResponses(2);

                SkuDetailsParams.Builder skuDetails = SkuDetailsParams.newBuilder();

                skuDetails.setSkusList(Arrays.asList(skus)).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(skuDetails.build(), skuDetailsListener);

                // The builder is reused, so the second query keeps the SKU list and changes only
                // the product type.
                skuDetails.setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(skuDetails.build(), skuDetailsListener);
            }

            @Override
            public void onRequestError() {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_INVENTORY_FAILED, "");
            }
        });
    }

    private void purchase(final String productId)
    {
        purchase(productId, null);
    }

    /**
     * Launches the Play purchase flow for a product that an earlier queryInventory placed in skus.
     * A non-empty oldProductId is passed as the SKU being replaced, which the Billing library uses
     * for subscription upgrades and downgrades. The outcome arrives later in
     * mPurchasesUpdatedListener, not here.
     */
    private void purchase(final String productId, final String oldProductId)
    {
        Log.d(TAG, "purchase");

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                try {
                    // For an ID that is not in skus, skus.get returns null and reading skuDetails
                    // throws NullPointerException. That exception is caught below and reported as
                    // OnPurchaseFailed.
                    BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skus.get(productId).skuDetails);

                    if (oldProductId != null && !oldProductId.isEmpty()) {
                        flowParams.setOldSku(oldProductId);
                    }

                    // Set before the flow launches so that an update with no purchase list can
                    // still be tagged with this product ID.
                    currentlyProcessedSku = productId;
                    billingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams.build());
                } catch (NullPointerException e) {
                    Log.e(TAG, String.format("No SkuDetails found for productId %s, possible misconfiguration in Google Play Console", productId));
                    onRequestError();
                }

            }

            @Override
            public void onRequestError() {
                String key = UUID.randomUUID().toString();
                eventArgs.put(key, new PurchaseFailedEventArgs(productId));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_FAILED, key);
                // Clearing it ends the busy state that isOperationInProgress reports.
                currentlyProcessedSku = null;
            }
        });
    }

    /**
     * With a token, consumes that purchase directly. Without one, the token is looked up first
     * through fetchTokenAndConsume, which calls this method again with the token it finds.
     */
    private void consume(final String productId, final String token)
    {
        Log.d(TAG, "consume");

        if (token == null || token.isEmpty()) {
            fetchTokenAndConsume(productId);
            return;
        }

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();

                billingClient.consumeAsync(consumeParams, new ConsumeListener(productId));
            }

            @Override
            public void onRequestError() {
                String key = UUID.randomUUID().toString();
                // The restored flag is copied from the cached purchase when queryPurchases has
                // already seen this token. An unknown token gives false.
                boolean restored = purchases.containsKey(token) && purchases.get(token).restored;
                eventArgs.put(key, new ConsumeEventArgs(productId, token, restored));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, key);
            }
        });
    }

    /**
     * Looks up a purchase token for a one-time product from the INAPP purchase history.
     * Subscriptions are not searched.
     */
    private void fetchTokenAndConsume(final String productId)
    {
        Log.d(TAG, "fetchTokenAndConsume");

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new FetchTokenAndConsumePurchaseHistoryListener(productId));
            }

            @Override
            public void onRequestError() {
                String key = UUID.randomUUID().toString();
                eventArgs.put(key, new ConsumeEventArgs(productId));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, key);
            }
        });
    }

    /**
     * Acknowledges a purchase by token. A null or empty token fails at once without contacting
     * Billing, and the failure event carries that token as given.
     */
    private void acknowledge(final String productId, final String token)
    {
        Log.d(TAG, "acknowledge");

        if (token == null || token.isEmpty()) {
            String key = UUID.randomUUID().toString();
            eventArgs.put(key, new ConsumeEventArgs(productId, token));
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_ACKNOWLEDGE_FAILED, key);
            return;
        }

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgeListener(productId, token));
            }

            @Override
            public void onRequestError() {
                String key = UUID.randomUUID().toString();
                eventArgs.put(key, new ConsumeEventArgs(productId, token));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_ACKNOWLEDGE_FAILED, key);
            }
        });
    }

    /**
     * Rebuilds the owned-purchases map from the INAPP and SUBS results. OnQueryPurchasesStarted is
     * sent before any connection work, so it goes out even if the request later fails. Every entry
     * is marked restored.
     */
    private void queryPurchases()
    {
        Log.d(TAG, "queryPurchases");

        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_STARTED, "");

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                PurchaseHistoryResponseListener purchasesHistoryListener = new PurchaseHistoryResponseListener();
                purchasesHistoryListener.waitForResponses(2);
                // Each query lists what is owned now, so a consumed or replaced purchase goes.
                purchases.clear();

                // This call returns its result synchronously. The result is passed into the
                // listener by hand so that the same two-response counting decides when to report
                // success.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // The history list is null here, so only the Purchase loop in
                // processPurchaseHistoryResponse adds entries.
                purchasesHistoryListener.processPurchaseHistoryResponse(purchasesResult.getBillingResult(), null, purchasesResult.getPurchasesList());

                purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                purchasesHistoryListener.processPurchaseHistoryResponse(purchasesResult.getBillingResult(), null, purchasesResult.getPurchasesList());
            }

            @Override
            public void onRequestError() {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_FAILED, "");
            }
        });
    }

    /**
     * Keeps at most one connection attempt running. On OK setup the caller's runnable runs first,
     * then every queued runnable in order. On any other code, each of them gets onRequestError
     * instead.
     */
    private void startBillingServiceConnection(final BillingRunnable runnable)
    {
        Log.d(TAG, "startBillingServiceConnection");

        if (billingClientConnecting) {
            runnablesQueue.add(runnable);
            return;
        }

        billingClientConnecting = true;
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                Log.d(TAG, "BillingClientStateListener::onBillingSetupFinished billingResponseCode: " + getBillingResponse(billingResult.getResponseCode()));

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    if (runnable != null) {
                        runnable.run();
                    }

                    // The queue is re-checked on every pass, so a runnable added while draining is
                    // also handled in this loop.
                    while (runnablesQueue.peek() != null) {
                        runnablesQueue.remove().run();
                    }
                } else {
                    if (runnable != null) {
                        runnable.onRequestError();
                    }

                    while (runnablesQueue.peek() != null) {
                        runnablesQueue.remove().onRequestError();
                    }
                }

                // Cleared only after draining, so a request made during the drain still queues
                // rather than starting a second connection.
                billingClientConnecting = false;
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                Log.d(TAG, "BillingClientStateListener::onBillingServiceDisconnected");

                // Resets the flag so the next request starts a new connection. Runnables still in
                // the queue stay there until some later setup finishes and drains them.
                billingClientConnecting = false;
            }
        });
    }

    /**
     * Runs the request on a ready client; otherwise it connects first. When billingClient is not
     * ready it must still exist, so initialize must have built it.
     */
    private void executeBillingRequest(BillingRunnable runnable)
    {
        Log.d(TAG, "executeBillingRequest");

        if (billingClient != null && billingClient.isReady()) {
            runnable.run();
        } else {
            startBillingServiceConnection(runnable);
        }
    }

    /**
     * Returns a new list, so a caller's copy is not changed by later queries.
     */
    private List<ProductInfo> getInventory()
    {
        return new ArrayList<>(skus.values());
    }

    private List<PurchaseSucceededEventArgs> getPurchases()
    {
        return new ArrayList<>(purchases.values());
    }

    /**
     * Returns null for an unknown key. Reading an entry does not remove it, so the same key can be
     * read more than once.
     */
    private EventArgs getEventArgs(final String key)
    {
        EventArgs eventArgs = null;

        try {
            eventArgs = this.eventArgs.get(key);
        } catch (Exception ignored) {
        }

        return eventArgs;
    }

    /**
     * Reports busy while a billing flow is pending or the client is not connected. It dereferences
     * billingClient, so initialize must have run.
     */
    private boolean isOperationInProgress()
    {
        Log.d(TAG, "isOperationInProgress");

        return currentlyProcessedSku != null || !billingClient.isReady();
    }

    /**
     * Base for every event object; it holds the product ID that each event reports.
     */
    private class EventArgs
    {
        String productId;
    }

    /* Events */
    private final class ProductInfo
    {
        String productId;
        String price;
        double priceAmount;
        String currencyCode;
        String originalJson;
        SkuDetails skuDetails;
        String type;

        ProductInfo(SkuDetails skuDetails)
        {
            this.skuDetails = skuDetails;
            productId = skuDetails.getSku();
            price = skuDetails.getPrice();
            // Converts micros to currency units, for example 1990000 micros gives 1.99.
            priceAmount = skuDetails.getPriceAmountMicros()/1E6;
            currencyCode = skuDetails.getPriceCurrencyCode();

            try {
                // Reads the private JSON field by reflection. Any exception, such as the field not
                // being found, leaves originalJson empty instead of failing the whole inventory
                // query.
                Field field = skuDetails.getClass().getDeclaredField("mOriginalJson");
                field.setAccessible(true);
                originalJson = (String) field.get(skuDetails);
            } catch(Exception ignored) {
                originalJson = "";
            }

            // Any type other than SUBS, including INAPP, maps to "IAP".
            type = skuDetails.getType().equals(BillingClient.SkuType.SUBS) ? "SUBSCRIPTION" : "IAP";
        }
    }

    /**
     * Purchase data for Unity, built from either a history record or a Purchase. restored is true
     * for entries from queryPurchases and false for a purchase that just finished in the billing
     * flow.
     */
    private final class PurchaseSucceededEventArgs extends EventArgs
    {
        String purchaseToken;
        String oldPurchaseToken;
        boolean restored;
        private String originalJson;
        private String signature;

        PurchaseSucceededEventArgs(PurchaseHistoryRecord purchaseHistoryRecord)
        {
            this(purchaseHistoryRecord, false);
        }

        PurchaseSucceededEventArgs(PurchaseHistoryRecord purchaseHistoryRecord, boolean restored)
        {
            productId = purchaseHistoryRecord.getSku();
            purchaseToken = purchaseHistoryRecord.getPurchaseToken();
            originalJson = purchaseHistoryRecord.getOriginalJson();
            signature = purchaseHistoryRecord.getSignature();
            this.restored = restored;
        }

        PurchaseSucceededEventArgs(Purchase purchase)
        {
            this(purchase, false);
        }

        PurchaseSucceededEventArgs(Purchase purchase, boolean restored)
        {
            productId = purchase.getSku();
            purchaseToken = purchase.getPurchaseToken();
            originalJson = purchase.getOriginalJson();
            signature = purchase.getSignature();
            this.restored = restored;
        }
    }

    /**
     * Carries only the product ID. When an update comes with no purchases and no flow was
     * recorded, the ID is null.
     */
    private final class PurchaseFailedEventArgs extends EventArgs
    {
        PurchaseFailedEventArgs(String productId)
        {
            this.productId = productId;
        }
    }

    /**
     * Shared by consume and acknowledge results. The single-argument constructor sets an empty
     * token when none could be found, and the two-argument one leaves restored false.
     */
    private final class ConsumeEventArgs extends EventArgs
    {
        String purchaseToken;
        boolean restored;

        ConsumeEventArgs(String productId) {
            this.productId = productId;
            purchaseToken = "";
        }

        ConsumeEventArgs(String productId, String purchaseToken)
        {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
        }

        ConsumeEventArgs(String productId, String purchaseToken, boolean restored)
        {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.restored = restored;
        }

        ConsumeEventArgs(PurchaseSucceededEventArgs purchaseSucceededEventArgs)
        {
            productId = purchaseSucceededEventArgs.productId;
            purchaseToken = purchaseSucceededEventArgs.purchaseToken;
            restored = purchaseSucceededEventArgs.restored;
        }
    }

    /* Listeners */
    private class FetchTokenAndConsumePurchaseHistoryListener implements com.android.billingclient.api.PurchaseHistoryResponseListener
    {
        private final String sku;

        FetchTokenAndConsumePurchaseHistoryListener(String sku)
        {
            this.sku = sku;
        }

        @Override
        public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchasesList)
        {
            Log.d(TAG, String.format("FetchTokenAndConsumePurchaseHistoryListener::onPurchaseHistoryResponse responseCode: %s sku: %s", getBillingResponse(billingResult.getResponseCode()), sku));

            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchasesList == null || purchasesList.isEmpty()) {
                String key = UUID.randomUUID().toString();
                eventArgs.put(key, new ConsumeEventArgs(sku));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, key);
                return;
            }

            for (PurchaseHistoryRecord record : purchasesList) {
                if (record.getSku().equals(sku)) {
                    String token = record.getPurchaseToken();

                    if (token == null || token.isEmpty()) {
                        String key = UUID.randomUUID().toString();
                        eventArgs.put(key, new ConsumeEventArgs(sku));
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, key);
                        return;
                    }

                    // The token is non-empty here, so consume takes its direct path and does not
                    // come back to this listener.
                    consume(sku, token);
                    return;
                }
            }

            String key = UUID.randomUUID().toString();
            eventArgs.put(key, new ConsumeEventArgs(sku));
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, key);
        }
    }

    /**
     * Gathers several purchase responses into the purchases map and sends one result. Example with
     * two expected: INAPP OK drops the count to 1, and SUBS OK drops it to 0 and sends success. If
     * INAPP fails, failure is sent and the count is zeroed, so the SUBS response is ignored.
     */
    private final class PurchaseHistoryResponseListener implements com.android.billingclient.api.PurchaseHistoryResponseListener
    {
        private int pendingResponses = 0;

        PurchaseHistoryResponseListener() {
        }

        PurchaseHistoryResponseListener waitForResponse()
        {
            pendingResponses++;
            return this;
        }

        PurchaseHistoryResponseListener waitForResponses(final int responses)
        {
            pendingResponses += responses;
            return this;
        }

        @Override
        public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchasesHistoryList)
        {
            processPurchaseHistoryResponse(billingResult, purchasesHistoryList, null);
        }

        /**
         * Takes either history records or Purchase objects, so the asynchronous history callback
         * and the synchronous queryPurchases results share the same counting.
         */
        public void processPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchasesHistoryList, @Nullable List<Purchase> purchasesList)
        {
            Log.d(TAG, "PurchaseHistoryResponseListener::onPurchaseHistoryResponse responseCode: " + getBillingResponse(billingResult.getResponseCode()));

            if (pendingResponses == 0) {
                Log.d(TAG, "PurchaseHistoryResponseListener::onPurchaseHistoryResponse Received response when none required, ignoring");
                return;
            }

            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_FAILED, "");
                pendingResponses = 0;
                return;
            }

            if (purchasesHistoryList != null) {
                for (PurchaseHistoryRecord purchaseHistoryRecord : purchasesHistoryList)
                {
                    if (Log.isLoggable(TAG, Log.DEBUG))
                    {
                        Log.d(TAG, purchaseHistoryRecord.getOriginalJson());
                    }

                    // Keyed by purchase token, so a purchase that appears in both lists leaves a
                    // single entry.
                    purchases.put(purchaseHistoryRecord.getPurchaseToken(), new PurchaseSucceededEventArgs(purchaseHistoryRecord, true));
                }
            }

            if (purchasesList != null) {
                for (Purchase purchase : purchasesList)
                {
                    if (Log.isLoggable(TAG, Log.DEBUG))
                    {
                        Log.d(TAG, purchase.getOriginalJson());
                    }

                    purchases.put(purchase.getPurchaseToken(), new PurchaseSucceededEventArgs(purchase, true));
                }
            }

            pendingResponses--;

            if (pendingResponses == 0) {
                Log.d(TAG, "PurchaseHistoryResponseListener::onPurchaseHistoryResponse Received all responses, sending message to Unity");
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_SUCCEEDED, "");
            }
        }
    }

    /**
     * Reports an acknowledge result, with product ID and token, to Unity.
     */
    private class AcknowledgeListener implements AcknowledgePurchaseResponseListener
    {
        private final String sku;
        private final String token;

        AcknowledgeListener(String sku, String token)
        {
            this.sku = sku;
            this.token = token;
        }

        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult)
        {
            Log.d(TAG, String.format("AcknowledgeListener::onAcknowledgePurchaseResponse responseCode: %s", getBillingResponse(billingResult.getResponseCode())));

            String key = UUID.randomUUID().toString();
            // The event is stored before branching, so success and failure carry the same data.
            eventArgs.put(key, new ConsumeEventArgs(sku, token));

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_ACKNOWLEDGE_SUCCEEDED, key);
            else
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_ACKNOWLEDGE_FAILED, key);
        }
    }

    /**
     * Reports a consume result. The token comes from the callback rather than from the request.
     */
    private class ConsumeListener implements ConsumeResponseListener
    {
        private final String sku;

        ConsumeListener(String sku)
        {
            this.sku = sku;
        }

        @Override
        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken)
        {
            Log.d(TAG, String.format("ConsumeListener::onConsumeResponse responseCode: %s sku: %s", getBillingResponse(billingResult.getResponseCode()), sku));

            String key = UUID.randomUUID().toString();
            eventArgs.put(key, new ConsumeEventArgs(sku, purchaseToken));

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_SUCCEEDED, key);
            else
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, key);
        }
    }

    /**
     * Receives every result of a launched billing flow. A null or empty list gives one event
     * tagged with currentlyProcessedSku. Otherwise each purchase gets its own event, chosen by the
     * response code. The parameter named purchases hides the outer purchases map, so nothing in
     * this listener touches that map.
     */
    private final PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases)
        {
            Log.d(TAG, "PurchasesUpdatedListener::onPurchasesUpdated responseCode: " + getBillingResponse(billingResult.getResponseCode()) + " purchases: " + (purchases == null ? 0 : purchases.size()));

            // With no purchases, the response code alone picks the event: a cancel, an
            // already-owned item, or anything else as failure.
            if (purchases == null || purchases.size() <= 0) {
                String key = UUID.randomUUID().toString();
                eventArgs.put(key, new PurchaseFailedEventArgs(currentlyProcessedSku));

                switch(billingResult.getResponseCode())
                {
                    case BillingResponseCode.USER_CANCELED:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_CANCELLED, key);
                        break;
                    case BillingResponseCode.ITEM_ALREADY_OWNED:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_OWNED, key);
                        break;

                    default:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_FAILED, key);
                        break;
                }


                currentlyProcessedSku = null;
                return;
            }

            switch(billingResult.getResponseCode())
            {
                case BillingResponseCode.OK:
                    // Success events are not added to the purchases map, and nothing is
                    // acknowledged or consumed here. That happens only when acknowledge or consume
                    // is called.
                    onPurchasesSucceeded(purchases);
                    break;
                case BillingResponseCode.USER_CANCELED:
                    onPurchasesCancelled(purchases);
                    break;
                case BillingResponseCode.ITEM_ALREADY_OWNED:
                    onPurchasesOwned(purchases);
                    break;
                // These codes and any code without its own case are all reported as a failure.
                case BillingResponseCode.DEVELOPER_ERROR:
                case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                default:
                    onPurchasesFailed(purchases);
                    break;
            }

            // Cleared after every update so that isOperationInProgress stops reporting busy.
            currentlyProcessedSku = null;
        }

        private void onPurchasesSucceeded(final List<Purchase> purchases)
        {
            for (Purchase purchase : purchases)
            {
                if (Log.isLoggable(TAG, Log.VERBOSE))
                {
                    Log.v(TAG, purchase.getOriginalJson());
                }

                String key = UUID.randomUUID().toString();
                eventArgs.put(key, new PurchaseSucceededEventArgs(purchase));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_SUCCEEDED, key);
            }
        }

        private void onPurchasesCancelled(final List<Purchase> purchases)
        {
            for (Purchase purchase : purchases)
            {
                if (Log.isLoggable(TAG, Log.VERBOSE))
                {
                    Log.v(TAG, purchase.getOriginalJson());
                }

                String key = UUID.randomUUID().toString();
                eventArgs.put(key, new PurchaseFailedEventArgs(purchase.getSku()));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_CANCELLED, key);
            }
        }

        private void onPurchasesOwned(final List<Purchase> purchases)
        {
            for (Purchase purchase : purchases)
            {
                if (Log.isLoggable(TAG, Log.VERBOSE))
                {
                    Log.v(TAG, purchase.getOriginalJson());
                }

                String key = UUID.randomUUID().toString();
                eventArgs.put(key, new PurchaseFailedEventArgs(purchase.getSku()));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_OWNED, key);
            }
        }

        private void onPurchasesFailed(final List<Purchase> purchases)
        {
            for (Purchase purchase : purchases)
            {
                if (Log.isLoggable(TAG, Log.VERBOSE))
                {
                    Log.v(TAG, purchase.getOriginalJson());
                }

                String key = UUID.randomUUID().toString();
                eventArgs.put(key, new PurchaseFailedEventArgs(purchase.getSku()));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_FAILED, key);
            }
        }
    };

    /**
     * Same counting scheme as PurchaseHistoryResponseListener, applied to product details. Each OK
     * response adds or overwrites entries in skus by SKU. The first failure sends
     * OnQueryInventoryFailed and zeroes the count, so the response still outstanding is ignored.
     */
    private final class SkuDetailsResponseListener implements com.android.billingclient.api.SkuDetailsResponseListener
    {
        private int pendingResponses = 0;

        SkuDetailsResponseListener waitForResponse()
        {
            pendingResponses++;
            return this;
        }

        SkuDetailsResponseListener waitForResponses(final int responses)
        {
            pendingResponses += responses;
            return this;
        }

        @Override
        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList)
        {
            Log.d(TAG, "SkuDetailsResponseListener::onSkuDetailsResponse responseCode: " + getBillingResponse(billingResult.getResponseCode()));

            if (pendingResponses == 0) {
                Log.d(TAG, "SkuDetailsResponseListener::onSkuDetailsResponse Received response when none required, ignoring");
                return;
            }

            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_INVENTORY_FAILED, "");
                pendingResponses = 0;
                return;
            }

            for (SkuDetails details : skuDetailsList)
            {
                skus.put(details.getSku(), new ProductInfo(details));
            }

            pendingResponses--;
            if (pendingResponses == 0) {
                Log.d(TAG, "SkuDetailsResponseListener::onSkuDetailsResponse Received all responses, sending message to Unity");
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_INVENTORY_SUCCEEDED, "");
            }
        }
    }

    /**
     * run issues the request on a connected client. onRequestError sends the matching failure
     * message when the connection fails, and purchase also calls it when the product is unknown.
     */
    private interface BillingRunnable extends Runnable {
        void onRequestError();
    }

    /**
     * Turns a response code into a readable name for logs only. A code not listed here appears as
     * "UNKNOWN(n)", for example "UNKNOWN(42)" for 42.
     */
    private String getBillingResponse(final int responseCode)
    {
        switch (responseCode)
        {
            case BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingResponseCode.OK:
                return "OK";
            case BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingResponseCode.ERROR:
                return "ERROR";
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";

            default:
                return String.format("UNKNOWN(%d)", responseCode);
        }
    }
}
