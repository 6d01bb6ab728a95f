package com.talvilin.videowallpaper;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.talvilin.videowallpaper.ads.HouseAdsLoader;
import com.talvilin.videowallpaper.gallery.WallpaperListLoader;
import com.talvilin.videowallpaper.preference.AdsPreference;
import com.talvilin.videowallpaper.preference.MyPreference;
import com.talvilin.videowallpaper.preference.WallpaperPreference;

/**
 * Application entry point. It resets cached data on a version change and starts the background
 * loaders and the ad SDK.
 */
public class App extends Application {

    private void initialize() {
        //Introduce preferences data storage structure
        MyPreference preference = new MyPreference(this);
        //If it's first time see it
        if (preference.isFirstRun()) {
            // The install time is recorded only on the first run.
            preference.setFirstRun(false);
            preference.setApplicationInstallTime(System.currentTimeMillis());
        }

        //On a new version reset the stored wallpaper list and house ads
        if (preference.getAppVersion() != ResourceIds.versionCode) {
            // A version change also counts as an update, so the update and notification times
            // become now.
            preference.setAppVersion(ResourceIds.versionCode);//It will set the version code to current version code
            preference.setApplicationUpdateTime(System.currentTimeMillis());//It will set the Update time to now
            preference.setNotificationTime(System.currentTimeMillis());

            WallpaperPreference wallpaperPreference = new WallpaperPreference(this);
            // The cached wallpaper and house ads JSON are cleared before the loaders below start,
            // so they fetch fresh data.
            wallpaperPreference.setLWPJson(null);

            AdsPreference adsPreference = new AdsPreference(this);
            adsPreference.setHouseAdsJson(null);
        }

        WallpaperListLoader task = new WallpaperListLoader(this, 3);
        task.execute();

        HouseAdsLoader adsTask = new HouseAdsLoader(this, 3);
        adsTask.execute();

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
            }
        });


    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }
}
