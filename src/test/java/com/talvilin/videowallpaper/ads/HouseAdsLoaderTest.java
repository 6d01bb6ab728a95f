/*
 * Runs HouseAdsLoader twice against TestServer. The first run checks that a fetched JSON with a
 * non-empty "ads" array is stored together with today's day of year. The second checks that an
 * empty array leaves both the stored JSON and the stored day unchanged.
 */
package com.talvilin.videowallpaper.ads;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import com.talvilin.videowallpaper.TestServer;
import com.talvilin.videowallpaper.preference.AdsPreference;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsLoaderTest {

    @Test
    public void storesANonEmptyAdsArrayOnly() throws Exception {
        // Reads the same preferences that the loader writes, so the checks see its results
        // directly.
        AdsPreference pref = new AdsPreference(RuntimeEnvironment.getApplication());
        String ads = "{\"ads\":[{\"apk\":\"com.example.promo\"}]}";
        try (TestServer server = TestServer.start().serve("/jsonAD.json", ads)) {
            new HouseAdsLoader(RuntimeEnvironment.getApplication(), 0)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(10, TimeUnit.SECONDS);
            assertEquals(ads, pref.getHouseAdsJson());
            assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), pref.getHouseAdsDay());

            // Marking the day with -1 makes the second run's effect visible: had the empty array
            // been accepted, the day would read as today again.
            pref.setHouseAdsDay(-1);
            server.serve("/jsonAD.json", "{\"ads\":[]}");
            new HouseAdsLoader(RuntimeEnvironment.getApplication(), 0)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(10, TimeUnit.SECONDS);
            assertEquals(ads, pref.getHouseAdsJson());
            assertEquals(-1, pref.getHouseAdsDay());
        }
    }
}
