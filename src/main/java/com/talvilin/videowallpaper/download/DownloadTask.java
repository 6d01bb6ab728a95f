/*
 * Saves a video into the app's video directory by streaming it through the shared cache into a
 * file, on an AsyncTask thread. It downloads only when the cache already holds the whole video;
 * otherwise it reports failure. onPostExecute passes the result to the DownloadCallback. On
 * failure it also shows a toast whose text depends on internal free space compared with the cached
 * content length.
 */
package com.talvilin.videowallpaper.download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.storage.StorageUtils;

import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TeeDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.io.IOException;

public class DownloadTask extends AsyncTask<String, Void, Boolean> {

    private Context context;
    private String videoUrl;
    private DownloadCallback callback;

    public DownloadTask(Context context, DownloadCallback callback, String videoUrl) {
        this.context = context;
        this.callback = callback;
        this.videoUrl = videoUrl;
    }

    /**
     * The file name is the text after the last '/', so "videos/clip.mp4" gives "clip.mp4", and a
     * URL without '/' is used whole. The TeeDataSource copies every chunk read from the
     * cache-backed source into the FileDataSink, so draining it in 1024-byte reads writes the full
     * file. close in finally closes source and sink even when a read fails.
     */
    private void downloadToFile() throws IOException {
        String fileName = videoUrl.substring(videoUrl.lastIndexOf('/') + 1);

        SimpleCache cache = CacheManager.getCache(context);
        CacheDataSource source = new CacheDataSourceFactory(cache, new DefaultDataSourceFactory(context)).createDataSource();
        DataSink sink = new FileDataSink(new File(StorageUtils.getVideoDir(context), fileName));
        TeeDataSource teeDataSource = new TeeDataSource(source, sink);

        DataSpec dataSpec = new DataSpec(Uri.parse(videoUrl));
        byte[] buffer = new byte[1024];
        try {
            teeDataSource.open(dataSpec);
            while (teeDataSource.read(buffer, 0, buffer.length) != -1) {
                // reading through the tee writes the data into the file
            }
        } finally {
            teeDataSource.close();
        }
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Videos already saved, and the default wallpaper, need no download and count as success.
        if (StorageUtils.hasVideo(context, videoUrl) || ResourceIds.DEFAULT_WALLPAPER.equals(videoUrl)) {
            callback.onSuccess();
            return true;
        }

        if (CacheManager.isFullyCached(context, videoUrl)) {
            try {
                downloadToFile();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                // A partly written copy is not kept as a saved video.
                StorageUtils.deleteFile(context, videoUrl);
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
            // "No Internal Memory" is kept unless free internal space exceeds 1.5 × the cached
            // length. For 20,000,000 bytes the threshold is 30,000,000, so 25,000,000 bytes free
            // keeps that message.
            if (StorageUtils.getInternalFreeSpace() > ContentMetadata.getContentLength(CacheManager.getCache(context).getContentMetadata(videoUrl)) * 1.5f) {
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
