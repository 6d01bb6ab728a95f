/*
 * Makes sure a wallpaper URL list for the current day is stored in WallpaperPreference. It fetches
 * the list with OkHttp on an AsyncTask thread when the stored one is from another day or absent.
 * Each server entry gets a decrypted prefix, and then the list and the day are saved for
 * WallpaperListProvider to read. The optional callback runs on the UI thread only when the list is
 * in place.
 */
package com.talvilin.videowallpaper.gallery;

import android.content.Context;
import android.os.AsyncTask;

import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.preference.WallpaperPreference;
import com.talvilin.videowallpaper.ui.AppUtils;
import com.talvilin.videowallpaper.ui.StringCipher;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class WallpaperListLoader extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private int retries;
    private LoadCallback callback;

    public WallpaperListLoader(Context context) {
        // Defaults to one retry, which means two attempts.
        this(context, 1);
    }

    public WallpaperListLoader(Context context, int retries) {
        this(context, retries, null);
    }

    public WallpaperListLoader(Context context, int retries, LoadCallback callback) {
        this.context = context;
        this.retries = retries;
        this.callback = callback;
    }

    public WallpaperListLoader(Context context, LoadCallback callback) {
        this(context, 1, callback);
    }

    private String fetchJsonFromServer() {
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://cdn.example/wallpaper-list.json");
        Request request = requestBuilder.build();
        try {
            return client.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * The stored list is reused when its day-of-year equals today's and its JSON is present and
     * not "0", the value the provider treats as no list. No network, an I/O error, bad JSON or
     * fewer than 10 entries leave the stored values unchanged. Entries that cannot be read as
     * strings are dropped.
     */
    private boolean ensureDailyList() {
        WallpaperPreference pref = new WallpaperPreference(context);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR); // the list is fetched again once a day
        if (pref.getLWPDay() == day && pref.getLWPJson() != null && !pref.getLWPJson().equals("0")) {
            return true;
        }
        if (!AppUtils.isNetworkConnected(context)) {
            return false;
        }
        String json = fetchJsonFromServer();
        if (json == null) {
            return false;
        }
        JSONArray array = null;
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        if (array.length() < 10) {
            return false;
        }

        String prefix = getUrlPrefix();

        JSONArray list = new JSONArray();
        for (int i = 0; i < array.length(); ++i) {
            try {
                list.put(prefix + array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The day is saved after the list, so a stored day always has its list written first.
        pref.setLWPJson(list.toString());
        pref.setLWPDay(day);
        return true;
    }

    /**
     * Decrypts a fixed string with the five characters at indexes 4 to 8 of
     * ResourceIds.KEY_SOURCE.
     */
    private String getUrlPrefix() {
        String encrypted = "aPVR0Lb1eZqCPzIbY2jJoDJ23KyR7ejGkxs47p2kjLkPh+tBcf0+qA==";
        String key = ResourceIds.KEY_SOURCE.substring(4, 9);
        return StringCipher.decrypt(encrypted, key);
    }

    @Override
    protected Boolean doInBackground(Void... aVoid) {

        // Makes retries + 1 attempts, with a one-second pause after each failed one. The default
        // of 1 gives two attempts and about two seconds of pauses when both fail.
        int retried = 0;
        while (retries >= retried) {
            if (ensureDailyList()) return true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ++retried;
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Nothing is reported on failure.
        if (result) {
            if (callback != null) {
                callback.onLoaded();
            }
        }
    }

    public interface LoadCallback {
        void onLoaded();
    }
}
