/*
 * Stand-in for Google Play Billing's client (com.android.billingclient:billing), which is not served
 * here in a version that has Purchase.getSku(). Billing is a store service that is not rebuilt: this
 * client only lets the project's code run. It answers unpaid: no purchase, no history, and a
 * purchase flow ends with nothing bought. Only a test's own call to addTestPurchase puts a
 * purchase in it; no start, setting or run of the app does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** What the store holds for one installed app. */
    private static class Store {
        final List<Purchase> waiting = new ArrayList<>();
        final List<Purchase> owned = new ArrayList<>();
        final List<PurchaseHistoryRecord> history = new ArrayList<>();
    }

    private static final Map<Context, Store> stores = new WeakHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Store store;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = store(context);
        this.listener = listener;
    }

    private static Store store(Context context) {
        synchronized (stores) {
            Context app = context.getApplicationContext();
            Store store = stores.get(app);
            if (store == null) {
                store = new Store();
                stores.put(app, store);
            }
            return store;
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * For tests only: the next purchase flow of this product ends with this purchase, as if the
     * user had paid (or, PENDING, started a payment) in the store.
     */
    public static void addTestPurchase(Context context, Purchase purchase) {
        Store store = store(context);
        synchronized (store) {
            store.waiting.add(purchase);
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (store) {
            return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(store.owned));
        }
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records;
        synchronized (store) {
            records = new ArrayList<>(store.history);
        }
        post(() -> responseListener.onPurchaseHistoryResponse(
                new BillingResult(BillingResponseCode.OK, ""), records));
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

    /** The result comes through the PurchasesUpdatedListener, as the store's does. */
    public BillingResult launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        Purchase bought = null;
        synchronized (store) {
            for (Purchase purchase : store.waiting) {
                if (purchase.getSku().equals(skuDetails.getSku())) {
                    bought = purchase;
                    store.waiting.remove(purchase);
                    store.owned.add(purchase);
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        store.history.add(new PurchaseHistoryRecord(purchase.getSku()));
                    }
                    break;
                }
            }
        }
        if (bought == null) {
            post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "Nothing was bought"), null));
        } else {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(bought);
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (store) {
            for (Purchase purchase : store.owned) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    store.owned.remove(purchase);
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        BillingResult result = new BillingResult(code, "");
        post(() -> responseListener.onConsumeResponse(result, purchaseToken));
    }
}
