/*
 * Handles share intents from other apps. Single shared images are copied straight to the
 * clipboard, and shared items are kept both as URI strings for the floating overlay and as URIs
 * for DriveSync.syncDriveAppData. onCreate reads the try, donation and ad settings from Setting
 * and decides whether the drag feature is allowed. It then routes the intent to handleSendImage or
 * handleSendMultipleImages, which fill the two lists. On success it syncs, starts the overlay
 * service through showPopup, updates the copy count and may open one follow-up screen before
 * finishing; on failure a dialog leads to MainActivity.
 */
package com.miredor.clipboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miredor.clipboard.drive.DriveSync;

import java.util.ArrayList;

public class CopyActivity extends AppCompatActivity {

    /**
     * String forms of the shared URIs, passed to the overlay service; handleSendMultipleImages
     * adds at most five.
     */
    private ArrayList<String> imageUriList = new ArrayList<>();
    /**
     * Shared URIs handed to DriveSync; the multiple-item path replaces this list with the intent's
     * full list, so it can hold more than five entries or be null.
     */
    private ArrayList<Uri> imageUris = new ArrayList<>();
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        boolean ok = true;
        String message = "";

        // check for Tried version
        Setting.checkTry(this);
        int tryStatus = Setting.isOnTry(this);
        boolean showAdsOk = true;
        boolean isPayed = Setting.getHasDonation(this) ? true : false;
        boolean isAdsAccepted = Setting.getAcceptAds(this);
        // Ads are only shown to users who have not donated and have accepted ads.
        if(isPayed || !isAdsAccepted){
            showAdsOk = false;
        }
        // Without a donation, with try status 2 and with ads declined, the drag feature is
        // switched off, which blocks non-image and multiple shares below.
        if (!Setting.getHasDonation(this) && tryStatus == 2 && !Setting.getAcceptAds(this)) {
            Setting.setEnableDragFeature(this, false);
        }
        boolean isDragActivated = Setting.getEnableDragFeature(this);

