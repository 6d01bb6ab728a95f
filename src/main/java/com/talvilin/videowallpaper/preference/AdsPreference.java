/*
 * Reads and writes the house-ads cache in the store MyPreference opens, under the keys
 * houseAdsJson and houseAdsDay. Writes use apply, so they are visible in memory at once and reach
 * disk in the background.
 */
package com.talvilin.videowallpaper.preference;

import android.content.Context;

/**
 * The stored house-ads JSON ("0" when absent) and the day it was fetched.
 */
public class AdsPreference extends MyPreference {

    public AdsPreference(Context context) {
        super(context);
    }

    public String getHouseAdsJson() {
        return getSharedPreferences().getString("houseAdsJson", "0");
    }

    public void setHouseAdsJson(String json) {
        getSharedPreferences().edit().putString("houseAdsJson", json).apply();
    }

    public int getHouseAdsDay() {
        // -1 when no day was stored, a value Calendar.DAY_OF_YEAR never returns.
        return getSharedPreferences().getInt("houseAdsDay", -1);
    }

    public void setHouseAdsDay(int day) {
        getSharedPreferences().edit().putInt("houseAdsDay", day).apply();
    }
}
