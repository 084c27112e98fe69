/*
 * Stores the device ANDROID_ID in a static field when the application starts, so other code can
 * read it.
 */
package com.app.devlib.app;

import android.app.Application;
import android.provider.Settings;

public class App extends Application {
    public static String androidId; // 设备 ANDROID_ID

    @Override
    public void onCreate() {
        super.onCreate();
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
