/*
 * Quick Settings tile: a tap opens ShortcutActivity in a new task, collapses the panel and logs a
 * tile_sync analytics event, using the analytics instance and empty bundle created in onCreate.
 */
package com.miredor.clipboard;

import android.content.Intent;
import android.os.Bundle;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class QuickSettingTileService extends TileService {
    private Tile tile;
    private Bundle params;
    private FirebaseAnalytics mFirebaseAnalytics;

    public static final String TAG = "QuickSettingTileService";

    @Override
    public void onCreate() {
        super.onCreate();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        params = new Bundle();
    }

    @Override
    public void onTileAdded() {
        Log.d(TAG, "onTileAdded: ");
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
    }

    @Override
    public void onClick() {
        super.onClick();
        final Intent intent = new Intent(this, ShortcutActivity.class);
        // Needed because a service has no activity task to start ShortcutActivity in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAndCollapse(intent);
        // The same empty bundle is reused for every tap.
        mFirebaseAnalytics.logEvent("tile_sync", params);
    }

}
