/*
 * Shows a swipeable gallery of wallpapers with a live video preview behind it, and lets the user
 * download, apply, remove or share the selected one. onCreate reads the list and start index from
 * the intent and builds the pager. Each page selection runs selectWallpaper, which derives the
 * thumbnail and video paths, sets wallpaperType, reloads the background and rebuilds the buttons
 * through updateActionButtons. Hiding and reshowing the SurfaceView recreates its surface, so
 * surfaceCreated builds a new SurfacePreview for the current selectedFile. Interstitial and
 * rewarded ads load into shared fields; adCounter decides when the interstitial appears, and a
 * fresh AdLoader per selection gates downloads behind a rewarded ad.
 */
package com.talvilin.videowallpaper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.LoadAdError;
import com.talvilin.videowallpaper.download.DownloadDialog;
import com.talvilin.videowallpaper.engine.ExoPlayerController;
import com.talvilin.videowallpaper.preference.WallpaperPreference;
import com.talvilin.videowallpaper.storage.StorageUtils;
import com.talvilin.videowallpaper.ui.AdWallpaperLauncher;
import com.talvilin.videowallpaper.ui.AppUtils;
import com.talvilin.videowallpaper.ui.ScreenUtils;

import java.util.List;

/**
 * Implements SurfaceHolder.Callback so the preview player is created and released with the surface
 * view's surface.
 */
public class ActivityLWPList extends AppCompatActivity implements SurfaceHolder.Callback {
    private ImageView setButton, removeButton, shareButton;
    private ImageView backgroundImage;
    private ProgressBar progressBar;
    private SurfacePreview preview;
    private RequestManager glide;

    /**
     * BASIC marks the entry equal to ResourceIds.basicWallpaper, which is used as-is; DOWNLOADED
     * marks every other entry, whose video must be stored before it can be applied.
     */
    private enum WallpaperType {
        BASIC,
        DOWNLOADED
    }

    // current selected wallpaper file
    private String selectedFile;
    // VideoType will be assigned at selectWallpaper()
    private WallpaperType wallpaperType;

    private SurfaceView surfaceView;
    /**
     * Shared by showLoadingState; each call cancels the previous delayed reshow before posting a
     * new one.
     */
    private Handler handler;
    /**
     * Set in onPause and cleared in onResume; the delayed runnable in showLoadingState checks it
     * so the surface is not reshown while paused.
     */
    private boolean surfaceHidden;

    private ViewPager viewPager;
    private LinearLayout offlineBanner;

    // interstitial ad shown while browsing wallpapers
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    // rewarded ad watched before a download
    private com.google.android.gms.ads.rewarded.RewardedAd rewardedAd;
    /**
     * Counts browsing steps toward the interstitial: +1 per selected page, +2 per created preview
     * surface, -8 after a rewarded reward; reaching 16 with a loaded ad shows the interstitial and
     * subtracts 16.
     */
    private int adCounter;
    /**
     * Set when a wallpaper is applied, so onResume shows the interstitial once when the activity
     * comes back to the foreground.
     */
    private boolean pendingAd = false;
    private boolean showInternal;