        // Images are handled even with the drag feature off, because the clipboard copy in
        // handleSendImage works on its own; video, application and text types need the overlay.
        // Any other type leaves both lists empty while ok stays true, so the copy is still
        // counted.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendImage(intent);
            } else if (type.startsWith("video/") || type.startsWith("application/")
                                        || type.startsWith("text/")) {
                    if( !isDragActivated ){
                        ok = false;
                        message = "Video or file copy only work " +
                                "with drag and drop feature,\n" +
                                "please enable multiple files drag and drop to continue.";
                    }else{
                        handleSendImage(intent);
                    }

            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

                if ( !isDragActivated ) {
                    ok = false;
                    message = "Multiple files copy feature is not activated, \n" +
                            "please enable multiple files drag and drop to continue.";
                } else {
                    handleSendMultipleImages(intent);
                    // The interstitial is only tried on the multiple-item path.
                    if(showAdsOk){
                        FBAds.showAds(this);
                    }
                }
        }

        if ( ok ) {
            syncDrive();
            showPopup(this, imageUriList);
            Setting.updateCopyCount(this);
            // Only one follow-up screen opens per copy: count 1 gives the main tutorial, a
            // multiple of 10 such as 10 or 20 gives the rating flow, and otherwise the sync
            // tutorial shows until it has been marked as shown.
            int count = Setting.getCopyCount(this);
            if (count == 1)
                showTutorial();
            else if( count % 10 == 0 ) // show rating every 10 copies
                showRating();
            else if( !Setting.getShowSync(this) )
                showSyncTutorial();

            // finishAffinity closes this activity and those below it in its task; the overlay
            // lives on in its own service.
            finishAffinity();
        } else {
            // The dialog has only a positive button, which opens MainActivity so the feature can
            // be turned on and then closes this task.
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setIcon(R.drawable.ic_warning)
                    .setMessage(message)
                    .setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startMainActivity();
                            finishAffinity();
                        }
                    }).show();
        }
    }

    /**
     * The clipboard is set only when the resolver reports an image type. Other types, or none, are
     * still queued for the overlay and granted read access. Analytics are logged even without a
     * stream URI; the source is then null.
     */
    void handleSendImage(Intent intent) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            ContentResolver cR = getContentResolver();
            String mType = cR.getType(imageUri);
            if (mType != null && mType.startsWith("image/"))
            {
                ClipData data = ClipData.newUri(cR, "URI", imageUri);
                clipboard.setPrimaryClip(data);
                showToast("Image copied to clipboard");
            }

            // Non-image items still reach both lists, so the overlay and DriveSync get them even
            // though the clipboard was not set.
            imageUriList.add(imageUri.toString());
            imageUris.add(imageUri);
            // Read access is granted to this app's own package.
            grantUriPermission(getPackageName(), imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        int count = Setting.getCopyCount(this);
        Bundle bundle = new Bundle();
        bundle.putString("image_source",imageUri != null ? imageUri.getHost() : null);
        bundle.putInt("copy_count",count);
        mFirebaseAnalytics.logEvent("copy_image", bundle);
    }

    void handleSendMultipleImages(Intent intent) {
        // The whole list is kept for DriveSync, but only the first five items are logged, queued
        // for the overlay and granted; for example, eight shared files give image_source_0 to
        // image_source_4 and five overlay entries.
        imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        Bundle bundle = new Bundle();
        if (imageUris != null) {
            for(int i=0;i < Math.min(5, imageUris.size());i++){
                Uri item = imageUris.get(i);
                bundle.putString("image_source_" +i ,item.getHost());
                imageUriList.add(item.toString());
                grantUriPermission(getPackageName(), item, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        bundle.putInt("copy_count",Setting.getCopyCount(this));
        mFirebaseAnalytics.logEvent("multi_copy_image",bundle);
    }

    /**
     * Static, so it can be called with any activity and list. Nothing happens when the drag
     * feature is off. On Android 6 and later without overlay permission it asks for the permission
     * and stops there, so the items are not shown this time. An empty list starts no service.
     */
    public static void showPopup(Activity activity, ArrayList<String> imageUriList) {
        if ( !Setting.getEnableDragFeature(activity))
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            MainActivity.askPermission(activity);
            staticShowToast(activity, "Drag and drop required permission to display over other apps");
        } else if (imageUriList.size() > 0) {
            // start popup screen
            if(imageUriList.size() > 5)
                staticShowToast(activity,"Clipboard can only support maximum 5 photo at once");

            Intent intent = new Intent(activity, FloatingViewService.class);
            intent.putStringArrayListExtra("imageUrl", imageUriList);
            // isNew tells the service whether to add its window; a service already running reuses
            // the window it added earlier.
            boolean isNew = !FloatingViewService.isServiceRunning(activity, FloatingViewService.class);
            intent.putExtra("isNew", isNew);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            activity.startService(intent);
        }
    }

    private void syncDrive (){
        DriveSync.syncDriveAppData(this, imageUris);
    }

    /**
     * The analytics bundle is empty and reused for the success event. The review request is
     * asynchronous, and app_rating_success is logged whenever the launched flow completes, because
     * task2's result is not checked.
     */
    private void showRating(){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("app_rating_trigger",bundle);

        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    mFirebaseAnalytics.logEvent("app_rating_success",bundle);
                });
            }
        });
    }

    private void showToast(String message) {
        staticShowToast(this, message);
    }

    public static void staticShowToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private void showTutorial() {
        Intent intent = new Intent(this, TutorialActivity.class);
        String type = "MAIN_TUTORIAL";
        intent.putExtra("TUTORIAL_TYPE",type);
        startActivity(intent);
    }

    private void showSyncTutorial(){
        Intent intent = new Intent(this, TutorialActivity.class);
        String type = "SYNC_TUTORIAL";
        intent.putExtra("TUTORIAL_TYPE",type);
        startActivity(intent);

        // Marking the flag makes onCreate skip this tutorial on later copies.
        Setting.setShowSync(this,true);
    }

    private void startMainActivity(){
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
    }
}
