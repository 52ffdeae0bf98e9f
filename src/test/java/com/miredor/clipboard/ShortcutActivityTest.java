/*
 * Robolectric tests of ShortcutActivity and the quick-settings tile. With a synced clipboard on
 * Drive, the shortcut posts a "Synchronizing clipboard" notification, starts the overlay with the
 * items and then removes the notification. When drag-and-drop or the overlay permission is
 * missing, it opens MainActivity with an extra that makes it show the matching dialog. Tapping the
 * tile starts the shortcut.
 */
package com.miredor.clipboard;

import static com.miredor.clipboard.Fixtures.app;
import static com.miredor.clipboard.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

    @Before
    public void setUp() {
        Fixtures.newDevice();
    }

    @Test
    public void shortcutShowsTheSyncedClipboardUnderANotificationThatItCancels() throws Exception {
        // Held in a local, not a field with tearDown, so finally stops it even when an assertion
        // fails.
        DriveServer drive = Fixtures.syncedClipboard();
        try {
            // Only create runs, so the notification and the Drive sync both start from onCreate.
            Robolectric.buildActivity(ShortcutActivity.class).create();
            NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification posted = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Synchronizing clipboard", shadowOf(posted).getContentTitle().toString());

            Intent[] overlay = new Intent[1];
            await(() -> (overlay[0] = Fixtures.nextOverlayStart()) != null);
            assertEquals(2, overlay[0].getStringArrayListExtra("imageUrl").size());
            // Checked after the overlay start, so the notification is gone by the time the items
            // are shown.
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        } finally {
            drive.stop();
        }
    }

    /**
     * Creates a new ShortcutActivity each call and returns the MainActivity intent it starts, so
     * each setting is tested on a fresh shortcut.
     */
    private static Intent mainOpenedByShortcut() {
        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class).create().get();
        Intent main = shadowOf(shortcut).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    @Test
    public void shortcutOpensMainAskingForDragDropThenForTheOverlay() {
        Intent main = mainOpenedByShortcut();
        assertTrue(main.getBooleanExtra(MainActivity.SHOW_ENABLE_DRAG_DROP, false));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals("Sync Clipboard", Fixtures.dialogTitle());

        Setting.setEnableDragFeature(app(), true);
        main = mainOpenedByShortcut();
        // With drag-and-drop on, the extra switches to SHOW_DRAW_OVER and the overlay dialog is
        // shown.
        assertTrue(main.getBooleanExtra(MainActivity.SHOW_DRAW_OVER, false));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals("Display Over Other Apps", Fixtures.dialogTitle());
    }

    @Test
    public void tileTapStartsTheShortcut() {
        QuickSettingTileService tile = Robolectric.buildService(QuickSettingTileService.class).create().get();
        tile.onClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(ShortcutActivity.class.getName(), started.getComponent().getClassName());
    }
}
