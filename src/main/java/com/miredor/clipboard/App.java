/*
 * Initializes the Audience Network ads SDK once when the application process starts.
 */
package com.miredor.clipboard;

import android.app.Application;

import com.facebook.ads.AudienceNetworkAds;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        AudienceNetworkAds.initialize(this);
    }
}