    // Shows or hides the offline banner when the connectivity changes
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The connected state is passed straight through, so a connected network hides the
            // banner and no network shows it.
            setOfflineBannerVisible(AppUtils.isNetworkConnected(context));
        }
    };

    /**
     * A true argument hides the banner (GONE) and false shows it; callers pass whether a network
     * is connected, so the banner appears only when offline.
     */
    public void setOfflineBannerVisible(boolean visible){
        //Do nothing if the offline banner is null
        if (offlineBanner == null) return;
        offlineBanner.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    // Sets up the wallpaper pager with side padding so the neighbouring pages stay visible
    private void setupViewPager(final List<String> wallpapers, int currentItem) {

        int screenWidth = ScreenUtils.getScreenWidth();
        int screenHeight = ScreenUtils.getScreenHeight();
        float paddingRatio = 0.14999998F;
        // The padding is about 15% of the shorter screen side: on 1080x1920 it is (int)(1080 *
        // 0.14999998) = 161 px on each side.
        int defaultPadding = (int) ((screenWidth > screenHeight ? (float) screenHeight : screenWidth) * paddingRatio);

        //Introduce viewpager to the xml layout
        viewPager = findViewById(ResourceIds.viewPager);


        // Side padding narrows the content area so the neighbouring pages show at the left and
        // right edges.
        viewPager.setPadding(defaultPadding, 0, defaultPadding, 0);


        //Adapter for changing image in viewpager
        ImagePagerAdapter adapter = new ImagePagerAdapter(wallpapers, defaultPadding * 2);
        // Without this the neighbouring pages would be clipped at the padding and not show.
        viewPager.setClipToPadding(false);
        // The adapter receives both paddings together (322 px in the example) and sizes each page
        // image to the screen minus that.
        viewPager.setAdapter(adapter);
        // Keeps one page on each side of the current one attached, so the visible neighbours exist
        // for the transformer to scale.
        viewPager.setOffscreenPageLimit(1);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {


            }

            @Override
            public void onPageSelected(int position) {
                // Every settled page runs the full selection: new paths, a new AdLoader, refreshed
                // buttons and a tick of adCounter.
                selectWallpaper(wallpapers, position);
            }
        });


        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // position of the page relative to the padded content area
                float pagePosition = (float) (page.getLeft() - (viewPager.getScrollX() + viewPager.getPaddingLeft()))
                        / (viewPager.getMeasuredWidth() - viewPager.getPaddingLeft() - viewPager.getPaddingRight());
                // pagePosition is the page's offset from the content area in page widths: 0 for
                // the centred page, -1 and 1 for its immediate neighbours; at or beyond them the
                // page stays at 0.8 scale and full opacity.
                if (pagePosition <= -1) { // [-Infinity,-1]
                    page.setScaleY(0.8f);
                    page.setScaleX(0.8f);
                    page.setAlpha(1f);
                } else if (pagePosition == 0) { // the centered page is fully transparent
                    // An exact 0 makes the centred page invisible, so whatever lies behind the
                    // pager shows in its place.
                    page.setScaleY(1.0f);
                    page.setScaleX(1.0f);
                    page.setAlpha(0.0f);
                } else if (!(pagePosition >= 1)) { // (-1,1)
                    float scaleFactor = Math.min(Math.max(0.8f, (1 - Math.abs(pagePosition)) / 5 + 0.8f), 1.0f);
                    page.setScaleY(scaleFactor);
                    page.setScaleX(scaleFactor);
                    page.setAlpha(Math.min(Math.max(0.0f, 1 - (1 - Math.abs(pagePosition))), 1.0f));
                } else { // [1,+Infinity]
                    page.setScaleY(0.8f);
                    page.setScaleX(0.8f);
                    page.setAlpha(1f);
                }
            }
        });

        viewPager.setCurrentItem(currentItem);
        // Runs the selection for the starting page directly so buttons, background and
        // wallpaperType are set before the user swipes.
        selectWallpaper(wallpapers, currentItem);
    }

    /**
     * Load the interstitial ad shown while browsing wallpapers
     */
    private void loadInterstitialAd() {
        // Cleared first so showing code sees null until a new ad arrives; a failed load leaves it
        // null.
        interstitialAd = null;
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, getString(ResourceIds.interstitialAdUnitId), adRequest,
                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                });
    }

    /**
     * Load the rewarded ad watched before a download
     */
    private void loadRewardedAd() {
        // requestAd polls this field every 500 ms, so the callback that assigns it is what lets a
        // waiting loading dialog close and the ad show.
        rewardedAd = null;
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        com.google.android.gms.ads.rewarded.RewardedAd.load(this, getString(ResourceIds.rewardedAdUnitId), adRequest,
                new com.google.android.gms.ads.rewarded.RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd ad) {
                        rewardedAd = ad;
                    }
                });
    }

    //adLoader is assigned at selectWallpaper() and shows the rewarded ad before the selected wallpaper is downloaded
    private class AdLoader {
        private Handler timeoutHandler;
        /**
         * Set once the user earns the reward or the ad fails to show; a new loader is made on each
         * page selection and each removal, so this state never carries over to another wallpaper.
         */
        private boolean adReady = false;
        /**
         * Guards against overlapping requests. The loading dialog's dismiss listener and the
         * rewarded ad's dismissal reset it, so after the adReady branch this loader ignores
         * further requests.
         */
        private boolean requesting = false;
        /**
         * Set just before code dismisses the loading dialog, so the dismiss listener can tell that
         * apart from the user cancelling it.
         */
        boolean canceled;

        public AdLoader() {
        }

        /**
         * Asks the user to watch an ad; the retry text dismisses the dialog and starts requestAd,
         * the close button only dismisses.
         */
        private void showPromptDialog() {
            LinearLayout dialogLayout = (LinearLayout) View.inflate(ActivityLWPList.this, ResourceIds.layoutPromptDialog, null);
            final Dialog dialog = new Dialog(ActivityLWPList.this);
            dialog.setContentView(dialogLayout);

            ImageView closeButton = dialogLayout.findViewById(ResourceIds.promptCloseButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            TextView retryText = dialogLayout.findViewById(ResourceIds.promptRetryText);
            retryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    requestAd();
                }
            });

            dialog.show();
        }

        private void startDownload() {

            // Reads selectedFile when called, not when the loader was created.
            new DownloadTask(ActivityLWPList.this, selectedFile).show();
        }

        /**
         * Show the rewarded ad, the download starts when it is dismissed after the reward
         */
        private void showRewardedAd() {
            // The callback is set before show so dismissal is caught; the download runs only if
            // the reward was earned, and the used ad is dropped and a new one loaded.
            rewardedAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent()
                    {if (adReady) {
                        startDownload();
                        }
                    rewardedAd = null;
                    // Resetting requesting lets the Download button start another request after
                    // the ad closes.
                    requesting = false;
                    loadRewardedAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError ignored) {
                    // A failure to show still marks the ad as done, so the next request goes
                    // straight to the download.
                    adReady = true;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }
            });
            rewardedAd.show(ActivityLWPList.this,
                    new com.google.android.gms.ads.OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem ignored) {
                            adReady = true;
                            // Watching a rewarded ad moves the interstitial 8 steps further away;
                            // adCounter may go negative.
                            adCounter -= 8;
                        }
                    });
        }

        /**
         * Requst ad after user press download
         */
        private void requestAd() {
            // Ignores taps while a request is in progress.
            if (requesting) {
                return;
            }
            requesting = true;
            canceled = false;
            if (adReady) {
                startDownload();
            }
            else if (rewardedAd != null) {
                showRewardedAd();
            }
            else {
                // No ad yet: show a cancellable, indeterminate loading dialog and race two
                // callbacks on one handler, a 10 s timeout and a 500 ms poll; whichever acts first
                // clears the handler so the other never runs.
                final ProgressDialog loadingDialog =
                        ProgressDialog.show(ActivityLWPList.this, "", "Loading Ad. Please wait...", true, true);

                final Handler timeoutHandler = new Handler();
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timeoutHandler.removeCallbacksAndMessages(null);
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            // canceled is set before dismissing so the dismiss listener shows no
                            // cancel toast; the dismiss is skipped while finishing, and an
                            // IllegalArgumentException from a detached window is ignored.
                            canceled = true;
                            if (!isFinishing()) {
                                try {
                                    loadingDialog.dismiss();
                                } catch (IllegalArgumentException e) {
                                }
                            }
                        }
                        // An ad that arrived after the last poll is still shown; otherwise after
                        // 10 s the download proceeds without one and a fresh load starts for next
                        // time.
                        if (rewardedAd != null) {
                            showRewardedAd();
                        } else {
                            loadRewardedAd();
                            startDownload();
                        }
                    }
                }, 10000);

                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The poll reposts itself first; once an ad is found,
                        // removeCallbacksAndMessages drops that repost together with the pending
                        // timeout.
                        timeoutHandler.postDelayed(this, 500);
                        if (rewardedAd != null) {
                            timeoutHandler.removeCallbacksAndMessages(null);
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                canceled = true;
                                if (!isFinishing()) {
                                    try {
                                        loadingDialog.dismiss();
                                    } catch (IllegalArgumentException e) {
                                    }
                                }
                            }
                            showRewardedAd();
                        }
                    }
                }, 500);

                // Runs on every dismissal: a user cancel leaves canceled false, stops both
                // callbacks and shows the toast; in every case requesting is reset.
                loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        timeoutHandler.removeCallbacksAndMessages(null);
                        if (!canceled){Toast.makeText(ActivityLWPList.this, "Loading Ad - Canceled", Toast.LENGTH_SHORT).show();}
                        requesting = false;
                    }
                });
            }
        }

        /**
         * Start downloading if the ad was already watched, otherwise ask the user to watch one
         */
        public void continueAfterAd() {
            // Entry point from the Download button: adReady means this selection's ad was already
            // watched.
            if (adReady) {
                startDownload();
            } else {
                showPromptDialog();
            }
        }

        /**
         * Remove pending callbacks of this loader
         */
        public void cancelTimers() {
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
                timeoutHandler = null;
            }
        }
    }

    /**
     * Button handler for downloading a wallpaper that is not stored yet
     */
    private void startAdLoader() {
        if (adLoader == null) {
            adLoader.cancelTimers();
            adLoader = new AdLoader();
        }
        // The loader for the current selection chooses between downloading and prompting for an
        // ad.
        adLoader.continueAfterAd();
    }

    /**
     * Button handler for removing downloaded wallpaper
     */
    private void removeDownloadedWallpaper() {
        // Deletes the stored video and replaces the loader, so downloading it again needs a new
        // ad, then rebuilds the buttons, which now show Download.
        StorageUtils.deleteFile(this, selectedFile);
        if (adLoader != null) {
            adLoader.cancelTimers();
        }
        adLoader = new AdLoader();
        setupDownloadedButtons();
    }

    /**
     * Apply current selected wallpaper to live wallpaper
     */
    private void applyWallpaper() {
        // Flags the interstitial for onResume, which runs when the user returns to this activity.
        pendingAd = true;
        // Downloaded videos are saved under their file name only, the part after the last '/':
        // dir/clip.mp4 becomes clip.mp4; the basic wallpaper value is saved as-is.
        if (wallpaperType == WallpaperType.DOWNLOADED) {
            WallpaperPreference preference = new WallpaperPreference(getApplicationContext());
            preference.setLiveWallpaper(selectedFile.substring(selectedFile.lastIndexOf('/') + 1));
        } else {
            new WallpaperPreference(getApplicationContext()).setLiveWallpaper(selectedFile);
        }
        AdWallpaperLauncher.launchLiveWallpaper(this);
    }

    /**
     * Share the store link of the app
     */
    private void shareApp() {
        try {
            androidx.core.app.ShareCompat.IntentBuilder shareBuilder = androidx.core.app.ShareCompat.IntentBuilder.from(this);
            shareBuilder.setType("text/plain");
            shareBuilder.setChooserTitle("Check this");
            // Shares a Play Store link built from this app's package name.
            shareBuilder.setText("http://play.google.com/store/apps/details?id=" + this.getPackageName());
            Intent shareIntent = shareBuilder.createChooserIntent();
            // The chooser is started only if some activity resolves it.
            if (shareIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(shareIntent, 3);
            }

        } catch(android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "Share Error", Toast.LENGTH_LONG).show();
        }
    }

    private void updateActionButtons() {
        // BASIC always gets Set and Share; DOWNLOADED further splits on whether the video is
        // stored.
        if (wallpaperType == WallpaperType.BASIC) {
            setupBasicButtons();
        } else if (wallpaperType == WallpaperType.DOWNLOADED) {
            setupDownloadedButtons();
        }
    }
