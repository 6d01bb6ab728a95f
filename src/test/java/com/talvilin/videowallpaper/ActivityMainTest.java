/*
 * Robolectric tests of the gallery screen. Each test seeds WallpaperPreference with a JSON list
 * stamped with today's day of year, builds ActivityMain, and inspects the RecyclerView, the cell
 * heights and the intent a tap starts. The second test pauses and resumes to check when the shown
 * list is reloaded.
 */
package com.talvilin.videowallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.talvilin.videowallpaper.preference.WallpaperPreference;
import com.talvilin.videowallpaper.ui.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void showsTheStoredListInThreeStaggeredColumnsAndOpensTheTappedOne() {
        List<String> stored = new ArrayList<>();
        for (int i = 1; i <= 12; i++) stored.add("https://cdn.example/w/w" + i);
        WallpaperPreference pref = new WallpaperPreference(RuntimeEnvironment.getApplication());
        pref.setLWPJson(new JSONArray(stored).toString());
        pref.setLWPDay(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        // The bundled wallpaper leads the gallery while another one is live.
        pref.setLiveWallpaper("w5.mp4");

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        RecyclerView recycler = activity.findViewById(ResourceIds.wallpaperList);
        assertEquals(3, ((StaggeredGridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // Twelve stored wallpapers plus the bundled one make 13 cells.
        assertEquals(13, recycler.getAdapter().getItemCount());
        // Heights follow a 0.9, 1, 0.8 pattern of the screen height divided by 3.5. For a
        // 1920-pixel-high screen the base is 548, giving 493, 548 and 438.
        int base = (int) (ScreenUtils.getScreenHeight() / 3.5f);
        int[] heights = {(int) (base * 0.9f), base, (int) (base * 0.8f)};
        for (int i = 0; i < 3; i++) {
            View cell = recycler.getLayoutManager().findViewByPosition(i);
            assertEquals(heights[i], cell.getLayoutParams().height);
        }

        // Tapping the third cell opens ActivityLWPList at index 2 with the whole shown list.
        recycler.getLayoutManager().findViewByPosition(2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLWPList.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(ExtraKeys.EXTRA_INDEX, -1));
        List<String> shown = intent.getStringArrayListExtra(ExtraKeys.EXTRA_WALLPAPERS);
        // The bundled wallpaper comes first; the rest are compared as a set, so their order is not
        // checked.
        assertEquals(ResourceIds.DEFAULT_WALLPAPER, shown.get(0));
        stored.add(ResourceIds.DEFAULT_WALLPAPER);
        assertEquals(new HashSet<>(stored), new HashSet<>(shown));
    }

    @Test
    public void reloadsWithinTenMinutesOnlyWhenTheLiveWallpaperChanged() {
        WallpaperPreference pref = new WallpaperPreference(RuntimeEnvironment.getApplication());
        pref.setLWPJson(new JSONArray(Arrays.asList("a", "b", "c", "d", "e")).toString());
        pref.setLWPDay(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        RecyclerView recycler = controller.get().findViewById(ResourceIds.wallpaperList);
        // The bundled wallpaper is live, so it is not listed.
        assertEquals(5, recycler.getAdapter().getItemCount());

        // One fewer stored entry, but this resume comes right after the first load, so the shown
        // count stays 5.
        pref.setLWPJson(new JSONArray(Arrays.asList("a", "b", "c", "d")).toString());
        controller.pause().resume();
        assertEquals(5, recycler.getAdapter().getItemCount());

        // Changing the live wallpaper makes the next resume reload. Four stored names plus the
        // bundled one, now listed because a.mp4 is live, again give 5, and the bundled wallpaper
        // leads once the main looper idles.
        pref.setLiveWallpaper("a.mp4");
        controller.pause().resume();
        assertEquals(5, recycler.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        recycler.getLayoutManager().findViewByPosition(0).performClick();
        assertEquals(ResourceIds.DEFAULT_WALLPAPER, shadowOf(controller.get()).getNextStartedActivity()
                .getStringArrayListExtra(ExtraKeys.EXTRA_WALLPAPERS).get(0));

        // A reload that comes back short leaves the shown list in place.
        pref.setLWPJson(new JSONArray(Arrays.asList("a")).toString());
        // Changing the live wallpaper again is what triggers this reload attempt.
        pref.setLiveWallpaper("b.mp4");
        controller.pause().resume();
        assertEquals(5, recycler.getAdapter().getItemCount());
    }
}
