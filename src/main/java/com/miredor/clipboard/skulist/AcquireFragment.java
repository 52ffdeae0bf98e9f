/*
 * Shows the in-app products in a dialog list and starts a purchase when a row is tapped.
 * onManagerReady keeps the billing provider and asks it for the details of the product ids. The
 * reply replaces mSkuDetails and redraws through refreshUI, which also runs from onCreateView, so
 * whichever of the two comes last draws the list. A tap uses the provider that onManagerReady
 * stored.
 */
package com.miredor.clipboard.skulist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.SkuDetails;
import com.miredor.clipboard.R;
import com.miredor.clipboard.billing.BillingProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the in-app products; a tap on one starts its purchase flow.
 */
public class AcquireFragment extends DialogFragment {
    private static final List<String> IN_APP_SKUS = Arrays.asList("coffee", "donate");

    private BillingProvider mBillingProvider;
    /**
     * Row positions in the list index this list, since refreshUI adds one row per entry in the
     * same order.
     */
    private final List<SkuDetails> mSkuDetails = new ArrayList<>();
    private TextView mLoadingView;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_acquire, container, false);
        mLoadingView = root.findViewById(R.id.acquire_loading);
        mListView = root.findViewById(R.id.acquire_list);
        mListView.setOnItemClickListener((parent, view, position, id) ->
                mBillingProvider.getBillingManager().initiatePurchaseFlow(mSkuDetails.get(position)));
        refreshUI();
        return root;
    }

    /**
     * Called once the billing manager is ready: asks for the details of the products.
     */
    public void onManagerReady(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;
        billingProvider.getBillingManager().querySkuDetailsAsync(SkuType.INAPP, IN_APP_SKUS,
                (billingResult, skuDetailsList) -> {
                    // Cleared before adding, so a second reply replaces the products instead of
                    // appending to them; a failed reply leaves the list empty and the waiting text
                    // shown.
                    mSkuDetails.clear();
                    if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null) {
                        mSkuDetails.addAll(skuDetailsList);
                    }
                    refreshUI();
                });
    }

    /**
     * Shows the waiting text until the products are known, then the products.
     */
    public void refreshUI() {
        if (mListView == null) {
            // The view is not there yet; onCreateView draws it.
            return;
        }
        List<String> rows = new ArrayList<>();
        for (SkuDetails details : mSkuDetails) {
            // trim drops the joining space when the price is empty, so a title "Coffee" with no
            // price gives "Coffee" rather than "Coffee ".
            rows.add((details.getTitle() + " " + details.getPrice()).trim());
        }
        mLoadingView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        // A fresh adapter is set on every call; requireContext throws if the fragment is not
        // attached.
        mListView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }
}
