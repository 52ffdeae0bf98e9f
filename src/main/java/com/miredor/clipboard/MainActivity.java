/*
 * Main settings screen: at creation it starts billing through InAppPurchase, reads the stored try,
 * donation, coffee and ads flags from Setting to decide which switches, ad rows and banner appear,
 * and wires the tutorial, purchase, drag-and-drop, ads, sign-in and sync controls. Drag-and-drop
 * and Google sign-in pass through the same gate (a donation, a try status of 1, or accepted ads);
 * otherwise a pro-feature dialog offers Buy plus either a trial or ads. Sign-in results come back
 * through onActivityResult into handleSignInResult and updateUI. Network work (profile photo,
 * Drive read) runs on a single-thread executor and posts view changes back with runOnUiThread.
 */
package com.miredor.clipboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miredor.clipboard.billing.BillingManager;
import com.miredor.clipboard.drive.DriveSync;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * Intent extra keys checked in onCreate; SHOW_ENABLE_DRAG_DROP wins, and SHOW_DRAW_OVER is
     * only looked at when it is false.
     */
    static final String SHOW_DRAW_OVER = "SHOW_DRAW_OVER";
    static final String SHOW_ENABLE_DRAG_DROP = "SHOW_ENABLE_DRAG_DROP";
    /**
     * Request code sent with the overlay settings intent in askPermission; onActivityResult here
     * only acts on RC_SIGN_IN, so a result with this code goes to super alone.
     */
    public static final int SYSTEM_ALERT_WINDOW_PERMISSION = 2084;
    /**
     * Last value read from Setting.isOnTry; enableDisableDragDrop re-reads it before each check.
     * The code branches on the values 0, 1 and 2.
     */
    private int tryStatus;
    private LinearLayout purchase;
    /**
     * Billing helper created in onCreate and used by the donate row; the Buy buttons in dialogs
     * build their own instances instead.
     */
    private InAppPurchase appPurchase;
    private Switch showAdsSwitch;
    private Switch dragDropSwitch;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AdView adView;


    // for google drive
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Matched in onActivityResult to send the returned sign-in intent to handleSignInResult.
     */
    final int RC_SIGN_IN = 1001;
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    /**
     * Same object that appPurchase.getBillingManager() returns, since initBilling stores and
     * returns it.
     */
    private BillingManager mBillingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Setting.checkTry(this);

        appPurchase = new InAppPurchase();
        // Must run before the donate row can be clicked, because openAppsList uses the activity
        // and manager stored by initBilling.
        mBillingManager = appPurchase.initBilling(this);


        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // setup tutorial box button click action
        findViewById(R.id.tutorial_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTutorial("MAIN_TUTORIAL");
            }
        });
        findViewById(R.id.tutorial_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTutorial("DRAG_DROP_TUTORIAL");
            }
        });
        findViewById(R.id.tutorial_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTutorial("SYNC_TUTORIAL");
            }
        });


        purchase = findViewById(R.id.donate);
        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appPurchase.openAppsList();
            }
        });

        tryStatus = Setting.isOnTry(this);

        Log.d("****************", "try status: "+tryStatus);

        // Example: status 2, no donation, ads not accepted: the stored drag flag is forced to
        // false, so the switch set below starts unchecked; with ads accepted the flag is kept.
        if (!Setting.getHasDonation(this) && tryStatus == 2) {
            // if try has ended, no donation was received and ads are not accepted, reset drag feature
            if (!Setting.getAcceptAds(this)) {
                Setting.setEnableDragFeature(this, false);
            }


        }

        dragDropSwitch = findViewById(R.id.switchDragAndDrop);
        // Read after the reset above so the switch shows the possibly cleared flag.
        dragDropSwitch.setChecked(Setting.getEnableDragFeature(this));
        dragDropSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time the click arrives the switch has already toggled, so isChecked is
                // the requested state; enableDisableDragDrop may turn it back off.
                Boolean checked = dragDropSwitch.isChecked();
                enableDisableDragDrop(checked);

            }
        });

        GridLayout grid = findViewById(R.id.adsGrid);
        View line = findViewById(R.id.adsLine);
        // The ads row is visible only when the try status is 2 and nothing was donated; at status
        // 0 or 1, or after a donation, it is hidden.
        if (Setting.isOnTry(this) == 2 && !Setting.getHasDonation(this)) {
            grid.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
        } else {
            grid.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }
        showAdsSwitch = findViewById(R.id.switchAds);
        showAdsSwitch.setChecked(Setting.getAcceptAds(this));
        showAdsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean checked = showAdsSwitch.isChecked();
                // Only stores the flag; the banner is added only in onCreate, so the change shows
                // the next time the activity is created.
                Setting.setAcceptAds(MainActivity.this, checked);

            }
        });



        initGoogle();
        Intent intent = getIntent();
        // Only one prompt is shown per launch: the drag-and-drop dialog takes priority over the
        // overlay-permission dialog.
        if (intent.getBooleanExtra(SHOW_ENABLE_DRAG_DROP, false)) {
            // ask to enable drag & drop
            showRequiredDragDropEnable();
        } else if (intent.getBooleanExtra(SHOW_DRAW_OVER, false)) {
            askPermission(this);
        }


       // show banner ads only if nothing was purchased and ads were accepted
        if (!Setting.getHasCoffee(this) && !Setting.getHasDonation(this)
            && Setting.getAcceptAds(this)) {
            // A banner is added only when neither coffee nor donation was bought and ads are
            // accepted; the view is attached to the container before loadAd is called.
            adView = new AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
            LinearLayout adContainer = findViewById(R.id.banner_container);
            adContainer.addView(adView);
            adView.loadAd();
        }
    }

    /**
     * Applies a switch change when the gate passes (donation, status 1, or accepted ads), logging
     * the event and asking for overlay permission if needed. Otherwise it reverts the switch and
     * shows a Pro Feature dialog. Example: status 0 gives Buy and Try Now; status 2 gives Buy and
     * Allow Ads; any other failing status gives Buy only.
     */
    private void enableDisableDragDrop(Boolean checked) {
        tryStatus = Setting.isOnTry(this);
        if (Setting.getHasDonation(this) || tryStatus == 1 || Setting.getAcceptAds(this)) {
            Setting.setEnableDragFeature(this, checked);
            // The event name carries the new state, so it is logged as dragDrop_true or
            // dragDrop_false.
            mFirebaseAnalytics.logEvent("dragDrop_" + checked, new Bundle());
             // Permission is checked only when turning the feature on and only on API 23 and
             // above, where Settings.canDrawOverlays exists.
             if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // required to permission to display over all apps
                if (!Settings.canDrawOverlays(MainActivity.this)) {
                    askPermission(MainActivity.this);
                }
            }

        } else {
            final String appName = getString(R.string.app_name);
            // The click already flipped the switch on, so it is cleared before the dialog offers a
            // way to unlock.
            dragDropSwitch.setChecked(false);
            String message = "Thank you for using "+appName+"\n\n";
            // The "Try" sentence appears only for status 0, matching the Try Now button added
            // below.
            if (tryStatus == 0) {
                message += "Try drag & drop feature now or ";
            }
            message += "Pay to unlock the pro feature.\n\n";

            message += "Note:\nDrag and drop feature might not supported by other apps yet.\n\n";
            message += "Example apps that supported:\nGmail\nOutlook\nMs Office\nOneDrive\nOneNote\n\n";
            message += "Or unlock pro feature with ads popup";
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Pro Feature")
                    .setIcon(R.drawable.ic_donate)
                    .setMessage(message)

                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // A separate InAppPurchase with its own BillingManager; its purchase
                            // dialog is tied to that new manager, not to appPurchase.
                            InAppPurchase inAppPurchase = new InAppPurchase();
                            inAppPurchase.initBilling(MainActivity.this);
                            inAppPurchase.openAppsList();
                        }
                    });
            // Status 0 and 2 are exclusive, so at most one neutral button is set.
            if (tryStatus == 0) {
                builder.setNeutralButton("Try Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // checked is the value captured when the dialog was built, restoring what
                        // the user asked for after the revert above.
                        dragDropSwitch.setChecked(checked);

                        mFirebaseAnalytics.logEvent("dragDrop_try", new Bundle());
                        // Records the trial start and stores the drag flag directly, skipping the
                        // gate that failed.
                        Setting.setStartTry(MainActivity.this);
                        Setting.setEnableDragFeature(MainActivity.this, true);
                        if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // required to permission to display over all apps
                            if (!Settings.canDrawOverlays(MainActivity.this)) {
                                askPermission(MainActivity.this);
                            }
                        }

                    }
                });
            }
            // Allow Ads both accepts ads and enables drag-and-drop in one step.
            if (tryStatus == 2) {
                builder.setNeutralButton("Allow Ads", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Both switches take the captured value, while the stored ads and drag
                        // flags are always set to true.
                        dragDropSwitch.setChecked(checked);
                        showAdsSwitch.setChecked(checked);
                        mFirebaseAnalytics.logEvent("allow_ads", new Bundle());
                        Setting.setAcceptAds(MainActivity.this, true);
                        Setting.setEnableDragFeature(MainActivity.this, true);
                        if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // required to permission to display over all apps
                            if (!Settings.canDrawOverlays(MainActivity.this)) {
                                askPermission(MainActivity.this);
                            }
                        }

                    }
                });
            }
            builder.show();
        }
    }

    /**
     * Asks the user to turn on drag-and-drop; Enable runs the same gate as the switch, which may
     * open the overlay or pro-feature dialog in turn.
     */
    private void showRequiredDragDropEnable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Sync Clipboard")
                .setIcon(R.drawable.ic_sync)
                .setMessage("Multi devices clipboard required multiple files drag & drop to be enable")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Enable ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        enableDisableDragDrop(true);
                        //reset switch button as not all users will actually activate dragDrop
                        dragDropSwitch.setChecked(Setting.getEnableDragFeature(MainActivity.this));
                    }
                });


        builder.show();
    }


    /**
     * TutorialActivity receives the type under the key TUTORIAL_TYPE; the three tutorial tiles
     * pass MAIN_TUTORIAL, DRAG_DROP_TUTORIAL and SYNC_TUTORIAL.
     */
    private void showTutorial(String tutorialType) {
        Intent i = new Intent(MainActivity.this, TutorialActivity.class);
        i.putExtra("TUTORIAL_TYPE", tutorialType);
        startActivity(i);
    }


    /**
     * Static so any Activity can reuse it; the result comes back to that activity's
     * onActivityResult with SYSTEM_ALERT_WINDOW_PERMISSION.
     */
    public static void askPermission(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Display Over Other Apps")
                .setMessage("This feature required permission to display over other apps.")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Enable ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI opens the overlay setting for this app instead of the
                        // full app list.
                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(myIntent, SYSTEM_ALERT_WINDOW_PERMISSION);
                    }
                });


        builder.show();
    }

    @Override
    protected void onResume() {
        // Adds nothing beyond super, so switch states set in onCreate are not re-read when
        // returning from the settings screen.
        super.onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the sign-in request is handled; other request codes go to super alone.
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * Builds the sign-in client with email and the Drive app-data scope, shows any last signed-in
     * account, then wires the sign-in button and the clipboard sync button.
     */
    public void initGoogle() {
        // Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .build();

// Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

// Check for existing Google Sign In account, if the user is already signed in
// the GoogleSignInAccount will be non-null.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // A null account, meaning nobody is signed in, shows the sign-in view.
        updateUI(account);



        SignInButton signInButton = findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("google_sign_in", params);

                // if user has not pay, show them the ads
                if (!Setting.getHasDonation(MainActivity.this) && Setting.isOnTry(MainActivity.this) != 1
                        && !Setting.getAcceptAds(MainActivity.this)){
                    // Choosing Allow Ads here stores the flags but does not start sign-in; the
                    // user presses the button again and then passes the gate.
                    String message = "Thank you for using "+getString(R.string.app_name)+"\n\n";
                    message += "Purchase pro feature to unlock clipboard sync feature.\n\n";

                    message += "Or unlock pro feature with ads popup";
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Pro Feature")
                            .setIcon(R.drawable.ic_donate)
                            .setMessage(message)

                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton("Buy ", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    InAppPurchase inAppPurchase = new InAppPurchase();
                                    inAppPurchase.initBilling(MainActivity.this);
                                    inAppPurchase.openAppsList();
                                }
                            });
                    builder.setNeutralButton("Allow Ads", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Unlike the drag dialog, both switches are set straight to true
                            // because this path always enables.
                            dragDropSwitch.setChecked(true);
                            showAdsSwitch.setChecked(true);
                            mFirebaseAnalytics.logEvent("allow_ads", new Bundle());
                            Setting.setAcceptAds(MainActivity.this, true);
                            Setting.setEnableDragFeature(MainActivity.this, true);
                            // No checked test here since the feature is always being turned on.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // required to permission to display over all apps
                                if (!Settings.canDrawOverlays(MainActivity.this)) {
                                    askPermission(MainActivity.this);
                                }
                            }

                        }
                    });
                    builder.show();
                } else {
                    // The result arrives in onActivityResult with RC_SIGN_IN.
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            }
        });

        findViewById(R.id.google_account).setVisibility(View.VISIBLE);

        // load image from drive cloud
        findViewById(R.id.clipboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("sync_image", params);

                // check for required permission to open sync image files
                // 1. mainActivity.enableDragDrop() && 2. system_alert_window permission
                if (Setting.getEnableDragFeature(MainActivity.this) && Settings.canDrawOverlays(MainActivity.this)) {
                    // this is a long run process (sign in, network process, download blob etc..)
                    // don't use them directly on UI thread
                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    // The button stays hidden while loading, which blocks a second read; the UI
                    // runnable restores it.
                    findViewById(R.id.clipboard).setVisibility(View.GONE);
                    // A new executor per click; shutdown right after submitting lets the queued
                    // read finish and then frees its thread.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Tasks.call(executor, () -> {


                        //Do a long running network process
                        ArrayList fileLists = DriveSync.readDriveAppData(MainActivity.this);

                        // The Thread object is only used as a Runnable: runOnUiThread calls its
                        // run on the main thread, and no new thread starts.
                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //Update anything in UI (can't make changes in non-UI thread)
                                findViewById(R.id.loading).setVisibility(View.GONE);
                                findViewById(R.id.clipboard).setVisibility(View.VISIBLE);

                                // A non-empty list opens the popup of synced images; an empty one
                                // shows a toast.
                                if (fileLists.size() > 0) {
                                    // open popup dialog to load all synced images
                                    CopyActivity.showPopup(MainActivity.this, fileLists);
                                } else {
                                    CopyActivity.staticShowToast(MainActivity.this, "No clipboard found");
                                }
                            }
                        }));

                        return 1;


                    });
                    executor.shutdown();
                } else {
                    // required to enable the dragDrop feature
                    if (!Setting.getEnableDragFeature(MainActivity.this)) {
                        // The drag flag is checked first, so the overlay prompt only appears once
                        // drag-and-drop is on.
                        showRequiredDragDropEnable();
                    } else  if (!Settings.canDrawOverlays(MainActivity.this)) {
                        askPermission(MainActivity.this);
                    }
                }

            }
        });
    }


    /**
     * For a signed-in account it shows the sign-out view, fills name and email at once and fetches
     * the photo in the background; for null it shows the sign-in view.
     */
    private void updateUI(GoogleSignInAccount account) {
        if (account != null) {
            findViewById(R.id.sign_in_view).setVisibility(View.GONE);
            findViewById(R.id.sign_out_view).setVisibility(View.VISIBLE);


            final ImageView image = findViewById(R.id.profile_image);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // Any failure, including a missing photo URL, ends in the catch and is logged; the
            // image view keeps what it had.
            Tasks.call(executor, () -> {


                //Do a long running network process
                try
                {
                    //Define a URL of image
                    URL myUrl = new URL(account.getPhotoUrl().toString());

                    //Retrieve the data
                    InputStream myInputStream = myUrl.openConnection().getInputStream();

                    //Decode the data and get back a bitmap
                    final Bitmap myBitmap = BitmapFactory.decodeStream(myInputStream);
                    myInputStream.close();

                    runOnUiThread(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //Update anything in UI (can't make changes in non-UI thread)
                            image.setImageBitmap(myBitmap);
                            image.setClipToOutline(true);
                        }
                    }));


                } catch (Exception error) {
                    // error while retrieving the image

                    Log.i("***************", error.toString() +"");
                }

                return 1;


            });
            executor.shutdown();
            // Also set on the UI thread now, before the download finishes.
            image.setClipToOutline(true);

            String name = account.getDisplayName();
            String email = account.getEmail();



            ((TextView)findViewById(R.id.profile_name)).setText(name);
            ((TextView)findViewById(R.id.profile_email)).setText(email);
        } else {
            findViewById(R.id.sign_out_view).setVisibility(View.GONE);
            findViewById(R.id.sign_in_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener is bound to this activity, so the sign-in view returns only after signOut
     * completes.
     */
    private void signOut() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        updateUI(null);
                    }
                });
    }

    /**
     * getResult throws the ApiException when sign-in failed; on success an analytics event is
     * logged and the views switch to the account. Failures are only logged, leaving the views as
     * they were.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {

            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent("google_sign_in_success", params);

            updateUI(account);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w("**************************", "signInResult:failed code=" + e.getStatusCode());

        } catch (Exception e) {
            // Other exceptions are logged with their stack trace.
            Log.w("**************************", "signInResult:failed", e);
        }
    }
}
