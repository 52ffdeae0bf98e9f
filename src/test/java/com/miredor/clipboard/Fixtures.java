package com.miredor.clipboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.miredor.clipboard.drive.DriveSync;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.DriveServer;
import standin.ShadowGoogleSignIn;

/** What the tests set up: a device, a trial start, shared files, a signed-in account with Drive. */
final class Fixtures {
    static final long DAY = 24L * 60 * 60 * 1000;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String newDevice() {
        String id = UUID.randomUUID().toString();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        return id;
    }

    static void trialStartedAgo(long millis) {
        app().getSharedPreferences("CLIPBOARD_GLOBAL_SETTING", 0).edit()
                .putLong("START_TRY_AT", System.currentTimeMillis() - millis).commit();
    }

    /** A file in the cache, shared through the app's FileProvider; each holds a real PNG picture. */
    static Uri sharedFile(String name) throws IOException {
        File dir = new File(app().getCacheDir(), "clipboard");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.copy(Paths.get("src/main/res/drawable/ic_file.png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            // FileProvider keeps each authority's roots for the process; every test has a new cache dir.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return FileProvider.getUriForFile(app(), "com.miredor.clipboard.fileprovider", file);
    }

    static ArrayList<Uri> sharedFiles(int count) throws IOException {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            uris.add(sharedFile("image" + i + ".png"));
        }
        return uris;
    }

    /** Starts the Drive replacement, points the app at it and signs the account in. */
    static DriveServer signedInWithDrive(String email) throws IOException {
        DriveServer drive = DriveServer.start();
        System.setProperty(DriveSync.DRIVE_URL_PROPERTY, drive.url());
        GoogleSignIn.getSignedInAccountFromIntent(ShadowGoogleSignIn.signInResult("Ada", email));
        return drive;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for 10 seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Signs ada in, syncs two shared items to Drive and allows drag & drop and the overlay. */
    static DriveServer syncedClipboard() throws Exception {
        DriveServer drive = signedInWithDrive("ada@example.com");
        DriveSync.syncDriveAppData(app(), sharedFiles(2));
        await(() -> drive.appDataNames("ada@example.com").size() == 2);
        Setting.setEnableDragFeature(app(), true);
        ShadowSettings.setCanDrawOverlays(true);
        return drive;
    }

    static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** The next service intent that the app started and that matches, or null. */
    static Intent nextStartedService(Predicate<Intent> matches) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (matches.test(intent)) {
                return intent;
            }
        }
        return null;
    }

    static Intent nextOverlayStart() {
        return nextStartedService(intent ->
                FloatingViewService.class.getName().equals(intent.getComponent().getClassName()));
    }
}
