package com.miredor.clipboard;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.miredor.clipboard.billing.BillingManager;
import com.miredor.clipboard.billing.BillingProvider;
import com.miredor.clipboard.skulist.AcquireFragment;

import java.util.List;

public class InAppPurchase implements BillingProvider {
    private static final String TAG = "InitBilling";


    private static final String DIALOG_TAG = "dialog";

    private AppCompatActivity mActivity;
    private BillingManager mBillingManager;
    private AcquireFragment mAcquireFragment;

    public BillingManager initBilling(AppCompatActivity activity) {

        mActivity = activity;

        UpdateListener updateListener = new UpdateListener();
        mBillingManager = new BillingManager(mActivity, updateListener);

        return mBillingManager;
    }


    // open apps list so it can get selected and loaded in view
    public void openAppsList() {
        // Show the dialog containing the list of apps.
        if (mAcquireFragment == null) {
            mAcquireFragment = new AcquireFragment();
        }
        if (!isAcquireFragmentShown()) {
            mAcquireFragment.show(mActivity.getSupportFragmentManager(), DIALOG_TAG);


            // Since the BillingClient can setup asynchronously, we need to wait until setup finished
            // to use it in the BillingProvider.
            if (mBillingManager != null && mBillingManager
                    .getBillingClientResponseCode() > -1) {
                mAcquireFragment.onManagerReady(this);
                mAcquireFragment.refreshUI();
            }
        }
    }


    /**
     * Check if the purchase dialog is currently shown
     *
     * @return true if the AcquireFragment exists and is visible.
     */
    public boolean isAcquireFragmentShown() {
        return mAcquireFragment != null && mAcquireFragment.isVisible();
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }


    /**
     * Handler to billing updates
     */
    public class UpdateListener
            implements BillingManager.BillingUpdatesListener {

        private static final String TAG = "BillingListener";


        @Override
        public void onBillingClientSetupFinished() {
            onBillingManagerSetupFinished();
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            Log.d(TAG, "Consumption finished. Purchase token: " + token + ", result: " + result);
            if (result == 0) {
                // Consume success, so now it's able to be buy it again.
                Log.d(TAG, "Consumption successful. Provisioning.");
            }
            showRefreshedUi();
            Log.d(TAG, "End consumption flow.");
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchasedList) {
            Log.d(TAG, "purchasedList."+ purchasedList.size());
            for (Purchase item : purchasedList) {
                Log.d(TAG, "SKU "+ item.getSku());
                if (item.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    // Pending or unspecified purchases are not provisioned yet
                    continue;
                }
                switch (item.getSku()) {
                    case "coffee": {
                        // Record coffee has been purchased
                        Setting.setHasCoffee(mActivity, true);
                        // Consume the purchase, so it can be bought again
                        getBillingManager().consumeAsync(item.getPurchaseToken());
                        break;
                    }
                    case "donate": {
                        // Record donation has been purchased
                        Setting.setHasDonation(mActivity, true);
                        // Consume the purchase, so it can be bought again
                        getBillingManager().consumeAsync(item.getPurchaseToken());
                        break;
                    }
                }
            }
            showRefreshedUi();
        }

        @Override
        public void onPurchasesHistoryUpdated(List<PurchaseHistoryRecord> purchasedList) {
            Log.d(TAG, "purchasedList."+ purchasedList.size());
            boolean hasCoffee = false;
            boolean hasDonation = false;
            for (PurchaseHistoryRecord item : purchasedList) {
                Log.d(TAG, "SKU "+ item.getSku());

                switch (item.getSku()) {
                    case "coffee": {
                        // Record coffee has been purchased
                        hasCoffee = true;
                        break;
                    }
                    case "donate": {
                        // Record donation has been purchased
                        hasDonation = true;
                        break;
                    }
                }
            }

            Setting.setHasDonation(mActivity, hasDonation);
            Setting.setHasCoffee(mActivity, hasCoffee);

            showRefreshedUi();

        }
    }

    void onBillingManagerSetupFinished() {
        // Notify the fragment, if it was opened before the BillingManager was ready
        if (mAcquireFragment != null) {
            mAcquireFragment.onManagerReady(this);
        }
    }

    public void showRefreshedUi() {
        if (mAcquireFragment!= null) {
            mAcquireFragment.refreshUI();
        }


    }

    public boolean isDonated() {
        return false;
    }
}
