// Stand-in for Google Play Billing, which no registry reached here serves: only what GooglePlayNativeStore calls.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

public class Purchase extends PlayRecord
{
    /**
     * Package-private and taking a JSONObject, unlike Play Billing's public constructor from a
     * JSON string.
     */
    Purchase(JSONObject json, String signature)
    {
        super(json, signature);
    }

    public static class PurchasesResult
    {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList)
        {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult()
        {
            return billingResult;
        }

        public List<Purchase> getPurchasesList()
        {
            return purchasesList;
        }
    }
}
