// Stand-in for Google Play Billing, which no registry reached here serves: only what GooglePlayNativeStore calls.
// Its answers come from PlayStore, posted on the main looper as Play's come.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient
{
    /** The response codes, with the values Play documents. */
    public static final class BillingResponseCode
    {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener)
    {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored in this stub; Play Billing uses it to bind its billing service.
     */
    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public boolean isReady()
    {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener)
    {
        final int responseCode = PlayStore.setupResponseCode;
        later(() -> {
            ready = responseCode == BillingResponseCode.OK;
            listener.onBillingSetupFinished(new BillingResult(responseCode));
        });
    }

    public void endConnection()
    {
        ready = false;
    }

    /**
     * Answers even when the client is not ready, always with OK, unlike Play Billing, which
     * answers SERVICE_DISCONNECTED when not connected.
     */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener)
    {
        later(() -> {
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails skuDetails : PlayStore.catalogue.values()) {
                if (skuDetails.getType().equals(params.getSkuType()) && params.getSkusList().contains(skuDetails.getSku())) {
                    found.add(skuDetails);
                }
            }
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
        });
    }

    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params)
    {
        final String sku = params.getSkuDetails().getSku();
        later(() -> {
            if (PlayStore.owned("productId", sku) != null) {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
            } else if (!PlayStore.pays) {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                Purchase purchase = new Purchase(PlayStore.buy(sku, params.getOldSku()), "");
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType)
    {
        List<Purchase> purchases = new ArrayList<>();
        for (JSONObject purchase : PlayStore.owned) {
            if (PlayStore.isOfType(purchase, skuType)) {
                purchases.add(new Purchase(purchase, ""));
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener listener)
    {
        later(() -> {
            List<PurchaseHistoryRecord> records = new ArrayList<>();
            for (JSONObject purchase : PlayStore.history) {
                if (PlayStore.isOfType(purchase, skuType)) {
                    records.add(new PurchaseHistoryRecord(purchase, ""));
                }
            }
            listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records);
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener)
    {
        later(() -> {
            boolean consumed = PlayStore.owned.remove(PlayStore.owned("purchaseToken", params.getPurchaseToken()));
            listener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
    {
        later(() -> {
            JSONObject purchase = PlayStore.owned("purchaseToken", params.getPurchaseToken());
            int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
            if (purchase != null) {
                purchase.put("acknowledged", true);
                responseCode = BillingResponseCode.OK;
            }
            listener.onAcknowledgePurchaseResponse(new BillingResult(responseCode));
        });
    }

    /**
     * Posts an answer on the main looper, as Play's answers come.
     */
    private void later(final Answer answer)
    {
        mainHandler.post(() -> {
            try {
                answer.run();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private interface Answer
    {
        void run() throws JSONException;
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        /**
         * A no-op in this stub; in Play Billing it enables pending purchases for the client.
         */
        public Builder enablePendingPurchases()
        {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even without a listener, unlike Play Billing, whose build() throws
         * IllegalArgumentException then.
         */
        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }
}
