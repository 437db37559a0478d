// Stand-in for Google Play Billing, which no registry reached here serves: only what GooglePlayNativeStore calls.
package com.android.billingclient.api;

import org.json.JSONObject;

/**
 * What a Purchase and a PurchaseHistoryRecord share: Play's JSON of the purchase (productId,
 * purchaseToken, purchaseTime, acknowledged) and its signature.
 */
abstract class PlayRecord
{
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    PlayRecord(JSONObject json, String signature)
    {
        this.json = json;
        this.signature = signature;
        originalJson = json.toString();
    }

    public String getSku()
    {
        return json.optString("productId");
    }

    public String getPurchaseToken()
    {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }
}
