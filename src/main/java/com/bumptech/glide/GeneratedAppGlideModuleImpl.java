/*
 * Glide's entry point into the app's configuration. Every option, component registration and the
 * manifest-parsing choice is forwarded to one MyAppGlideModule instance, and no module classes are
 * excluded. The request-manager factory it returns makes Glide build AppGlideManager objects
 * instead of plain RequestManager ones.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.talvilin.videowallpaper.AppGlideManager;
import com.talvilin.videowallpaper.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The class through which Glide finds the app's module; Glide's annotation processor would write
 * it. It hands on MyAppGlideModule and has Glide build AppGlideManager as its request manager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyAppGlideModule appGlideModule;

    /**
     * The Context is not used. The wrapped module is created once here and reused by every
     * forwarding call.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MyAppGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so nothing is removed from the modules Glide would otherwise use.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
                return new AppGlideManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
