package com.miredor.clipboard.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Connects to the billing client when created, then hands the owned purchases and the purchase
 * history to the listener. Product details, purchase flows and consumption go through it too.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    // The response code before the billing client has finished its setup.
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchasesHistoryUpdated(List<PurchaseHistoryRecord> purchases);
    }

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(billingResult -> {
            mBillingClientResponseCode = billingResult.getResponseCode();
            Log.d(TAG, "Setup finished. Response code: " + mBillingClientResponseCode);
            if (mBillingClientResponseCode == BillingResponseCode.OK) {
                mBillingUpdatesListener.onBillingClientSetupFinished();
                queryPurchases();
            }
        });
    }

    /**
     * Purchases that a purchase flow brings.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else {
            Log.w(TAG, "onPurchasesUpdated() response: " + billingResult.getResponseCode()
                    + " " + billingResult.getDebugMessage());
        }
    }

    /**
     * The owned in-app purchases, then the purchase history.
     */
    public void queryPurchases() {
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(SkuType.INAPP);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            mBillingUpdatesListener.onPurchasesUpdated(result.getPurchasesList());
        }
        mBillingClient.queryPurchaseHistoryAsync(SkuType.INAPP, (billingResult, records) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK && records != null) {
                mBillingUpdatesListener.onPurchasesHistoryUpdated(records);
            }
        });
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList,
                                     SkuDetailsResponseListener listener) {
        mBillingClient.querySkuDetailsAsync(itemType, skuList, listener);
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        mBillingClient.launchBillingFlow(mActivity, skuDetails);
    }

    public void consumeAsync(String purchaseToken) {
        mBillingClient.consumeAsync(purchaseToken, (billingResult, token) ->
                mBillingUpdatesListener.onConsumeFinished(token, billingResult.getResponseCode()));
    }

    /**
     * -1 until the billing client's setup has finished, then its response code.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }
}
