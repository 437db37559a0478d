// Stand-in for Google Play Billing, which no registry reached here serves: only what GooglePlayNativeStore calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the catalogue, made from its JSON: productId, type ("inapp" or "subs"), price,
 * price_amount_micros and price_currency_code.
 */
public class SkuDetails
{
    private final String mOriginalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        mOriginalJson = jsonSkuDetails;
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku()
    {
        return json.optString("productId");
    }

    public String getType()
    {
        return json.optString("type");
    }

    public String getPrice()
    {
        return json.optString("price");
    }

    public long getPriceAmountMicros()
    {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode()
    {
        return json.optString("price_currency_code");
    }
}
