/*
 * Keeps the app's global settings in one private SharedPreferences file and runs a trial-period
 * check against a Firestore "devices" collection. Every getter and setter opens the same file by
 * key; setters write synchronously with commit. The trial start time lives locally under
 * START_TRY_AT: isOnTry creates it through setStartTry the first time it is read, and getTryDate
 * reconciles it with a remote record keyed by the device's ANDROID_ID. IS_CHECKED_TRY_AT and
 * IS_SUCCESS_SET_TRY record how far that reconciliation got, so checkTry can retry on a later call
 * when a network read or write did not finish.
 */
package com.miredor.clipboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Setting {
    /**
     * Preference keys in the GLOBAL_SETTING file; DEVICE_ID and START_TRY_AT are also used
     * lowercased as Firestore field names.
     */
    private static String GLOBAL_SETTING = "CLIPBOARD_GLOBAL_SETTING";
    private static String COPY_COUNT = "COPY_COUNT";
    private static String START_TRY_AT = "START_TRY_AT";
    private static String IS_CHECKED_TRY_AT = "IS_CHECKED_TRY_AT";
    private static String IS_SUCCESS_SET_TRY = "IS_SUCCESS_SET_TRY";
    private static String ENABLE_DRAG_FEATURE = "ENABLE_DRAG_FEATURE";
    private static String HAS_DONATION = "HAS_DONATION";
    private static String HAS_COFFEE = "HAS_COFFEE";
    private static String SHOW_SYNC = "SHOW_SYNC";
    private static String ACCEPT_ADS = "ACCEPT_ADS";
    private static String DEVICE_ID = "DEVICE_ID";

    public static boolean getEnableDragFeature(Context context){
        // Mode 0 is Context.MODE_PRIVATE; the application context is used so the same file is
        // reached from any caller.
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(GLOBAL_SETTING, 0);
        return sp.getBoolean(ENABLE_DRAG_FEATURE, false);
    }

    public static void setEnableDragFeature(Context context, Boolean isEnabled){
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(GLOBAL_SETTING, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ENABLE_DRAG_FEATURE, isEnabled);
        // commit writes to disk before returning, so a getter called right after sees the new
        // value.
        editor.commit();
    }

    public static int getCopyCount(Context context){
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(GLOBAL_SETTING, 0);
        return sp.getInt(COPY_COUNT, 0);
    }

    public static void updateCopyCount(Context context){
        // Reads the current count (0 when absent) and stores it plus one, e.g. a stored 5 becomes
        // 6.
        Integer copyCount = getCopyCount(context);
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(GLOBAL_SETTING, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(COPY_COUNT, ++copyCount);
        editor.commit();
    }

    public static boolean getHasDonation(Context context){
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(GLOBAL_SETTING, 0);
        return sp.getBoolean(HAS_DONATION, false);
    }

    public static void setHasDonation(Context context, boolean hasDonation){
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(GLOBAL_SETTING, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(HAS_DONATION, hasDonation);
        editor.commit();
    }

    public static boolean getHasCoffee(Context context){
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(GLOBAL_SETTING, 0);
        return sp.getBoolean(HAS_COFFEE, false);
    }

    public static void setHasCoffee(Context context, boolean hasCoffee){
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(GLOBAL_SETTING, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(HAS_COFFEE, hasCoffee);
        editor.commit();
    }

    public static boolean getShowSync(Context context){
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(GLOBAL_SETTING, 0);
        return sp.getBoolean(SHOW_SYNC, false);
    }

    public static void setShowSync(Context context, boolean showSync){
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(GLOBAL_SETTING, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SHOW_SYNC, showSync);
        editor.commit();
    }

    public static boolean getAcceptAds(Context context){
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(GLOBAL_SETTING, 0);
        return sp.getBoolean(ACCEPT_ADS, false);
    }

    public static void setAcceptAds(Context context, boolean acceptAds){
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(GLOBAL_SETTING, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(ACCEPT_ADS, acceptAds);
        editor.commit();
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network at all, so getTryDate makes no Firestore
        // calls offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void checkTry(Context context){
        // Users who have donated skip the trial check entirely.
        if (!Setting.getHasDonation(context)) {
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences(GLOBAL_SETTING, 0);
            boolean isChecked = sp.getBoolean(IS_CHECKED_TRY_AT, false);
            boolean successSetTry = sp.getBoolean(IS_SUCCESS_SET_TRY, false);
            boolean isTry = true;
            if (Setting.isOnTry(context) == 0) {
                isTry = false;
            }
            Log.d("****************", "is checked: " + isChecked);
            Log.d("****************", "is Success: " + successSetTry);
            Log.d("****************", "is on try: " + isTry);
            // Contacts Firestore if the remote record was never read, or if a trial is running but
            // no remote record is confirmed; the second case also asks getTryDate to create that
            // record.
            if (!isChecked || (isTry && !successSetTry)) {
                getTryDate(context, isTry && !successSetTry);
            }
        }
    }

    public static void setStartTry(Context context){
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(GLOBAL_SETTING, 0);
        SharedPreferences.Editor editor = sp.edit();
        Date dateNow = new Date();
        // Stores the current time as the trial start before syncing, so the local value exists
        // even if the network step never runs.
        editor.putLong(START_TRY_AT, dateNow.getTime());
        editor.commit();
        // Passing true lets getTryDate upload this start time when the device has no remote record
        // yet.
        getTryDate(context, true);
    }

    public static void getTryDate(Context context, Boolean setStartTry){
        // Offline, nothing is written, so both progress flags keep their old values and a later
        // checkTry retries.
        if (isNetworkAvailable(context)){
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences(GLOBAL_SETTING, 0);
            final SharedPreferences.Editor editor = sp.edit();
            final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            final FirebaseFirestore db = FirebaseFirestore.getInstance();
            final CollectionReference dbDevices = db .collection("devices");
            // Looks for at most one document whose "device_id" field equals this device's
            // ANDROID_ID.
            dbDevices.whereEqualTo(DEVICE_ID.toLowerCase(), deviceId).limit(1).get()
                    .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        @Override
                        public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                            // Any successful read, with or without a match, marks the check as
                            // done.
                            editor.putBoolean(IS_CHECKED_TRY_AT, true);
                            if (queryDocumentSnapshots.getDocuments().size() == 1){
                                DocumentSnapshot document = queryDocumentSnapshots.getDocuments().get(0);
                                Timestamp timestamp = document.getTimestamp(START_TRY_AT.toLowerCase());
                                // A remote record wins over the local start time, so the trial
                                // keeps its first start for this device id even after local data
                                // is cleared.
                                editor.putLong(START_TRY_AT, timestamp.toDate().getTime());
                                editor.putBoolean(IS_SUCCESS_SET_TRY, true);
                                Log.w("****************", "Has try at " + timestamp.toDate().toString());
                            } else {
                                Log.w("****************", "No try date found");
                                if (setStartTry){
                                    // Falls back to the current time if no local start was stored.
                                    Long startTryDate = sp.getLong(START_TRY_AT, System.currentTimeMillis());
                                    Map<String, Object> docData = new HashMap<>();
                                    docData.put(DEVICE_ID.toLowerCase(), deviceId);
                                    docData.put(START_TRY_AT.toLowerCase(), new Date(startTryDate));
                                    // The add finishes after the outer commit below, so its
                                    // callbacks commit the success flag separately on the same
                                    // editor.
                                    dbDevices.add(docData)
                                            .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                                @Override
                                                public void onSuccess(DocumentReference documentReference) {
                                                    Log.d("****************", "Device added with ID: " + documentReference.get());
                                                    editor.putBoolean(IS_SUCCESS_SET_TRY, true);
                                                    editor.commit();
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    Log.w("****************", "Error adding document", e);
                                                    editor.putBoolean(IS_SUCCESS_SET_TRY, false);
                                                    editor.commit();
                                                }
                                            });
                                }
                            }
                            // Persists IS_CHECKED_TRY_AT and, when a record was found, the remote
                            // start time and success flag.
                            editor.commit();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // A failed read writes nothing, leaving IS_CHECKED_TRY_AT unchanged for a
                    // retry.
                    Log.w("****************", "Error reading document", e);
                }
            });
        }
    }

    public static int isOnTry(Context context) {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(GLOBAL_SETTING, 0);
        Long currentDate = System.currentTimeMillis();
        
        // Using the current time as the default means an equal result signals that no start time
        // was stored yet.
        Long startDate = sp.getLong(START_TRY_AT, currentDate);
        if (startDate.equals(currentDate)) {
            // setStartTry stores its own new Date, which can differ by a few milliseconds, so the
            // value is read back instead of reusing currentDate.
            setStartTry(context);
            startDate = sp.getLong(START_TRY_AT, currentDate);
        }
        Long diff = currentDate - startDate;
        // Whole days since the start, truncated: 20 days of milliseconds (1,728,000,000) gives 20,
        // while 14.9 days gives 14.
        Long days = diff / (24l*60l*60l*1000l);
        int startDateType = 1;
        // Returns 2 once more than 14 full days have passed (from day 15 on); otherwise 1.
        if (days > 14 && startDate <= currentDate){
            startDateType = 2;
        }
        return startDateType;
    }
}
