/*
 * Builds the gallery screen. It inflates the main layout, hands its RecyclerView to a
 * WallpaperListController, and starts a WallpaperListLoader whose callback refreshes that
 * controller once the list is in. onResume refreshes again, so changes made on another screen show
 * when the user comes back.
 */
package com.talvilin.videowallpaper;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talvilin.videowallpaper.gallery.WallpaperListController;
import com.talvilin.videowallpaper.gallery.WallpaperListLoader;

/**
 * Launcher screen: the wallpaper gallery, refreshed when the list is loaded and on each resume.
 */
public class ActivityMain extends AppCompatActivity {
    private WallpaperListController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layoutMain);
        // The controller must exist before the loader starts and before onResume runs, since both
        // call refresh on it.
        controller = new WallpaperListController(this, (RecyclerView) findViewById(ResourceIds.wallpaperList));
        new WallpaperListLoader(this, new WallpaperListLoader.LoadCallback() {
            @Override
            public void onLoaded() {
                controller.refresh();
            }
        }).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.refresh();
    }
}
