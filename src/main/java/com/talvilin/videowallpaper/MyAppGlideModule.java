/*
 * Makes Glide fetch GlideUrl images through an OkHttp client with 15 s read and connect timeouts
 * and a fixed User-Agent built from the package name. registerComponents replaces Glide's default
 * GlideUrl-to-InputStream loader, so every network image request passes through
 * UserAgentInterceptor.
 */
package com.talvilin.videowallpaper;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.addInterceptor(new UserAgentInterceptor(context.getPackageName() + "/ get wallpaper - Glide"));

        // Both timeouts are 15 s; a server slower than that fails the image load.
        okHttpClientBuilder.readTimeout(15, TimeUnit.SECONDS);
        okHttpClientBuilder.connectTimeout(15, TimeUnit.SECONDS);

        // replace swaps out the existing loader for this model and data type, so OkHttp handles
        // all GlideUrl loads.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClientBuilder.build()));
    }

    public class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder requestBuilder = chain.request().newBuilder();
            // header() replaces any User-Agent already on the request instead of adding a second
            // one.
            requestBuilder.header("User-Agent", userAgent);
            return chain.proceed(requestBuilder.build());
        }
    }

}
