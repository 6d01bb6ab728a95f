/*
 * Gathers the R ids of the app's layouts, views, strings, drawables and styles under fixed names,
 * along with the version code and the address of the bundled video. The rest of the code refers to
 * resources through this one class. Several names point at the same value: DEFAULT_WALLPAPER and
 * basicWallpaper equal DEFAULT_VIDEO, and AD_UNIT_ID equals interstitialAdUnitId.
 */
package com.talvilin.videowallpaper;

/**
 * Resource ids and constants read across the app.
 */
public class ResourceIds {
    /**
     * Compared with the app version stored by MyPreference. AppTest expects a stored value of
     * versionCode minus one to make App clear the cached wallpaper and house-ads lists and then
     * store this value.
     */
    public static final int versionCode = 1;

    // Only its characters 4 to 8 are read, as the key that StringCipher is handed.
    public static final String KEY_SOURCE = "no key set";

    // The bundled wallpaper video in res/raw, opened by MediaPlayer, ExoPlayer and Glide alike.
    public static final String DEFAULT_VIDEO = "android.resource://com.talvilin.videowallpaper/raw/default_video";
    /**
     * The tests expect this as the first entry of the browser's list, and as the stored live
     * wallpaper when the bundled video is set.
     */
    public static final String DEFAULT_WALLPAPER = DEFAULT_VIDEO;
    public static final String basicWallpaper = DEFAULT_VIDEO;

    public static final int APP_NAME = R.string.app_name;
    /**
     * AD_UNIT_ID and interstitialAdUnitId name the same string resource, so changing that id
     * changes both.
     */
    public static final int AD_UNIT_ID = R.string.interstitial_ad_unit_id;
    public static final int interstitialAdUnitId = R.string.interstitial_ad_unit_id;
    public static final int rewardedAdUnitId = R.string.rewarded_ad_unit_id;

    public static final int NOTIFICATION_ICON = R.drawable.ic_notification;
    public static final int iconSet = R.drawable.icon_set;
    public static final int iconDownload = R.drawable.icon_download;
    public static final int iconRemove = R.drawable.icon_remove;
    public static final int iconShare = R.drawable.icon_share;

    public static final int HOUSE_AD_DIALOG_ANIMATION = R.style.HouseAdDialogAnimation;

    public static final int layoutMain = R.layout.activity_main;
    public static final int wallpaperList = R.id.wallpaper_list;

    public static final int WALLPAPER_ITEM = R.layout.item_wallpaper;
    public static final int WALLPAPER_IMAGE = R.id.wallpaper_image;

    /**
     * Ids of the wallpaper browser screen: the pager, the video surface with its thumbnail and
     * spinner, the offline banner, and the set, remove and share buttons.
     */
    public static final int layoutLwpList = R.layout.activity_lwp_list;
    public static final int viewPager = R.id.view_pager;
    public static final int surfaceView = R.id.surface_view;
    public static final int backgroundImage = R.id.background_image;
    public static final int progressBar = R.id.progress_bar;
    public static final int offlineBanner = R.id.offline_banner;
    public static final int setButton = R.id.set_button;
    public static final int removeButton = R.id.remove_button;
    public static final int shareButton = R.id.share_button;

    public static final int layoutPagerItem = R.layout.item_pager;
    public static final int pagerItemImage = R.id.pager_item_image;

    public static final int layoutPromptDialog = R.layout.dialog_prompt;
    public static final int promptCloseButton = R.id.prompt_close;
    public static final int promptRetryText = R.id.prompt_retry;

    /**
     * The download popup holds three image and progress pairs; the download test expects
     * SECOND_IMAGE to be visible once a video has been saved.
     */
    public static final int DOWNLOAD_POPUP = R.layout.popup_download;
    public static final int FIRST_IMAGE = R.id.first_image;
    public static final int FIRST_PROGRESS = R.id.first_progress;
    public static final int SECOND_IMAGE = R.id.second_image;
    public static final int SECOND_PROGRESS = R.id.second_progress;
    public static final int THIRD_IMAGE = R.id.third_image;
    public static final int THIRD_PROGRESS = R.id.third_progress;

    public static final int HOUSE_AD_LAYOUT = R.layout.house_ad;
    public static final int HOUSE_AD_CLOSE = R.id.house_ad_close;
    public static final int HOUSE_AD_BIG_IMAGE = R.id.house_ad_big;
    public static final int HOUSE_AD_ICON = R.id.house_ad_icon;
    public static final int HOUSE_AD_SHIMMER = R.id.house_ad_shimmer;
    public static final int HOUSE_AD_PREVIEW_1 = R.id.house_ad_iv1;
    public static final int HOUSE_AD_PREVIEW_2 = R.id.house_ad_iv2;
    public static final int HOUSE_AD_PREVIEW_3 = R.id.house_ad_iv3;
}
