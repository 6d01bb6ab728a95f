/*
 * Checks App's start-up bookkeeping in the shared preference store. The first start must mark the
 * first run done and record an install time and the current versionCode. Calling onCreate again
 * with an older stored version must reset the cached wallpaper and house-ads lists to "0" and
 * stamp a notification time, while the same version keeps them.
 */
package com.talvilin.videowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.talvilin.videowallpaper.preference.AdsPreference;
import com.talvilin.videowallpaper.preference.MyPreference;
import com.talvilin.videowallpaper.preference.WallpaperPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void firstRunAndNewVersionResetTheCachedLists() {
        App app = (App) RuntimeEnvironment.getApplication();
        MyPreference preference = new MyPreference(app);
        SharedPreferences store = preference.getSharedPreferences();
        // The first start records the install time and the version.
        assertFalse(preference.isFirstRun());
        long installTime = store.getLong("installTime", 0);
        assertTrue(installTime > 0);
        assertEquals(ResourceIds.versionCode, preference.getAppVersion());

        // An older version's caches are cleared on the next start; the install time stays.
        preference.setAppVersion(ResourceIds.versionCode - 1);
        // Zeroed so the later check proves onCreate wrote a new notification time.
        preference.setNotificationTime(0);
        new WallpaperPreference(app).setLWPJson("[\"old\"]");
        new AdsPreference(app).setHouseAdsJson("{\"ads\":[1]}");
        // onCreate is called again by hand to act as the next start with the older stored version.
        app.onCreate();
        assertEquals(ResourceIds.versionCode, preference.getAppVersion());
        assertTrue(preference.getNotificationTime() > 0);
        assertEquals("0", new WallpaperPreference(app).getLWPJson());
        assertEquals("0", new AdsPreference(app).getHouseAdsJson());
        // The install time is written only on the first run, so a later start leaves it unchanged.
        assertEquals(installTime, store.getLong("installTime", 0));

        // The same version keeps them.
        new WallpaperPreference(app).setLWPJson("[\"kept\"]");
        app.onCreate();
        assertEquals("[\"kept\"]", new WallpaperPreference(app).getLWPJson());
    }
}
