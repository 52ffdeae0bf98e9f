/*
 * Stand-in for Google Play Billing's client (com.android.billingclient:billing), which is not served
 * here in a version that has Purchase.getSku(). Billing is a store service that is not rebuilt: this
 * client only lets the project's code run. It answers unpaid, always: no purchase, no history, a
 * purchase flow ends with nothing bought, and nothing is owned to consume. Only a test brings a
 * purchase, through the app's own purchases-updated listener.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>());
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        post(() -> responseListener.onPurchaseHistoryResponse(
                new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>()));
    }

    /** Details for each product asked: its id as the title, and no price. */
    public void querySkuDetailsAsync(String skuType, List<String> skus, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            details.add(new SkuDetails(sku, sku, ""));
        }
        post(() -> responseListener.onSkuDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), details));
    }

    /** The result comes through the PurchasesUpdatedListener, as the store's does: nothing bought. */
    public BillingResult launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "Nothing was bought"), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener responseListener) {
        BillingResult result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "");
        post(() -> responseListener.onConsumeResponse(result, purchaseToken));
    }
}
