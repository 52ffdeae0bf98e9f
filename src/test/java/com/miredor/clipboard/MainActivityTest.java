/*
 * Robolectric tests that open MainActivity and check its screen and where its taps lead: the
 * device record in the Firestore collection "devices", the account and ads areas, the banner, the
 * tutorial screens, the drag-and-drop and clipboard boxes, and Google sign-in. setUp registers a
 * fresh device through Fixtures for every test. Trial age, Setting flags and Drive contents are
 * arranged before open builds the activity, so the screen is built from them. Work that finishes
 * later on the main looper is drained with idle, and results that come from Drive are waited for
 * with await.
 */
package com.miredor.clipboard;

import static com.miredor.clipboard.Fixtures.DAY;
import static com.miredor.clipboard.Fixtures.app;
import static com.miredor.clipboard.Fixtures.await;
import static com.miredor.clipboard.Fixtures.dialogTitle;
import static com.miredor.clipboard.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.DriveServer;
import standin.ShadowGoogleSignIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Id given by Fixtures.newDevice; the first test looks for a document whose device_id equals
     * it to prove that opening the screen stored the device.
     */
    private String device;
    /**
     * Set only by the two clipboard tests that use a Drive server and null in all others, which is
     * why tearDown checks it before calling stop.
     */
    private DriveServer drive;

    @Before
    public void setUp() {
        device = Fixtures.newDevice();
    }

    @After
    public void tearDown() {
        if (drive != null) {
            drive.stop();
        }
    }

    /**
     * setupActivity takes the activity through create, start and resume, so views and any dialog
     * shown at start exist when it returns.
     */
    private static MainActivity open() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static void clickSignIn(MainActivity activity) {
        // SignInButton hands its listener to the button inside it.
        ((ViewGroup) activity.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
    }

    /**
     * On a fresh trial with ads accepted, the account area and sign-in view show, the ads grid
     * stays hidden, the ads switch mirrors the stored choice and exactly one banner view is added.
     */
    @Test
    public void mainScreenOpensWithTrialCheckAccountAreaAndBanner() {
        Setting.setAcceptAds(app(), true);
        MainActivity activity = open();
        // The device record is written in the background, so the looper is drained before the
        // query.
        idle();

        assertFalse(FirebaseFirestore.getInstance().collection("devices")
                .whereEqualTo("device_id", device).get().getResult().getDocuments().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.google_account).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adsGrid).getVisibility());
        assertTrue(((Switch) activity.findViewById(R.id.switchAds)).isChecked());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.banner_container)).getChildCount());
    }

    @Test
    public void noBannerWhenSomethingWasBought() {
        Setting.setAcceptAds(app(), true);
        Setting.setHasCoffee(app(), true);
        assertEquals(0, ((LinearLayout) open().findViewById(R.id.banner_container)).getChildCount());
    }

    @Test
    public void tutorialBoxesOpenTheirTutorials() {
        MainActivity activity = open();
        int[] boxes = {R.id.tutorial_1, R.id.tutorial_2, R.id.tutorial_3};
        String[] types = {"MAIN_TUTORIAL", "DRAG_DROP_TUTORIAL", "SYNC_TUTORIAL"};
        // Expected adapter sizes, index for index with boxes and types: the main tutorial has four
        // pages, drag-and-drop and sync three each.
        int[] pages = {4, 3, 3};
        // Each pass takes one started intent off the queue with getNextStartedActivity, so every
        // click is checked before the next box is clicked.
        for (int i = 0; i < boxes.length; i++) {
            activity.findViewById(boxes[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getStringExtra("TUTORIAL_TYPE"));
            // The captured intent builds a real TutorialActivity, so the page count also shows
            // that the tutorial read TUTORIAL_TYPE correctly.
            assertEquals(pages[i], pager(Robolectric.buildActivity(TutorialActivity.class, intent).setup().get())
                    .getAdapter().getCount());
        }
    }

    /**
     * The carousel view holds its ViewPager as child 0.
     */
    private static ViewPager pager(Activity tutorial) {
        return (ViewPager) ((ViewGroup) tutorial.findViewById(R.id.carouselView)).getChildAt(0);
    }

    @Test
    public void tutorialPageShowsItsTitleTextAndPicture() {
        Intent intent = new Intent(app(), TutorialActivity.class).putExtra("TUTORIAL_TYPE", "SYNC_TUTORIAL");
        ViewPager pager = pager(Robolectric.buildActivity(TutorialActivity.class, intent).setup().get());
        // Item 2 is the third sync page; jumping there without animation and then idling lets the
        // pager create that page's view.
        pager.setCurrentItem(2, false);
        idle();
        View page = null;
        // The pager's children follow no page order and also hold neighbouring pages, so the
        // wanted page is found by its title rather than by index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = pager.getChildAt(i).findViewById(R.id.tutorialTitle);
            if (title.getText().toString().equals("Sync Clipboard")) {
                page = pager.getChildAt(i);
            }
        }
        assertNotNull(page);
        assertTrue(((TextView) page.findViewById(R.id.tutorialText)).getText().toString().startsWith("Long press the app icon"));
        ImageView image = page.findViewById(R.id.tutorialImage);
        // getCreatedFromResId shows which drawable resource the image was loaded from.
        assertEquals(R.drawable.sync_step2, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, page.findViewById(R.id.actionButton).getVisibility());
    }

    /**
     * During the trial the switch turns the feature on at once and then asks for the overlay
     * permission.
     */
    @Test
    public void dragDropOnTrialEnablesItAndAsksForTheOverlay() {
        Switch dragDrop = open().findViewById(R.id.switchDragAndDrop);
        dragDrop.performClick();
        assertTrue(Setting.getEnableDragFeature(app()));
        assertEquals("Display Over Other Apps", dialogTitle());
    }

    /**
     * Once the trial is over, with nothing bought and ads off, the switch springs back and a Pro
     * Feature dialog offers Buy and Allow Ads; Allow Ads stores the ads choice and enables
     * drag-and-drop, and the switch then shows it.
     */
    @Test
    public void dragDropAfterTrialUnpaidWithoutAdsOffersBuyAndAllowAds() {
        // Fifteen days back is past the trial; SettingTest shows isOnTry giving 2 for this age.
        Fixtures.trialStartedAgo(15 * DAY);
        MainActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adsGrid).getVisibility());
        Switch dragDrop = activity.findViewById(R.id.switchDragAndDrop);
        dragDrop.performClick();
        assertFalse(dragDrop.isChecked());
        assertFalse(Setting.getEnableDragFeature(app()));
        assertEquals("Pro Feature", dialogTitle());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Buy", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Allow Ads", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The switch only shows checked after the work posted by the button has run.
        idle();
        assertTrue(Setting.getAcceptAds(app()));
        assertTrue(Setting.getEnableDragFeature(app()));
        assertTrue(dragDrop.isChecked());
    }

    @Test
    public void adsSwitchStoresTheChoice() {
        Switch ads = open().findViewById(R.id.switchAds);
        // Each click flips the switch, and the new state is stored at once, with no idle needed:
        // on, then off again.
        ads.performClick();
        assertTrue(Setting.getAcceptAds(app()));
        ads.performClick();
        assertFalse(Setting.getAcceptAds(app()));
    }

    @Test
    public void signInResultShowsNameAndEmailAndAFailureKeepsTheSignInView() {
        MainActivity activity = open();
        clickSignIn(activity);
        // The click must start an activity for result; its intent is reused to deliver both
        // answers below.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A canceled answer carrying status 12501 must leave the sign-in view showing.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, ShadowGoogleSignIn.signInFailure(12501));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_view).getVisibility());

        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                ShadowGoogleSignIn.signInResult("Ada Lovelace", "ada@example.com"));
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_view).getVisibility());
        assertEquals("Ada Lovelace", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("ada@example.com", ((TextView) activity.findViewById(R.id.profile_email)).getText().toString());
    }

    /**
     * After the trial, with nothing bought and ads off, sign-in is gated: the Pro Feature dialog
     * appears, no sign-in activity starts, and Buy shows the product-list fragment tagged
     * "dialog".
     */
    @Test
    public void signInAfterTrialUnpaidWithoutAdsShowsProFeature() {
        Fixtures.trialStartedAgo(15 * DAY);
        MainActivity activity = open();
        clickSignIn(activity);
        assertEquals("Pro Feature", dialogTitle());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Buy opens the product list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).isVisible());
    }

    @Test
    public void clipboardBoxShowsTheSyncedItemsInTheOverlay() throws Exception {
        // Kept in the field so tearDown stops the server even when an assertion fails.
        drive = Fixtures.syncedClipboard();

        open().findViewById(R.id.clipboard).performClick();
        // A one-slot array lets the await lambda store the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] overlay = new Intent[1];
        await(() -> (overlay[0] = Fixtures.nextOverlayStart()) != null);
        ArrayList<String> items = overlay[0].getStringArrayListExtra("imageUrl");
        assertEquals(2, items.size());
        // The first item must resolve through the content resolver to a PNG, which shows the
        // overlay receives readable content URIs.
        assertEquals("image/png", app().getContentResolver().getType(android.net.Uri.parse(items.get(0))));
    }

    @Test
    public void clipboardBoxSaysNoClipboardFoundWhenDriveHoldsNone() throws Exception {
        // Drag-and-drop and the overlay permission are set so the tap gets past both prompts and
        // reaches Drive.
        drive = Fixtures.signedInWithDrive("ada@example.com");
        Setting.setEnableDragFeature(app(), true);
        ShadowSettings.setCanDrawOverlays(true);
        open().findViewById(R.id.clipboard).performClick();
        await(() -> "No clipboard found".equals(ShadowToast.getTextOfLatestToast()));
        // No overlay must start when Drive has no clipboard.
        assertNull(Fixtures.nextOverlayStart());
    }

    /**
     * The box checks its preconditions in order, each tap reading the settings anew: drag-and-drop
     * off gives Sync Clipboard, then drag-and-drop on without overlay permission gives Display
     * Over Other Apps.
     */
    @Test
    public void clipboardBoxAsksForDragDropThenForTheOverlay() {
        MainActivity activity = open();
        activity.findViewById(R.id.clipboard).performClick();
        assertEquals("Sync Clipboard", dialogTitle());
        Setting.setEnableDragFeature(app(), true);
        activity.findViewById(R.id.clipboard).performClick();
        assertEquals("Display Over Other Apps", dialogTitle());
    }
}
