/*
 * Puts an interstitial ad in front of the system live-wallpaper screen. The constructor starts an
 * asynchronous load whose callback sets or clears interstitialAd, the state every other method
 * reads. showAdOrLaunch shows the ad if it is ready. Otherwise it holds a progress dialog for 2.5
 * s, then shows the ad if it loaded meanwhile or goes straight to the wallpaper screen. Once
 * shown, the ad is cleared, so reloadAd must run before the next one.
 */
package com.talvilin.videowallpaper.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.engine.LWPService;

public class AdWallpaperLauncher {
    private Activity activity;
    /**
     * Null until a load succeeds, after a failed load, and once the ad has been shown;
     * showAdOrLaunch branches on it.
     */
    private InterstitialAd interstitialAd;

    public AdWallpaperLauncher(Activity activity) {
        this.activity = activity;
        loadAd();
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous, so right after construction the field is still null until a
        // callback fires.
        InterstitialAd.load(activity, activity.getString(ResourceIds.AD_UNIT_ID), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }
        });
    }

    /**
     * Needed before the next showAdOrLaunch can show an ad, since showing clears the field.
     */
    public void reloadAd() {
        loadAd();
    }

    public static void launchLiveWallpaper(Activity activity) {
        try {
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            ComponentName comp = new ComponentName(activity, LWPService.class);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, comp);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("SET_LOCKSCREEN_WALLPAPER", true);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            try {
                Toast.makeText(activity, "Choose " + activity.getString(ResourceIds.APP_NAME), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(activity, "Your Device doesnt support Live Wallpapers",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showAd() {
        // Both dismissal and a failed show go on to the wallpaper screen, so the user reaches it
        // either way.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                launchLiveWallpaper(activity);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                launchLiveWallpaper(activity);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                // Cleared as soon as the ad appears, so the same ad object is never shown twice.
                interstitialAd = null;
            }
        });
        interstitialAd.show(activity);
    }

    // Shows the ad if loaded; otherwise waits briefly, then shows it or opens the wallpaper picker.
    public void showAdOrLaunch() {
        if (interstitialAd != null) {
            showAd();
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "Loading... Please wait...", true, false);
            // Handler() binds to the calling thread's Looper, so this must run on the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Dismisses only while the activity is still alive; an
                    // IllegalArgumentException from a detached dialog is ignored.
                    if (progressDialog != null && progressDialog.isShowing() && activity != null &&
                            !activity.isFinishing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) { }
                    }
                    // Checked again because a load may have finished during the 2500 ms wait.
                    if (interstitialAd!= null)
                        showAd();
                    else
                        launchLiveWallpaper(activity);
                }
            }, 2500);
        }
    }
}
