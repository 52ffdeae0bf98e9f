package com.miredor.clipboard.billing;

/**
 * Gives access to the BillingManager of the screen that shows the product list.
 */
public interface BillingProvider {
    BillingManager getBillingManager();
}
