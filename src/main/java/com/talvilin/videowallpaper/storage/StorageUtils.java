/*
 * Keeps the app's downloaded videos in a private video folder under the files directory and
 * creates that folder on first use. Lookups and deletes first try the given name as a path under
 * the folder, then its bare file name, so both full paths and URLs resolve. listVideoPaths always
 * puts the default video id first. deleteUnusedVideos drops that id and the current wallpaper's
 * file from the list and deletes the rest.
 */
package com.talvilin.videowallpaper.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.preference.WallpaperPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    // Deletes the video by the given name and by its bare file name.
    public static void deleteFile(Context context, String name) {

        File videoDir = getVideoDir(context);
        File file = new File(videoDir, name);
        if(file.exists())
            file.delete();

        // Keeps only the text after the last '/', so "clips/sea.mp4" becomes "sea.mp4"; with no
        // slash, lastIndexOf is -1 and the whole name stays.
        name = name.substring(name.lastIndexOf('/') + 1);

        File file2 = new File(getVideoDir(context), name);
        if(file2.exists())
            file2.delete();
    }

    public static boolean isExternalStorageMounted() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return true;
        return false;
    }

    public static long getAvailableExternalSpace(Context context) {
        if (isExternalStorageMounted()) {
            File[] files = ContextCompat.getExternalFilesDirs(context, null);
            // Index 0 is the primary external files dir, but the size is read from index 1, a
            // secondary volume, so a device with one volume reports 0.
            if (files.length > 1 && files[0] != null &&
                    files[1] != null) {
                StatFs statFs = new StatFs(files[1].getPath());
                return statFs.getAvailableBytes();
            }
        }
        return 0;
    }

    public static long getInternalFreeSpace() {
        File path = Environment.getDataDirectory();
        return path.getFreeSpace();
    }

    // <app files dir>/video/, created if missing.
    public static File getVideoDir(Context context) {
        File file = new File(context.getFilesDir(), "video");
        if (!file.exists())
            file.mkdir();
        return file;
    }

    public static List<String> listVideoPaths(Context context) {
        File[] files = getVideoDir(context).listFiles();
        List<String> strList = new ArrayList<>();
        // The default video id heads the list though it is not a file, so callers that want files
        // only remove it by value.
        strList.add(ResourceIds.DEFAULT_VIDEO);
        for (File file: files)
            strList.add(file.getPath());
        return strList;
    }

    public static boolean hasVideo(Context context, String name) {
        if (context == null || name == null)
            return false;
        File file = new File(getVideoDir(context), name);
        if (file.exists())
            return true;
        name = name.substring(name.lastIndexOf('/') + 1);
        File file2 = new File(getVideoDir(context), name);
        if (file2.exists())
            return true;
        return false;
    }

    public static int deleteUnusedVideos(Context context) {
        List<String> storedVideos = listVideoPaths(context);
        storedVideos.remove(ResourceIds.DEFAULT_VIDEO);
        WallpaperPreference p = new WallpaperPreference(context);
        String wallpaperURL = p.getLiveWallpaper();
        String name = wallpaperURL.substring(wallpaperURL.lastIndexOf('/') + 1);
        // Removal is by string equality, so the current wallpaper's file is spared only if this
        // absolute path equals the getPath string listed for it.
        storedVideos.remove(new File(getVideoDir(context), name).getAbsolutePath());
        for (String path : storedVideos)
            deleteFile(context, path);
        // Counts the files targeted for deletion; deleteFile ignores the result of delete, so
        // failed deletes still count.
        return storedVideos.size();
    }

}
