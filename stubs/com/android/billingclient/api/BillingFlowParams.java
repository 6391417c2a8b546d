package com.android.billingclient.api;

/** Stand-in for Google Play Billing: a local catalogue, no store; see BillingClient. */
public final class BillingFlowParams {
    private String sku;

    public static Builder newBuilder() { return new Builder(); }

    public String getSku() { return sku; }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) { params.sku = sku; return this; }

        public BillingFlowParams build() { return params; }
    }
}
