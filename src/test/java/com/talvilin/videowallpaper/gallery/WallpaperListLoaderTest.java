/*
 * Runs WallpaperListLoader against TestServer and checks its result and the stored list and day. A
 * list of 12 URLs is stored with today's day. A list of 9 is rejected and keeps the stored 11. A
 * list stored with today's day makes no request at all. Each run uses a new loader on the thread
 * pool, with a 10 s limit.
 */
package com.talvilin.videowallpaper.gallery;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import com.talvilin.videowallpaper.TestServer;
import com.talvilin.videowallpaper.preference.WallpaperPreference;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperListLoaderTest {
    private final WallpaperPreference pref = new WallpaperPreference(RuntimeEnvironment.getApplication());
    /**
     * Read once when each test instance is created; the tests compare the stored day against it.
     */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

    private static JSONArray list(int size) {
        JSONArray array = new JSONArray();
        for (int i = 1; i <= size; i++) array.put("https://cdn.example/w/w" + i);
        return array;
    }

    /**
     * Returns the task's result, blocking up to 10 s. The tests expect true both for a stored list
     * and for a same-day skip, and false for a rejected list.
     */
    private static boolean load() throws Exception {
        return new WallpaperListLoader(RuntimeEnvironment.getApplication(), 0)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void storesTheServedListWithTheDay() throws Exception {
        try (TestServer server = TestServer.start().serve("/wallpaper-list.json", list(12).toString())) {
            assertEquals(true, load());
            // Each entry is stored behind the (empty) prefix.
            assertEquals(list(12).toString(), pref.getLWPJson());
            assertEquals(today, pref.getLWPDay());
        }
    }

    @Test
    public void keepsTheStoredListOnAShortListAndFetchesOnceADay() throws Exception {
        pref.setLWPJson(list(11).toString());
        // Dating the stored list yesterday makes the loader fetch again. On January 1st this gives
        // 0, which is still not today.
        pref.setLWPDay(today - 1);
        try (TestServer server = TestServer.start().serve("/wallpaper-list.json", list(9).toString())) {
            // A served list of 9 is rejected while a list of 12 is stored elsewhere, so the
            // accepted length lies somewhere from 10 to 12.
            assertEquals(false, load());
            assertEquals(list(11).toString(), pref.getLWPJson());

            pref.setLWPDay(today);
            // Counting requests before the run shows that a list dated today is not fetched, even
            // though load() still returns true.
            int requests = server.requestCount();
            assertEquals(true, load());
            assertEquals(requests, server.requestCount());
        }
    }
}
