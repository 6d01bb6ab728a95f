/*
 * Opens one private SharedPreferences file named after the package and exposes it, along with
 * first-run state, install and update times, app version and notification time. Every subclass
 * goes through this constructor and so shares the same file. Key names must therefore stay
 * distinct across all of them.
 */
package com.talvilin.videowallpaper.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store. WallpaperPreference and AdsPreference keep their values in the same
 * store.
 */
public class MyPreference {

    private final SharedPreferences preferences;

    public MyPreference(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    public boolean isFirstRun() {
        // Defaults to true until false is stored. AppTest expects App to have stored false by its
        // first start.
        return preferences.getBoolean("firstRun", true);
    }

    public void setFirstRun(boolean firstRun) {
        preferences.edit().putBoolean("firstRun", firstRun).apply();
    }

    public void setApplicationInstallTime(long time) {
        preferences.edit().putLong("installTime", time).apply();
    }

    public void setApplicationUpdateTime(long time) {
        preferences.edit().putLong("updateTime", time).apply();
    }

    public int getAppVersion() {
        // 0 until a version has been stored.
        return preferences.getInt("appVersion", 0);
    }

    public void setAppVersion(int versionCode) {
        preferences.edit().putInt("appVersion", versionCode).apply();
    }

    public long getNotificationTime() {
        return preferences.getLong("notificationTime", 0);
    }

    public void setNotificationTime(long time) {
        preferences.edit().putLong("notificationTime", time).apply();
    }
}
