package com.talvilin.videowallpaper.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvilin.videowallpaper.TestServer;
import com.talvilin.videowallpaper.preference.WallpaperPreference;

import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperListLoaderTest {

    @Test
    public void storesTheServedListWithTheDay() throws Exception {
        JSONArray served = new JSONArray();
        for (int i = 1; i <= 12; i++) served.put("https://cdn.example/w/w" + i);
        try (TestServer server = TestServer.start().serve("/wallpaper-list.json", served.toString())) {
            final boolean[] loaded = {false};
            new WallpaperListLoader(RuntimeEnvironment.getApplication(), 0, () -> loaded[0] = true).execute();
            for (int i = 0; i < 500 && !loaded[0]; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            WallpaperPreference pref = new WallpaperPreference(RuntimeEnvironment.getApplication());
            assertEquals(served.toString(), pref.getLWPJson());
            assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), pref.getLWPDay());
        }
    }
}
