// Stand-in for Google Play Billing, which no registry reached here serves: only what GooglePlayNativeStore calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams
{
    private final List<String> skusList;
    private final String skuType;

    private SkuDetailsParams(List<String> skusList, String skuType)
    {
        this.skusList = skusList;
        this.skuType = skuType;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    List<String> getSkusList()
    {
        return skusList;
    }

    String getSkuType()
    {
        return skuType;
    }

    public static final class Builder
    {
        private List<String> skusList;
        private String skuType;

        public Builder setSkusList(List<String> skusList)
        {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type)
        {
            this.skuType = type;
            return this;
        }

        /**
         * Takes what is set now: a builder set again and built again makes a second, separate query.
         */
        public SkuDetailsParams build()
        {
            // Unset type or list passes here; Play Billing's build throws instead.
            return new SkuDetailsParams(skusList, skuType);
        }
    }
}