/*
This shows the interstitial ad
 */
    private void showInterstitial() {
        // The callback loads a new interstitial only after this one is dismissed, and clears the
        // field as soon as it shows so it cannot be shown twice.
        interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                loadInterstitialAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError ignored) {
            }

            @Override
            public void onAdShowedFullScreenContent() {
                interstitialAd = null;
            }
        });
        // Callers check interstitialAd for null before calling this.
        interstitialAd.show(this);
    }/*
*
This selects the wallpaper of the given page
*
*/

    private void selectWallpaper(List<String> wallpaperUrls, int position) {
        // Every page selection counts one step toward the interstitial.
        adCounter++;
        // The old loader's timers are cancelled and a fresh loader replaces it, so an earned
        // reward does not carry over to another wallpaper.
        if (adLoader != null) {
            adLoader.cancelTimers();
        }
        adLoader = new AdLoader();

        // Get Thumbnail Url or DownloadUrl depends on situation
        String thumbnailUrl = wallpaperUrls.get(position);

        //This is the file of the video preview
        selectedFile = wallpaperUrls.get(position);
        // Entries other than the basic wallpaper are base paths; the thumbnail and video add .jpg
        // and .mp4, so a/clip gives a/clip.jpg and a/clip.mp4.
        if (!thumbnailUrl.equals(ResourceIds.basicWallpaper)) {
            thumbnailUrl = wallpaperUrls.get(position) + ".jpg";
            selectedFile = wallpaperUrls.get(position) + ".mp4";
        }

        // Assign current Video Type

        if (ResourceIds.basicWallpaper.equals(selectedFile)) {
            wallpaperType = WallpaperType.BASIC;
        } else {
            wallpaperType = WallpaperType.DOWNLOADED;
        }

        // Clearing cancels any thumbnail request still running for the previous page before the
        // new one crossfades in over 1 s.
        glide.clear(backgroundImage);
        if (thumbnailUrl != null){
            glide.load(thumbnailUrl)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(1000))
                    .into(backgroundImage);
        }


        // preview is null until the first surface exists; showLoadingState hides the surface,
        // which destroys it and releases the player, then reshows it a second later so
        // surfaceCreated starts a player for the new selectedFile.
        if (preview != null) {
            preview.showLoadingState();
        }
        // The thumbnail covers the view until SurfacePreview.onReady hides it.
        backgroundImage.setVisibility(View.VISIBLE);
        // update the buttons for the selected wallpaper
        updateActionButtons();
        // Manage Ad
        if (adCounter >= 16 && interstitialAd != null) {
            adCounter = adCounter - 16;
            showInterstitial();
        }
    }

    /*
    This is to init the button blocks in wallpaper detail page
     */
    private void init() {
        // Must run before the first selectWallpaper, which uses these views.
        setButton = findViewById(ResourceIds.setButton);
        removeButton = findViewById(ResourceIds.removeButton);
        shareButton = findViewById(ResourceIds.shareButton);
        backgroundImage = findViewById(ResourceIds.backgroundImage);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        progressBar = findViewById(ResourceIds.progressBar);
        offlineBanner = findViewById(ResourceIds.offlineBanner);

    }

    /**
     * Basic wallpaper shows set and share buttons
     * This will apply picture to buttons
     */
    private void setupBasicButtons() {
        // The basic wallpaper needs no download, so Set applies it directly and there is nothing
        // to remove.
        removeButton.setVisibility(View.GONE);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyWallpaper();
            }
        });
        glide.load(ResourceIds.iconSet).into(setButton);

        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });
        glide.load(ResourceIds.iconShare).into(shareButton);

    }

    /**
     * Downloaded files show Set, Share and Remove buttons
     * without files show Download and Share buttons
     */
    private void setupDownloadedButtons() {
        // Whether the .mp4 for the selection is stored decides between Set, Share and Remove, or
        // Download and Share.
        if (StorageUtils.hasVideo(this, selectedFile)) {
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDownloadedWallpaper();
                }
            });
            glide.load(ResourceIds.iconRemove).into(removeButton);

            setButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyWallpaper();
                }
            });
            glide.load(ResourceIds.iconSet).into(setButton);

            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareApp();
                }
            });
        } else {
            removeButton.setVisibility(View.GONE);
            setButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Download goes through the ad flow, which starts DownloadTask once an ad is
                    // watched or the wait times out.
                    startAdLoader();
                }
            });
            glide.load(ResourceIds.iconDownload).into(setButton);
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareApp();
                }
            });
        }
        // Loaded after both branches, so the share icon is set in either case.
        glide.load(ResourceIds.iconShare).into(shareButton);
    }

    /**
     * Downloads the selected wallpaper and refreshes the buttons when it succeeds
     */
    private class DownloadTask extends DownloadDialog {
        public DownloadTask(Context context, String url) {
            super(context, url, backgroundImage);
        }

        @Override
        public void onDownloadSuccess() {
            super.onDownloadSuccess();
            // Rebuilding the buttons turns Download into Set, Share and Remove now that the file
            // is stored.
            setupDownloadedButtons();
        }
    }

    private void loadAds() {
        // Both ads start loading after the first selection has already run, so that selection
        // cannot show an interstitial.
        loadInterstitialAd();
        loadRewardedAd();
    }

    /**
     * Video preview on the surface view, released when the surface is destroyed
     */
    private class SurfacePreview extends ExoPlayerController {

        public SurfacePreview(Context context, SurfaceHolder holder) {
            super(context, holder);
        }

        @Override
        public void onReady() {

            super.onReady();
            // Once the player is ready the thumbnail and spinner are hidden so the video shows.
            backgroundImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onBuffering() {
            super.onBuffering();
            // Rebuffering brings the spinner back; onReady hides it again.
            progressBar.setVisibility(View.VISIBLE);
        }

        public void showLoadingState() {

            progressBar.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.GONE);

            // Only one pending reshow is kept: a quick run of swipes cancels earlier runnables, so
            // the surface reappears a second after the last selection.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }

            // show the surface again after a second unless the activity is paused
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skipped while paused; onResume makes the surface visible itself.
                    if (!surfaceHidden) {
                        surfaceView.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layoutLwpList);

        // Draw the layout behind a transparent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag is cleared so the status bar colour set next takes effect.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        Intent intent = getIntent();
        //Selected page and list of wallpapers to show
        int index = intent.getIntExtra(ExtraKeys.EXTRA_INDEX, 0);
        List<String> wallpapers = intent.getStringArrayListExtra(ExtraKeys.EXTRA_WALLPAPERS);

        showInternal = intent.getBooleanExtra(ExtraKeys.EXTRA_SHOW_INTERNAL, false);

        //Introduce screen glide resources and init buttons
        glide = GlideRequests.withActivity(this);
        // glide and the views must exist before setupViewPager, since it runs the first selection
        // at once.
        init();

        setupViewPager(wallpapers, index);
        loadAds();

        // Assigned after the first selection; preview is still null then, so showLoadingState, the
        // one place in that selection that touches surfaceView, is not called.
        surfaceView = findViewById(ResourceIds.surfaceView);
        surfaceView.getHolder().addCallback(this);

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is logged and ignored.
            unregisterReceiver(connectivityReceiver);
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Replaced on every selection and removal; the current one holds the ad state for
     * selectedFile.
     */
    private AdLoader adLoader;

    @Override
    protected void onPause() {
        super.onPause();
        surfaceHidden = true;       //set the flag as surface view hidden
        // The thumbnail stands in for the video while paused; hiding the SurfaceView destroys its
        // surface and so releases the player.
        backgroundImage.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Passes the connection state on: true hides the banner, false shows it.
        if (AppUtils.isNetworkConnected(this)) {
            setOfflineBannerVisible(true);
        } else {
            setOfflineBannerVisible(false);
        }

        // With a selection present the spinner shows until the recreated preview reports ready.
        if (selectedFile != null) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        surfaceHidden = false;
        backgroundImage.setVisibility(View.VISIBLE);
        // Making the surface visible again creates a new surface, and surfaceCreated starts a
        // fresh preview.
        surfaceView.setVisibility(View.VISIBLE);

        // Shows the interstitial owed from applyWallpaper; if none is loaded the flag stays set
        // for a later resume.
        if (pendingAd && interstitialAd != null) {
            showInterstitial();
            pendingAd = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new player for each surface plays whatever is selected at that moment, and each
        // creation adds 2 to adCounter.
        preview = new SurfacePreview(this, holder);
        preview.setSource(selectedFile);
        adCounter += 2;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the player whenever the surface goes away, which includes each page change and
        // each pause.
        preview.release();
    }


    private class ImagePagerAdapter extends PagerAdapter {
        private int itemWidth;
        private int itemHeight;
        private final List<String> wallpapers;
        private RequestOptions requestOptions;

        public ImagePagerAdapter(List<String> wallpapers, int padding) {

            this.wallpapers = wallpapers;

            float screenWidth = ScreenUtils.getScreenWidth();
            float screenHeight = ScreenUtils.getScreenHeight();
            int intrinsicSize = 0;
            // Page images keep the screen's aspect ratio: in portrait 1080x1920 with 322 px
            // padding the width is 758 and the height (int)(758 * 1920 / 1080) = 1347; in
            // landscape the height is reduced instead.
            if (screenWidth > screenHeight ){
                // Corner radius is 1/50 of the shorter side, for example 21 px on a 1080 px wide
                // screen.
                intrinsicSize = (int) (screenHeight / 50);

                this.itemHeight = (int) (screenHeight - padding );
                this.itemWidth = (int)(itemHeight * (screenWidth / screenHeight));
            }else{
                intrinsicSize = (int) (screenWidth / 50);

                this.itemWidth = (int)(screenWidth - padding);
                this.itemHeight= (int)(itemWidth * (screenHeight / screenWidth));
            }

            //Glide options for the page thumbnails
            requestOptions = new RequestOptions()
                    .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                    .transform(new CenterCrop(), new RoundedCorners(intrinsicSize));
        }

        @Override
        public int getCount() {
            // A null list shows no pages.
            return wallpapers != null ? wallpapers.size() : 0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The thumbnail request is cleared before the view is removed, so Glide does not keep
            // loading into a detached view.
            if (object instanceof View) {
                View view = (View) object;
                ImageView imageView = view.findViewById(ResourceIds.pagerItemImage);

                if (imageView != null) {
                    glide.clear(imageView);
                }
            }
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent; the view is added to the container below.
            View itemView = LayoutInflater.from(ActivityLWPList.this).inflate(ResourceIds.layoutPagerItem, null);
            final ImageView imageView = itemView.findViewById(ResourceIds.pagerItemImage);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String thumbnailUrl = wallpapers.get(position);
            // Same rule as selectWallpaper: the basic entry is loaded as-is, other entries get
            // .jpg.
            if (!thumbnailUrl.equals(ResourceIds.basicWallpaper)) {
                thumbnailUrl = wallpapers.get(position) + ".jpg";
            }

            glide.load(Uri.parse(thumbnailUrl))
                    .apply(requestOptions)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(500))
                    .into(imageView);
            container.addView(itemView);
            // The view itself is the page key, which isViewFromObject compares by identity.
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }
    }

}
