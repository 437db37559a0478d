// Stand-in for Google Play Billing, which no registry reached here serves: only what GooglePlayNativeStore calls.
package com.android.billingclient.api;

import org.json.JSONObject;

public class PurchaseHistoryRecord extends PlayRecord
{
    PurchaseHistoryRecord(JSONObject json, String signature)
    {
        super(json, signature);
    }
}
