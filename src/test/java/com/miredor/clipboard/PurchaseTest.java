/*
 * Robolectric tests of the donate box and of how MainActivity records purchases. openProductList
 * opens the product-list dialog fragment, and buy feeds a store answer into the
 * PurchasesUpdatedListener held by the activity's billing client, reached by reflection through
 * mBillingManager, mBillingClient and listener. The billing client used here reports no purchases,
 * an empty history and a purchase flow that ends with nothing bought, so a bought product only
 * ever comes from buy. Outcomes are read from the Setting flags and the BillingListener log.
 */
package com.miredor.clipboard;

import static com.miredor.clipboard.Fixtures.app;
import static com.miredor.clipboard.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void setUp() {
        Fixtures.newDevice();
    }

    /** Opens the main screen, taps the donate box and gives the product list. */
    private static ListView openProductList(MainActivity activity) {
        // Billing setup and the product query are posted to the main looper, so they must finish
        // before the box is tapped.
        idle();
        activity.findViewById(R.id.donate).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.isVisible());
        return dialog.requireView().findViewById(R.id.acquire_list);
    }

    /**
     * Taps the product on the main screen; the stand-in ends the flow unpaid, so the test plays the
     * store's answer to the listener that the app registered with its billing client.
     */
    private static void buy(String sku, int state) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Position 0 is coffee and 1 is donate, the order donateBoxListsCoffeeAndDonate checks.
        openProductList(activity).performItemClick(null, sku.equals("coffee") ? 0 : 1, 0);
        idle();
        Object billingClient = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mBillingManager"), "mBillingClient");
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(billingClient, "listener");
        // BillingResult's constructor is not public, so reflection builds the OK result.
        BillingResult ok = ReflectionHelpers.callConstructor(BillingResult.class,
                ClassParameter.from(int.class, BillingClient.BillingResponseCode.OK), ClassParameter.from(String.class, ""));
        // The token is the product id plus "-token", e.g. "donate-token", the value the consume
        // log line is matched against.
        listener.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(sku, state, sku + "-token")));
        idle();
    }

    @Test
    public void donateBoxListsCoffeeAndDonate() {
        ListView list = openProductList(Robolectric.setupActivity(MainActivity.class));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("coffee", list.getAdapter().getItem(0));
        assertEquals("donate", list.getAdapter().getItem(1));
    }

    /**
     * The flow answers USER_CANCELED with a null purchase list, so neither flag may change.
     */
    @Test
    public void purchaseFlowOnTheStandInRecordsNothing() {
        ListView list = openProductList(Robolectric.setupActivity(MainActivity.class));
        list.performItemClick(null, 1, 0);
        idle();
        assertFalse(Setting.getHasDonation(app()));
        assertFalse(Setting.getHasCoffee(app()));
    }

    @Test
    public void boughtProductIsRecordedAndConsumed() {
        buy("donate", Purchase.PurchaseState.PURCHASED);
        assertTrue(Setting.getHasDonation(app()));
        assertFalse(Setting.getHasCoffee(app()));
        boolean consumed = false;
        // Consumption is seen only in the log; the match stops after the token, so whatever the
        // message says after it does not affect the result.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingListener")) {
            consumed |= item.msg.startsWith("Consumption finished. Purchase token: donate-token,");
        }
        assertTrue(consumed);
    }

    @Test
    public void pendingPurchaseRecordsNothing() {
        buy("coffee", Purchase.PurchaseState.PENDING);
        assertFalse(Setting.getHasCoffee(app()));
    }

    /**
     * Flags stored before the start are cleared because the purchase history fetched at start is
     * empty.
     */
    @Test
    public void purchaseHistoryWithoutThemClearsBothRecords() {
        Setting.setHasCoffee(app(), true);
        Setting.setHasDonation(app(), true);
        Robolectric.setupActivity(MainActivity.class);
        idle();
        assertFalse(Setting.getHasCoffee(app()));
        assertFalse(Setting.getHasDonation(app()));
    }
}
