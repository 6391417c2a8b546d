package com.android.billingclient.api;

/** Stand-in for Google Play Billing: a local catalogue, no store; see BillingClient. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
