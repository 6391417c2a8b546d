package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Billing. It connects at once, answers SKU details from its own small
 * catalogue of subscriptions and answers every purchase flow as not paid (USER_CANCELED). Only a
 * test's own call to completePurchaseForTest reports a purchase. Results arrive on the main looper.
 */
public final class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
    }

    public interface SkuType {
        String SUBS = "subs";
        String INAPP = "inapp";
    }

    private static final Map<String, Long> CATALOGUE = new LinkedHashMap<>();
    static {
        CATALOGUE.put("premium_1_month", 4_990_000L);
        CATALOGUE.put("premium_6_months", 19_990_000L);
        CATALOGUE.put("premium_12_months", 29_990_000L);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public Builder enablePendingPurchases() { return this; }

        /**
         * Builds even with no listener set, where Play Billing's build() throws
         * IllegalArgumentException.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    public boolean isReady() { return ready; }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (CATALOGUE.containsKey(sku)) details.add(new SkuDetails(sku, params.getSkuType(), CATALOGUE.get(sku)));
        }
        final int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE;
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(code, ""), code == BillingResponseCode.OK ? details : null));
    }

    /**
     * The activity is ignored and no purchase screen appears, unlike Play Billing, which opens its
     * purchase dialog.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready || !CATALOGUE.containsKey(params.getSku())) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown SKU or not connected");
        }
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** For tests only: reports a completed purchase of sku to the listener. */
    public void completePurchaseForTest(final String sku) {
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                Collections.singletonList(new Purchase(sku, "test-token-" + System.nanoTime()))));
    }
}
