/*
 * Inflates the house-ad layout for one AdItem and wires its clicks to a dismissal hook that
 * subclasses override. The close button only requests dismissal. The icon and the shimmer area
 * open the store page for the ad's package and then request dismissal. All five images load
 * asynchronously through Glide, so the view is returned before they appear.
 */
package com.talvilin.videowallpaper.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.talvilin.videowallpaper.GlideRequests;
import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.ui.AppUtils;
import com.talvilin.videowallpaper.ui.ScreenUtils;

public class HouseAdView {

	/**
	 * When false the close button is hidden; the one-argument constructor sets it true.
	 */
	private boolean showClose;
	private Context context;

	public HouseAdView(Context context) {
		this(context, true);
	}

	public HouseAdView(Context context, boolean showClose) {
		this.context = context;
		this.showClose = showClose;
	}

	/**
	 * Runs after each click on close, icon or shimmer; it does nothing here, and HouseAdDialog
	 * overrides it to dismiss its dialog.
	 */
	protected void onDismissRequested() {

	}

	public View buildView(AdItem adItem) {
		RelativeLayout rootView = (RelativeLayout) View.inflate(context, ResourceIds.HOUSE_AD_LAYOUT, null);
		// Final so the click listeners below can capture it.
		final String pkg = adItem.getPackageName();
		ImageView closeView = rootView.findViewById(ResourceIds.HOUSE_AD_CLOSE);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDismissRequested();
			}
		});
		if (!showClose) {
			closeView.setVisibility(View.GONE);
		}
		int width = ScreenUtils.getScreenWidth();
		// Keeps a 1024:500 ratio across the full screen width. A 1080 px wide screen gives 1080 *
		// 500 / 1024 = 527 px after integer division.
		int height = width * 500 / 1024;
		ImageView bigView = rootView.findViewById(ResourceIds.HOUSE_AD_BIG_IMAGE);
		bigView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		bigView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		ImageView installView = rootView.findViewById(ResourceIds.HOUSE_AD_ICON);
		installView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		installView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openPlayStorePage(context, pkg);
				onDismissRequested();
			}
		});
		ShimmerFrameLayout shimmerFrameLayout = rootView.findViewById(ResourceIds.HOUSE_AD_SHIMMER);
		// The shimmer starts at once and is not stopped here, so it runs for as long as the view
		// lives.
		shimmerFrameLayout.startShimmer();
		shimmerFrameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openPlayStorePage(context, pkg);
				onDismissRequested();
			}
		});
		ImageView iv1 = rootView.findViewById(ResourceIds.HOUSE_AD_PREVIEW_1);
		iv1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ImageView iv2 = rootView.findViewById(ResourceIds.HOUSE_AD_PREVIEW_2);
		iv2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ImageView iv3 = rootView.findViewById(ResourceIds.HOUSE_AD_PREVIEW_3);
		iv3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		RequestOptions bigOptions = new RequestOptions();
		bigOptions.transform(new CenterCrop());
		GlideRequests.withContext(context)
				.load(adItem.getBigImageUrl())
				.apply(bigOptions)
				.into(bigView);

		// RoundedCorners takes a radius in pixels, so the rounding looks smaller on denser
		// screens.
		RequestOptions iconOptions = new RequestOptions()
				.transform(new CenterCrop(), new RoundedCorners(25));
		GlideRequests.withContext(context)
				.load(adItem.getIconUrl())
				.apply(iconOptions)
				.into(installView);

		// The previews are cached on disk in both source and transformed form but bypass the
		// memory cache, so the three preview bitmaps are not held in memory after they are drawn.
		RequestOptions playOptions = new RequestOptions()
				.transform(new RoundedCorners(30))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.skipMemoryCache(true);
		GlideRequests.withContext(context)
				.load(adItem.getImage1Url())
				.apply(playOptions)
				.into(iv1);

		GlideRequests.withContext(context)
				.load(adItem.getImage2Url())
				.apply(playOptions)
				.into(iv2);

		GlideRequests.withContext(context)
				.load(adItem.getImage3Url())
				.apply(playOptions)
				.into(iv3);
		return rootView;
	}
}
