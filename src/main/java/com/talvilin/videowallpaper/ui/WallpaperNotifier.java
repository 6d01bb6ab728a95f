/*
 * Posts a "new wallpaper" notification, at most once a day, that suggests a wallpaper not yet
 * downloaded. scheduleNotification needs at least 10 list entries, starts a WallpaperListLoader
 * and, once a day has passed, runs LoadBitmapTask. In the background the task builds the unused
 * list and picks its middle entry. It then waits, deletes unused videos and fetches a thumbnail
 * through Glide. On the main thread it posts the notification if the screen is on.
 */
package com.talvilin.videowallpaper.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.talvilin.videowallpaper.ActivityLWPList;
import com.talvilin.videowallpaper.ExtraKeys;
import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.gallery.WallpaperListLoader;
import com.talvilin.videowallpaper.gallery.WallpaperListProvider;
import com.talvilin.videowallpaper.preference.MyPreference;
import com.talvilin.videowallpaper.storage.StorageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class WallpaperNotifier {
    private Context context;
    /**
     * Both this and selectedIndex are written by LoadBitmapTask on its background thread and read
     * by showNotification after onPostExecute, which AsyncTask runs once doInBackground returns.
     */
    private List<String> unusedWallpapers;
    private int selectedIndex;

    public WallpaperNotifier(Context context) {
        this.context = context;
    }

    // Wallpaper list minus the videos already downloaded to storage.
    private List<String> findUnusedWallpapers() {
        List<String> list = WallpaperListProvider.loadWallpaperList(context);
        // Fewer than 10 entries yields null, which the task treats as nothing to suggest.
        if (list == null || list.size() < 10) {
            return null;
        }
        List<String> downloadedList = StorageUtils.listVideoPaths(context);
        downloadedList.remove(ResourceIds.DEFAULT_VIDEO);
        List<String> ids = new ArrayList<>();
        for (String path : downloadedList)
            ids.add(path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
        List<String> matchedWallpapers = new ArrayList<>();
        for (String w : list) {
            for (String id : ids) {
                // An entry matches when it ends in "/abc", so list entries carry no extension;
                // ".jpg" is appended later for the thumbnail.
                if (w.endsWith("/" + id))
                    matchedWallpapers.add(w);
            }
        }
        list.removeAll(matchedWallpapers);
        return list;
    }

    private void showNotification(Bitmap bitmap) {
        long notificationTime = System.currentTimeMillis();
        // The time is stored only when a notification is actually posted, so a run that finds no
        // bitmap or a dark screen lets the next schedule call try again.
        new MyPreference(context).setNotificationTime(notificationTime);

        String channelId = context.getPackageName();
        String contentText = "\uD83D\uDC49 NEW WALLPAPER \uD83D\uDE0D \uD83D\uDC4D";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26; creating one again with the same id on each call is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getResources().getString(ResourceIds.APP_NAME);
            String channelDescription = channelName + " description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(context, ActivityLWPList.class);
        intent.putExtra(ExtraKeys.EXTRA_INDEX, selectedIndex);
        // The list screen receives the whole unused list and the chosen position in it.
        intent.putStringArrayListExtra(ExtraKeys.EXTRA_WALLPAPERS, (ArrayList<String>) unusedWallpapers);
        intent.putExtra(ExtraKeys.EXTRA_SHOW_INTERNAL, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT means a later notification updates the extras of
        // the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(ResourceIds.NOTIFICATION_ICON)
                .setContentText(contentText)
                .setLargeIcon(bitmap)
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true);
        // A fixed id, so each new notification replaces the previous one.
        notificationManager.notify(1337, builder.build());
    }

    /**
     * The loader always runs once the list has at least 10 entries. A notification waits at least
     * one day after the last one.
     */
    public void scheduleNotification() {
        List<String> list = WallpaperListProvider.loadWallpaperList(context);
        if (list == null || list.size() < 10) {
            return;
        }

        new WallpaperListLoader(context).execute();

        MyPreference p = new MyPreference(context);
        // The comparison is strict: after a notification at 10:00 one day, the next can come only
        // after 10:00 the following day.
        if (p.getNotificationTime() + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis())
            new LoadBitmapTask().execute();
    }

    private class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Resources res = context.getResources();
            int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            unusedWallpapers = findUnusedWallpapers();
            // Checked again after downloaded videos are removed, which can drop the count below
            // 10.
            if (unusedWallpapers == null || unusedWallpapers.size() < 10)
                return null;
            // Picks the middle entry, for example index 7 of 15.
            selectedIndex = unusedWallpapers.size()/2;
            String url = unusedWallpapers.get(selectedIndex) + ".jpg";
            if (url == null)
                return null;
            try {
                // Holds the background thread for 5 s before the cleanup and fetch; an interrupt
                // is logged and the work goes on.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Old videos other than the current wallpaper are removed on this pass; the returned
            // count is ignored.
            StorageUtils.deleteUnusedVideos(context);
            try {

                // submit().get() blocks until Glide has the bitmap, which is allowed here off the
                // main thread; a failed load returns null.
                Bitmap bitmap = Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .submit(height, width).get();
                return bitmap;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // No notification is posted while the screen is off or when no bitmap came back.
            if (AppUtils.isScreenOn(context) && bitmap != null)
                showNotification(bitmap);
        }
    }
}
