// Stand-in for Google Play Billing, which no registry reached here serves: only what GooglePlayNativeStore calls.
package com.android.billingclient.api;

public final class BillingFlowParams
{
    private final SkuDetails skuDetails;
    private final String oldSku;

    private BillingFlowParams(SkuDetails skuDetails, String oldSku)
    {
        this.skuDetails = skuDetails;
        this.oldSku = oldSku;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    SkuDetails getSkuDetails()
    {
        return skuDetails;
    }

    String getOldSku()
    {
        return oldSku;
    }

    public static final class Builder
    {
        private SkuDetails skuDetails;
        private String oldSku;

        public Builder setSkuDetails(SkuDetails skuDetails)
        {
            this.skuDetails = skuDetails;
            return this;
        }

        /**
         * The product whose owned purchase this one replaces, as in a subscription change.
         */
        public Builder setOldSku(String oldSku)
        {
            this.oldSku = oldSku;
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams(skuDetails, oldSku);
        }
    }
}
