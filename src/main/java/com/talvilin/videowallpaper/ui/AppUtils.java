/*
 * Static helpers that read device state and open outside pages. The state checks cover network,
 * screen, installed packages and whether this app's live wallpaper is the active one, and there is
 * also a bounded random integer. The page openers follow one pattern: try an app-specific link or
 * package, then a plain web address, and show a toast if nothing can handle it.
 */
package com.talvilin.videowallpaper.ui;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Toast;

public class AppUtils {

    /**
     * Returns a value from min up to but not including max. For min 2 and max 5, Math.random()*3
     * floors to 0, 1 or 2, giving 2 to 4; equal bounds return min. The ceil and floor calls leave
     * int arguments unchanged.
     */
    public static int randomInt(int min, int max){
        min = (int) Math.ceil(min);
        max = (int) Math.floor(max);
        return (int) Math.floor(Math.random() * (max - min)) + min;
    }

    // Returns true if the device is currently connected to a network, otherwise, false.
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which counts as not connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // Checks whether another package is installed.
    public static boolean isPackageInstalled(Context context, String packageName) {
        // The app's own package always reports false, though it is installed.
        if (context.getPackageName().equals(packageName))
            return false;
        PackageManager packageManager = context.getPackageManager();
        boolean installed;
        try {
            // Only whether this throws matters; the returned info is discarded.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e1) {
            installed = false;
        }
        return installed;
    }

    // True while the device is interactive (screen on).
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20; older devices use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        } else {
            return powerManager.isScreenOn();
        }
    }

    public static boolean isWallpaperActive(Context context) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        // getWallpaperInfo is null for a static wallpaper, so this is true only for a live
        // wallpaper from this package.
        if (wallpaperInfo != null && (wallpaperInfo.getPackageName().equals(context.getPackageName()))) {
            return true;
        }
        return false;
    }

    public static void openFacebookPage(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Throws NameNotFoundException when the Facebook app is missing, which falls through
            // to the web-link branch below.
            int versionCode = pm.getPackageInfo("com.facebook.katana", 0).versionCode;
            boolean facebookAppEnabled = pm.getApplicationInfo("com.facebook.katana", 0).enabled;
            String uri;
            Intent intent;
            if (facebookAppEnabled) {
                if (versionCode >= 3002850 || versionCode == 1) {
                    uri = "fb://facewebmodal/f?href=https://www.facebook.com/" + "SampleStudio";
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(uri));
                    context.startActivity(intent);
                } else {
                    uri = "fb://page/" + "SampleStudio";
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(uri));
                    context.startActivity(intent);
                }
            } else {
                // The app is installed but disabled, so the page opens in a browser.
                uri = "https://www.facebook.com/" + "SampleStudio";
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            try {
                String uri = "https://www.facebook.com/" + "SampleStudio";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, "Facebook Error",
                        Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException e4) {
            Toast.makeText(context, "Facebook Error", Toast.LENGTH_LONG).show();
        } catch (SecurityException e5) {
            Toast.makeText(context, "Facebook Error", Toast.LENGTH_LONG).show();
        }
    }

    // Opens the app's page in Google Play, or in the browser.
    public static void openPlayStorePage(Context context, String appPackageName) {
        try {
            // The market scheme is handled by the store app; if that fails, the http store address
            // is tried, then a toast is shown.
            String uri = "market://details?id=" + appPackageName;
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
            // NEW_TASK lets this start an activity from a Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e1) {
            try {
                String uri = "http://play.google.com/store/apps/details?id=" + appPackageName;
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                context.startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e2) {
                Toast.makeText(context, "Google Play Error", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void openYoutubeChannel(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setPackage limits the intent to the YouTube app; if it is absent, the retry drops
            // the package so any handler can open the link.
            intent.setPackage("com.google.android.youtube");
            String uri = "https://www.youtube.com/channel/UCexampleChannel000000000";
            intent.setData(Uri.parse(uri));
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e1) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String uri = "https://www.youtube.com/channel/UCexampleChannel000000000";
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, "YouTube Error", Toast.LENGTH_LONG).show();
            } catch (SecurityException e3) {
                Toast.makeText(context, "YouTube Error", Toast.LENGTH_LONG).show();
            }
        }
    }
}
