// Stand-in for Google Play's billing service, which can't be had here: the Play account of this
// device and the Play Console's catalogue, in memory and shared by every BillingClient. It answers
// unpaid: a purchase is paid only when a test's own call sets it to pay.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore
{
    static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    /** Purchases the account owns now, as Play's JSON. */
    static final List<JSONObject> owned = new ArrayList<>();
    /** Every purchase made, newest first; a consumed one stays. */
    static final LinkedList<JSONObject> history = new LinkedList<>();

    static int setupResponseCode = BillingClient.BillingResponseCode.OK;
    static boolean pays;

    private PlayStore()
    {
    }

    /**
     * Lists a product, as the Play Console does, from its SkuDetails JSON.
     */
    public static void addProduct(String json) throws JSONException
    {
        SkuDetails skuDetails = new SkuDetails(json);
        catalogue.put(skuDetails.getSku(), skuDetails);
    }

    /**
     * The response every connection setup gets from now on: OK by default.
     */
    public static void setSetupResponse(int responseCode)
    {
        setupResponseCode = responseCode;
    }

    /**
     * For a test's own call only: whether a purchase flow is paid. Unpaid by default.
     */
    public static void setPays(boolean pays)
    {
        PlayStore.pays = pays;
    }

    /**
     * Empties the account and the catalogue and restores the defaults.
     */
    public static void reset()
    {
        catalogue.clear();
        owned.clear();
        history.clear();
        setupResponseCode = BillingClient.BillingResponseCode.OK;
        pays = false;
    }

    static JSONObject buy(String sku, String oldSku) throws JSONException
    {
        if (oldSku != null) {
            owned.remove(owned("productId", oldSku));
        }

        JSONObject purchase = new JSONObject()
                .put("productId", sku)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("purchaseTime", System.currentTimeMillis())
                .put("acknowledged", false);
        owned.add(purchase);
        history.addFirst(purchase);
        return purchase;
    }

    /**
     * The owned purchase whose JSON has that value under that name ("productId" or
     * "purchaseToken"), or null.
     */
    static JSONObject owned(String name, String value)
    {
        for (JSONObject purchase : owned) {
            if (purchase.optString(name).equals(value)) {
                return purchase;
            }
        }
        return null;
    }

    static boolean isOfType(JSONObject purchase, String skuType)
    {
        return catalogue.get(purchase.optString("productId")).getType().equals(skuType);
    }
}
