/*
 * Keeps the downloaded wallpaper list as a JSON string under lwpJson, the day of year it was
 * stored under lwpDay, and the chosen live wallpaper under ExtraKeys.KEY_LIVE_WALLPAPER. All three
 * live in the shared store MyPreference opens.
 */
package com.talvilin.videowallpaper.preference;

import android.content.Context;

import com.talvilin.videowallpaper.ExtraKeys;
import com.talvilin.videowallpaper.ResourceIds;

/**
 * The stored wallpaper list ("0" when absent), the day it was fetched, and the live wallpaper.
 */
public class WallpaperPreference extends MyPreference {

    public WallpaperPreference(Context context) {
        super(context);
    }

    public String getLWPJson() {
        return getSharedPreferences().getString("lwpJson", "0");
    }

    public void setLWPJson(String json) {
        getSharedPreferences().edit().putString("lwpJson", json).apply();
    }

    public int getLWPDay() {
        // -1 when no day was stored, which no Calendar.DAY_OF_YEAR value equals.
        return getSharedPreferences().getInt("lwpDay", -1);
    }

    public void setLWPDay(int day) {
        getSharedPreferences().edit().putInt("lwpDay", day).apply();
    }

    // A downloaded wallpaper's file name, or DEFAULT_VIDEO.
    public String getLiveWallpaper() {
        // The tests store names such as one.mp4: the last path segment of the wallpaper's address
        // plus .mp4.
        return getSharedPreferences().getString(ExtraKeys.KEY_LIVE_WALLPAPER, ResourceIds.DEFAULT_VIDEO);
    }

    public void setLiveWallpaper(String wallpaper) {
        getSharedPreferences().edit().putString(ExtraKeys.KEY_LIVE_WALLPAPER, wallpaper).apply();
    }
}
