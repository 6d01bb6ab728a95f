/*
 * Checks that showing the wallpaper engine posts notification 1337 once a day. The test stores a
 * list of twelve wallpaper URLs dated today, a last-notification time 25 hours ago, live wallpaper
 * w15.mp4 with w13.mp4 also on disk, and an interactive screen. After the engine is shown and the
 * app's tasks finish, the notification must have a large icon and open ActivityLWPList. Its list
 * must hold the default wallpaper first and then every listed URL except the downloaded w13 and
 * w15, with the index at the middle. Only the live video may remain on disk. Shown again within
 * the day, the engine posts nothing.
 */
package com.talvilin.videowallpaper.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;

import com.talvilin.videowallpaper.ActivityLWPList;
import com.talvilin.videowallpaper.ExtraKeys;
import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.TestServer;
import com.talvilin.videowallpaper.engine.LWPServiceTest;
import com.talvilin.videowallpaper.preference.WallpaperPreference;
import com.talvilin.videowallpaper.storage.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WallpaperNotifierTest {

    @Test
    public void postsTheMiddleNewWallpaperWhenShownAtMostOnceADay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONArray list = new JSONArray();
        // The expected list starts with the default wallpaper; the URLs that are not downloaded
        // are added below.
        List<String> fresh = new ArrayList<>(Collections.singletonList(ResourceIds.DEFAULT_WALLPAPER));
        try (TestServer server = TestServer.start()) {
            // Entries w10 to w21 make twelve URLs. Removing w13 and w15 leaves ten, which with the
            // default gives eleven.
            for (int i = 10; i < 22; i++) {
                list.put("https://cdn.example/w/w" + i);
                if (i != 13 && i != 15) fresh.add("https://cdn.example/w/w" + i); // w13, w15 downloaded
                // The same image file answers every wallpaper's .jpg path.
                server.serveFile("/w/w" + i + ".jpg", "stubs/server/data/cdn.example/wallpapers/w01.jpg");
            }
            WallpaperPreference pref = new WallpaperPreference(app);
            pref.setLWPJson(list.toString());
            // Dated today, so the stored list is taken as current.
            pref.setLWPDay(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
            // 25 hours ago is past the once-a-day limit, so a notification is due.
            pref.setNotificationTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
            pref.setLiveWallpaper("w15.mp4");
            File live = new File(StorageUtils.getVideoDir(app), "w15.mp4");
            // w13.mp4 is downloaded but not live; the check on the directory below expects it to
            // be gone afterwards.
            assertTrue(live.createNewFile() && new File(StorageUtils.getVideoDir(app), "w13.mp4").createNewFile());
            // The live file needs media info so that the shadow player can play it when the engine
            // appears.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
            // The screen is set as interactive before the engine is shown.
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
            ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

            // The app's AsyncTasks run one after another as in a fresh process (the shared serial
            // executor may still hold earlier tests' loaders); a marker task waits for them.
            ExecutorService tasks = Executors.newSingleThreadExecutor();
            // Every AsyncTask now runs on this one thread, in the order started.
            ShadowPausedAsyncTask.overrideExecutor(tasks);
            WallpaperService.Engine engine = LWPServiceTest.attachEngine();
            LWPServiceTest.setVisible(engine, true);
            // An empty task on the same thread finishes only after every task queued before it,
            // and 15 s leaves room for the 5 s sleep.
            tasks.submit(() -> { }).get(15, TimeUnit.SECONDS); // LoadBitmapTask sleeps 5 s
            // Running the main looper delivers the tasks' main-thread results, including the
            // posted notification.
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = notifications.getNotification(1337);
            assertNotNull(notification.getLargeIcon());
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            List<String> wallpapers = intent.getStringArrayListExtra(ExtraKeys.EXTRA_WALLPAPERS);
            assertEquals(ActivityLWPList.class.getName(), intent.getComponent().getClassName());
            // With eleven wallpapers the index is 11 / 2, which is 5.
            assertEquals(wallpapers.size() / 2, intent.getIntExtra(ExtraKeys.EXTRA_INDEX, -1));
            assertTrue(intent.getBooleanExtra(ExtraKeys.EXTRA_SHOW_INTERNAL, false));
            assertEquals(fresh.get(0), wallpapers.get(0));
            assertEquals(new HashSet<>(fresh), new HashSet<>(wallpapers));
            // Equal sets plus equal sizes mean the list has no duplicates.
            assertEquals(fresh.size(), wallpapers.size());
            assertArrayEquals(new String[] {"w15.mp4"}, StorageUtils.getVideoDir(app).list());

            // Under a day later: shown again, nothing is posted.
            app.getSystemService(NotificationManager.class).cancelAll();
            LWPServiceTest.setVisible(engine, false);
            // Hiding and then showing the engine repeats the visibility change that triggered the
            // first post.
            LWPServiceTest.setVisible(engine, true);
            tasks.submit(() -> { }).get(15, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, notifications.size());
        }
    }
}
