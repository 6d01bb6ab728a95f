/*
 * Wraps Glide.with for a context or an activity and casts the result to AppGlideManager, so
 * callers get that request manager type.
 */
package com.talvilin.videowallpaper;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Glide entry points returning the app's request manager type
 */
public final class GlideRequests {

    public static AppGlideManager withContext(Context context) {
        // The cast throws ClassCastException if Glide returns any other RequestManager type.
        return (AppGlideManager) Glide.with(context);
    }

    public static AppGlideManager withActivity(FragmentActivity activity) {
        return (AppGlideManager) Glide.with(activity);
    }
}
