/*
 * Shows the stored wallpaper URLs as a three-column staggered grid of thumbnails, and opens the
 * full list viewer when one is tapped. refresh reloads the list through WallpaperListProvider only
 * when the shown list is older than cacheDurationMs or the live wallpaper has changed. It installs
 * a new adapter only after a load with more than three entries. The inner adapter and view holder
 * read the controller's items field directly. The context must be an Activity.
 */
package com.talvilin.videowallpaper.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.talvilin.videowallpaper.ActivityLWPList;
import com.talvilin.videowallpaper.ExtraKeys;
import com.talvilin.videowallpaper.GlideRequests;
import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.preference.WallpaperPreference;
import com.talvilin.videowallpaper.ui.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class WallpaperListController {

    private Context context;
    private RecyclerView recyclerView;

    private List<String> items;
    private String liveWallpaper;
    private long lastRefreshTime;
    /**
     * Ten minutes: 600,000 ms.
     */
    private int cacheDurationMs = 600000;

    public WallpaperListController(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
    }

    /**
     * Lists of three or fewer entries are never shown. Each call installs a fresh adapter, which
     * rebinds every cell.
     */
    public void setupRecycler() {
        if (context == null || ((Activity) context).isFinishing()) {
            return;
        }
        if (items == null || items.size() <= 3) {
            return;
        }
        recyclerView.setHasFixedSize(true);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new WallpaperAdapter());
    }

    public void refresh() {
        // Skips the load when a list exists, at most 600,000 ms have passed, and the live
        // wallpaper matches the one recorded at the last successful load. For example, a call 5
        // minutes after a refresh, with the same wallpaper, returns here.
        if (items != null
                && cacheDurationMs >= (System.currentTimeMillis() - lastRefreshTime)
                && liveWallpaper != null && liveWallpaper.equals(new WallpaperPreference(context).getLiveWallpaper())) {
            return;
        }
        List<String> loaded = WallpaperListProvider.loadWallpaperList(context);
        // After a failed or too-short load, the shown list stays, and time and wallpaper are not
        // recorded, so the next call loads again.
        if (loaded == null || loaded.size() <= 3) {
            return;
        }
        // items is set before setupRecycler because that method checks its size and the new
        // adapter reads it.
        items = loaded;
        setupRecycler();
        // Recorded only after a successful load, so the skip test compares against what is
        // actually shown.
        liveWallpaper = new WallpaperPreference(context).getLiveWallpaper();
        lastRefreshTime = System.currentTimeMillis();
    }

    private class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder> {

        private RequestOptions baseOptions, ratio09Options, ratio10Options, ratio08Options;
        private RequestManager glideManager;
        private int itemHeight, itemWidth;

        /**
         * Cell sizes come from the screen: on 1080 × 1920, each cell is 360 wide and 548 tall
         * (1920 / 3.5 = 548.57, truncated). The corner radius is 7 dp in pixels, for example 21 at
         * density 3. RGB_565 decoding uses 2 bytes per pixel instead of 4 for ARGB_8888.
         */
        public WallpaperAdapter() {
            // Set glide options
            glideManager = GlideRequests.withContext(context.getApplicationContext());
            int roundCornersRadius = (int) (7 * context.getResources().getDisplayMetrics().density);
            int screenWidth = ScreenUtils.getScreenWidth();
            int screenHeight = ScreenUtils.getScreenHeight();
            itemWidth = screenWidth / 3;
            itemHeight = (int) ((float) screenHeight / 3.5f);
            baseOptions = new RequestOptions()
                    .format(DecodeFormat.PREFER_RGB_565).transform(new CenterCrop(), new RoundedCorners(roundCornersRadius));
            // These three sized options match the first three cells' heights, so Glide loads each
            // image at its cell's own size.
            ratio09Options = new RequestOptions().format(DecodeFormat.PREFER_RGB_565).transform(new CenterCrop(), new RoundedCorners(roundCornersRadius))
                    .override(itemWidth, (int) (itemHeight * 0.9f));
            ratio10Options = new RequestOptions().format(DecodeFormat.PREFER_RGB_565).transform(new CenterCrop(), new RoundedCorners(roundCornersRadius))
                    .override(itemWidth, (int) (itemHeight * 1.0f));
            ratio08Options = new RequestOptions().format(DecodeFormat.PREFER_RGB_565).transform(new CenterCrop(), new RoundedCorners(roundCornersRadius))
                    .override(itemWidth, (int) (itemHeight * 0.8f));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(WallpaperViewHolder holder, int position) {
            // The first three cells get 0.9, 1.0 and 0.8 of the base height (493, 548 and 438 on
            // the example screen), which offsets the tops of the three columns. All later cells
            // use the base height and the unsized baseOptions.
            RequestOptions options = baseOptions;
            if (position == 0) {
                options = ratio09Options;
                int width = itemWidth;
                int height = (int) (itemHeight * 0.9f);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                holder.itemView.setLayoutParams(layoutParams);
            } else if (position == 1) {
                options = ratio10Options;
                int width = itemWidth;
                int height = (int) (itemHeight * 1.0f);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                holder.itemView.setLayoutParams(layoutParams);
            } else if (position == 2) {
                options = ratio08Options;
                int width = itemWidth;
                int height = (int) (itemHeight * 0.8f);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                holder.itemView.setLayoutParams(layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
                holder.itemView.setLayoutParams(layoutParams);
            }
            holder.bindImage(position, glideManager, options);
        }

        @Override
        public WallpaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds.WALLPAPER_ITEM, parent, false);
            return new WallpaperViewHolder(view);
        }

        private class WallpaperViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            View itemView;
            ImageView imageView;
            /**
             * Position last bound to this holder, read by onClick.
             */
            int position;

            public WallpaperViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                itemView.setOnClickListener(this);
                imageView = itemView.findViewById(ResourceIds.WALLPAPER_IMAGE);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            public void bindImage(int position, RequestManager glideManager, RequestOptions options) {
                this.position = position;
                String url = items.get(position);
                // Entries other than the default wallpaper are loaded with ".jpg" added; the
                // default wallpaper is loaded as given.
                if (!url.equals(ResourceIds.DEFAULT_WALLPAPER)) {
                    url = url + ".jpg";
                }
                // A black drawable with the same options shows until the image arrives, followed
                // by a 500 ms cross-fade. The target waits for the view's layout so the size is
                // known.
                glideManager
                        .load(url)
                        .transition(DrawableTransitionOptions.withCrossFade(500))
                        .apply(options)
                        .thumbnail(glideManager.load(new ColorDrawable(Color.BLACK)).apply(options))
                        .into(new DrawableImageViewTarget(imageView, true));
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivityLWPList.class);
                intent.putExtra(ExtraKeys.EXTRA_INDEX, position);
                // The cast holds because WallpaperListProvider builds an ArrayList. The receiver
                // gets the tapped index and the list in its shown order.
                intent.putStringArrayListExtra(ExtraKeys.EXTRA_WALLPAPERS, (ArrayList<String>) items);
                context.startActivity(intent);
            }
        }
    }
}
