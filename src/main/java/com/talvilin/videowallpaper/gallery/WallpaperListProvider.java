/*
 * Returns the stored wallpaper URLs in random order, with the default wallpaper put first unless
 * it is the live one. The marker "0" gives an empty list, unparseable JSON gives null, and
 * unreadable entries are skipped. The controller treats null, or three or fewer entries, as a
 * failed load.
 */
package com.talvilin.videowallpaper.gallery;

import android.content.Context;

import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.preference.WallpaperPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WallpaperListProvider {
    public static List<String> loadWallpaperList(Context context) {
        List<String> arrayList = new ArrayList<>();
        WallpaperPreference preference = new WallpaperPreference(context);
        String json = preference.getLWPJson();
        if (json.equals("0")) return arrayList;

        JSONArray array = null;
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        for (int i = 0; i < array.length(); ++i) {
            try {
                arrayList.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.shuffle(arrayList);

        String liveWallpaper = new WallpaperPreference(context).getLiveWallpaper();
        if (!ResourceIds.DEFAULT_WALLPAPER.equals(liveWallpaper)) {
            arrayList.add(0, ResourceIds.DEFAULT_WALLPAPER);
        }
        return arrayList;
    }
}
