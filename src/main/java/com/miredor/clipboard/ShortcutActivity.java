/*
 * Handles a launcher shortcut that fetches the latest clipboard saved in Drive app data. It does
 * this only when the drag feature is enabled and overlay drawing is allowed. It then posts a
 * high-priority "Synchronizing" notification, reads Drive on a background executor, and back on
 * the main thread shows the popup or a toast before removing the notification. Otherwise it opens
 * MainActivity with an extra naming the missing requirement. In both cases the activity finishes
 * its task right after starting the work.
 */
package com.miredor.clipboard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miredor.clipboard.drive.DriveSync;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShortcutActivity extends AppCompatActivity {
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The same id is used to post and later cancel the sync notification.
     */
    private int NOTIFICATION_ID = 118;
    /**
     * Must match the id given to the channel in createNotificationChannel, or the notification has
     * no channel on API 26+.
     */
    private String CHANNEL_ID = "SYNC_CLIPBOARD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Setting.getEnableDragFeature(this) && Settings.canDrawOverlays(this)) {
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("shortcut_sync_image", bundle);
            // Runs before notify so the channel exists when the notification is posted.
            createNotificationChannel();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Tapping the notification opens MainActivity in a fresh task, because of the NEW_TASK
            // and CLEAR_TASK flags.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_sync)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentTitle("Synchronizing clipboard")
                    .setContentText("Retrieving your latest clipboard...")
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
            // A new single-thread executor is made on every launch, so the Drive read stays off
            // the main thread. It is shut down once the read is handed to it.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Tasks.call(executor, () -> {
                ArrayList<String> fileLists = DriveSync.readDriveAppData(this);
                // The Thread object is only passed as a Runnable; its run body executes on the
                // main thread, where UI calls are allowed.
                runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        // An empty list from Drive means nothing was synced, so a toast replaces
                        // the popup.
                        if (fileLists.size() > 0) {
                            CopyActivity.showPopup(ShortcutActivity.this, fileLists);
                        } else {
                            CopyActivity.staticShowToast(ShortcutActivity.this, "No clipboard found");
                        }
                        notificationManager.cancel(NOTIFICATION_ID);
                    }
                }));
                // The return value only satisfies the Callable that Tasks.call needs.
                return 1;
            });
            executor.shutdown();
        } else {
            Intent showMainActivity = new Intent(this, MainActivity.class);
            // The drag setting is checked first, so when both requirements are missing only
            // SHOW_ENABLE_DRAG_DROP is set.
            if (!Setting.getEnableDragFeature(this)) {
                showMainActivity.putExtra("SHOW_ENABLE_DRAG_DROP", true);
            } else if (!Settings.canDrawOverlays(this)) {
                showMainActivity.putExtra("SHOW_DRAW_OVER", true);
            }
            startActivity(showMainActivity);
        }
        // Closes this activity and any below it in the task, on both paths.
        finishAffinity();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "clipboard";
            String description = "SYNC_CLIPBOARD";
            // High importance, together with lights and vibration, lets the notification appear as
            // a heads-up alert.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
