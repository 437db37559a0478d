// Stand-in for Google Play Billing, which no registry reached here serves: only what GooglePlayNativeStore calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
