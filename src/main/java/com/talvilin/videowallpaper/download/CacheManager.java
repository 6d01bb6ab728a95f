/*
 * Keeps one process-wide ExoPlayer SimpleCache for video data and reports whether a given URL is
 * fully stored in it. getCache builds the cache on first use, with a least-recently-used evictor
 * capped at maxCacheSize and a shared database provider. The directory is chosen from the free
 * space at that moment. The cache and provider live in static fields, so that choice holds for the
 * rest of the process.
 */
package com.talvilin.videowallpaper.download;

import android.content.Context;

import com.talvilin.videowallpaper.storage.StorageUtils;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.NavigableSet;

public class CacheManager {
    /**
     * Cap in bytes, set once in the static block: 50 × 1024 × 1024 = 52,428,800.
     */
    public static final Long maxCacheSize;
    private static final Long defaultCacheSize = 50L;
    private static ExoDatabaseProvider databaseProvider;
    private static SimpleCache cache;

    static {
        maxCacheSize = defaultCacheSize * 1024 * 1024;
    }

    /**
     * The first call fixes the directory and the evictor. Later calls return the same instance,
     * whatever Context they pass.
     */
    public static SimpleCache getCache(Context context) {
        if (cache == null) {
            cache = createCache(context);
        }
        return cache;
    }

    /**
     * Needs two things: the cache index must cover bytes 0 up to the stored content length, and
     * every cached span's backing file must still exist on disk. An IllegalArgumentException from
     * these lookups counts as not cached.
     */
    public static boolean isFullyCached(Context context, String videoUrl) {
        try {
            long contentLength = ContentMetadata.getContentLength(getCache(context).getContentMetadata(videoUrl));
            if (getCache(context).isCached(videoUrl, 0, contentLength)) {
                NavigableSet<CacheSpan> cachedSpans = getCache(context).getCachedSpans(videoUrl);
                boolean result = true;
                for (CacheSpan span : cachedSpans) {
                    result &= span.file.exists();
                }
                return result;
            } else {
                return false;
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static ExoDatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(context);
        }
        return databaseProvider;
    }

    private static SimpleCache createCache(Context context) {
        return new SimpleCache(new File(selectCacheDirectory(context), "cache_video"), new LeastRecentlyUsedCacheEvictor(maxCacheSize), getDatabaseProvider(context));
    }

    private static File getInternalCacheDirectory(Context context) {
        return context.getCacheDir();
    }

    private static File getExternalCacheDirectory(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * Prefers internal storage when it has more than the cap free, then external. When neither
     * does, it takes whichever has more, and internal on a tie. For example, 30 MB internal and 40
     * MB external both fall short of 52,428,800 bytes, so external is chosen.
     */
    private static File selectCacheDirectory(Context context) {
        if (StorageUtils.getInternalFreeSpace() > maxCacheSize) {
            return getInternalCacheDirectory(context);
        } else if (StorageUtils.getAvailableExternalSpace(context) > maxCacheSize) {
            return getExternalCacheDirectory(context);
        } else {
            if (StorageUtils.getInternalFreeSpace() < StorageUtils.getAvailableExternalSpace(context)) {
                return getExternalCacheDirectory(context);
            } else {
                return getInternalCacheDirectory(context);
            }
        }
    }

    public enum StorageType {
        NONE,
        INTERNAL,
        EXTERNAL
    }
}
