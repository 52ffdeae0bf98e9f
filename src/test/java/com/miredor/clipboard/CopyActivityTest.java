/*
 * Robolectric tests that share files to CopyActivity through ACTION_SEND and ACTION_SEND_MULTIPLE
 * intents and check what follows: the clipboard, the toast, the start of FloatingViewService with
 * the items, the Error dialog, uploads to the local Drive server, ad loads, tutorials and the
 * review request. Each test gets a fresh device id and overlay permission. A test that starts a
 * Drive server stores it in drive so that tearDown stops it.
 */
package com.miredor.clipboard;

import static com.miredor.clipboard.Fixtures.app;
import static com.miredor.clipboard.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.miredor.clipboard.drive.DriveSync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import standin.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class CopyActivityTest {
    private DriveServer drive;

    @Before
    public void setUp() {
        Fixtures.newDevice();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        if (drive != null) {
            drive.stop();
        }
    }

    /**
     * Only create runs, so the assertions see what the activity did in onCreate.
     */
    private static CopyActivity share(Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
        return Robolectric.buildActivity(CopyActivity.class, intent).create().get();
    }

    private static CopyActivity shareMultiple(ArrayList<Uri> uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return Robolectric.buildActivity(CopyActivity.class, intent).create().get();
    }

    /**
     * Null when the activity started nothing, or when the started intent has no TUTORIAL_TYPE
     * extra.
     */
    private static String startedTutorial(CopyActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getStringExtra("TUTORIAL_TYPE");
    }

    /**
     * Advances the main looper clock by 30 seconds so delayed ad work runs, then counts every
     * FB_ads log line since the test began; the count is cumulative, not per share.
     */
    private static int interstitialLoads() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        return ShadowLog.getLogsForTag("FB_ads").size();
    }

    @Test
    public void imageShareCopiesItShowsTheToastAndTheOverlay() throws Exception {
        Setting.setEnableDragFeature(app(), true);
        Uri image = Fixtures.sharedFile("photo.png");
        CopyActivity activity = share(image, "image/png");

        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(image, clipboard.getPrimaryClip().getItemAt(0).getUri());
        assertEquals("Image copied to clipboard", ShadowToast.getTextOfLatestToast());
        // The first imageUrl item sent to the overlay is the shared URI as text.
        assertEquals(image.toString(), Fixtures.nextOverlayStart().getStringArrayListExtra("imageUrl").get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileShareThatTheResolverCannotTypeGoesToTheOverlay() throws Exception {
        Setting.setEnableDragFeature(app(), true);
        // A file URI that the content resolver gives no type for still reaches the overlay.
        Uri file = Uri.parse("file:///sdcard/Download/report.pdf");
        assertTrue(share(file, "application/pdf").isFinishing());
        assertEquals(file.toString(), Fixtures.nextOverlayStart().getStringArrayListExtra("imageUrl").get(0));
    }

    @Test
    public void videoShareWithoutDragDropGivesTheErrorWhoseTurnOnOpensMain() throws Exception {
        // Drag and drop is not enabled here, so the share ends in the Error dialog, whose positive
        // button leads to MainActivity, and no overlay starts.
        CopyActivity activity = share(Fixtures.sharedFile("clip.mp4"), "video/mp4");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", Fixtures.dialogTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(Fixtures.nextOverlayStart());
    }

    @Test
    public void multipleShareOfSevenShowsFiveAndSyncsAllSeven() throws Exception {
        drive = Fixtures.signedInWithDrive("ada@example.com");
        Setting.setEnableDragFeature(app(), true);
        ArrayList<Uri> uris = Fixtures.sharedFiles(7);
        shareMultiple(uris);

        ArrayList<String> shown = Fixtures.nextOverlayStart().getStringArrayListExtra("imageUrl");
        // Seven items are shared, yet the overlay gets only the first five; index 4 is the fifth
        // URI.
        assertEquals(5, shown.size());
        assertEquals(uris.get(4).toString(), shown.get(4));
        // Uploads run on DriveSync's background executor, so the test polls until all seven names
        // reach the account's app-data space.
        await(() -> drive.appDataNames("ada@example.com").size() == 7);
        assertTrue(drive.appDataNames("ada@example.com").contains("image7.png"));
    }

    @Test
    public void shareWhileSignedOutStoresNothing() throws Exception {
        drive = DriveServer.start();
        System.setProperty(DriveSync.DRIVE_URL_PROPERTY, drive.url());
        share(Fixtures.sharedFile("photo.png"), "image/png");
        // No account is signed in, so getDrive gives null and nothing is uploaded; the sleep gives
        // the background upload a chance to run before the count is read.
        Thread.sleep(500);
        assertEquals(0, drive.fileCount());
    }

    @Test
    public void multipleShareWithoutDragDropGivesTheError() throws Exception {
        shareMultiple(Fixtures.sharedFiles(2));
        assertEquals("Error", Fixtures.dialogTitle());
        assertNull(Fixtures.nextOverlayStart());
    }

    @Test
    public void processStartCreatesAppAndMultipleShareShowsAnInterstitialOnlyWhenAdsAcceptedAndUnpaid()
            throws Exception {
        assertTrue(app() instanceof App);
        Setting.setEnableDragFeature(app(), true);
        Setting.setAcceptAds(app(), true);
        shareMultiple(Fixtures.sharedFiles(2));
        // Ads accepted and no donation: one interstitial load.
        assertEquals(1, interstitialLoads());

        Setting.setHasDonation(app(), true);
        shareMultiple(Fixtures.sharedFiles(2));
        // Still 1 because the log count includes the first share: with a donation, the second
        // share loads no interstitial.
        assertEquals(1, interstitialLoads());
    }

    @Test
    public void copyCountOpensTheMainTutorialFirstThenTheSyncTutorialOnce() throws Exception {
        Uri image = Fixtures.sharedFile("photo.png");
        // The first copy starts the main tutorial, the second the sync tutorial and the third
        // none.
        assertEquals("MAIN_TUTORIAL", startedTutorial(share(image, "image/png")));
        assertEquals("SYNC_TUTORIAL", startedTutorial(share(image, "image/png")));
        assertNull(startedTutorial(share(image, "image/png")));
    }

    @Test
    public void tenthCopyAsksForTheInAppReview() throws Exception {
        // COPY_COUNT 9 makes the share below the tenth copy; commit writes before the activity
        // starts.
        app().getSharedPreferences("CLIPBOARD_GLOBAL_SETTING", 0).edit().putInt("COPY_COUNT", 9).commit();
        CopyActivity activity = share(Fixtures.sharedFile("photo.png"), "image/png");
        assertNull(startedTutorial(activity));
        // await polls the started services for the in-app review bind action for up to 10 seconds.
        await(() -> Fixtures.nextStartedService(intent ->
                "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE".equals(intent.getAction())) != null);
    }
}
