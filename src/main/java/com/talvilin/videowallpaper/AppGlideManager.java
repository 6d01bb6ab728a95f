/*
 * Adds nothing to Glide's RequestManager; it passes the Glide instance, lifecycle, tree node and
 * context straight through so Glide's factory can build it.
 */
package com.talvilin.videowallpaper;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * The app's request manager type, built for Glide by GeneratedAppGlideModuleImpl.
 */
public class AppGlideManager extends RequestManager {

    public AppGlideManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }
}
