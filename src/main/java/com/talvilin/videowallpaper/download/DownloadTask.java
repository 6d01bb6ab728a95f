package com.talvilin.videowallpaper.download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.storage.StorageUtils;

import e.a.b.a.x2.j0;
import e.a.b.a.x2.m;
import e.a.b.a.x2.m0.e_2;
import e.a.b.a.x2.m0.f_2;
import e.a.b.a.x2.m0.o;
import e.a.b.a.x2.m0.t;
import e.a.b.a.x2.r;
import e.a.b.a.x2.v;

import java.io.File;
import java.io.IOException;

/**
 * Copies an already cached video into the video directory. The file is named after the URL's last
 * path segment: "…/a/clip.mp4" gives "clip.mp4".
 */
public class DownloadTask extends AsyncTask<String, Void, Boolean> {

    private Context context;
    private String videoUrl;
    private DownloadCallback callback;

    public DownloadTask(Context context, DownloadCallback callback, String videoUrl) {
        this.context = context;
        this.callback = callback;
        this.videoUrl = videoUrl;
    }

    private void downloadToFile() throws IOException {
        String fileName = videoUrl.substring(videoUrl.lastIndexOf('/') + 1);

        t cache = CacheManager.getCache(context);
        e_2 source = new f_2(cache, new v(context)).a();
        m sink = new FileDataSink(new File(StorageUtils.getVideoDir(context), fileName));
        j0 teeDataSource = new j0(source, sink);

        r dataSpec = new r(Uri.parse(videoUrl));
        byte[] buffer = new byte[1024];
        teeDataSource.e(dataSpec);
        // Reads 1024 bytes at a time until -1 marks the end.
        while (teeDataSource.b(buffer, 0, 1024) != -1) {
            // reading through the tee writes the data into the file
        }

        teeDataSource.close();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // A saved video or the default wallpaper counts as success at once. onSuccess runs here on
        // the worker thread and again in onPostExecute, because true is returned.
        if (StorageUtils.hasVideo(context, videoUrl) || ResourceIds.DEFAULT_WALLPAPER.equals(videoUrl)) {
            callback.onSuccess();
            return true;
        }

        // Only a fully cached video is copied. Otherwise the result is false.
        if (CacheManager.isFullyCached(context, videoUrl)) {
            try {
                downloadToFile();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            callback.onSuccess();
        } else {
            String err = "Save Error:\nNo Internal Memory";
            // The message blames memory unless free internal space exceeds 1.5 times the cached
            // length. For example, a 20 MB video with more than 30 MB free gives "Unknown Error".
            if (StorageUtils.getInternalFreeSpace() > o.a(CacheManager.getCache(context).c(videoUrl)) * 1.5f) {
                err = "Save Error:\nUnknown Error";
            }
            Toast.makeText(context, err, Toast.LENGTH_LONG).show();
            callback.onFailure();
        }
    }

    public interface DownloadCallback {
        void onSuccess();
        void onFailure();
    }
}
