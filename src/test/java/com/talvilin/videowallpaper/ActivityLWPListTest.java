/*
 * Robolectric tests of the wallpaper browser, ActivityLWPList. Each test starts a local TestServer
 * serving one wallpaper's video and thumbnail plus the list and house-ads JSON, then launches the
 * activity with a list of addresses and a start index. The tests drive buttons, dialogs, the pager
 * and the surface callback, and check views, saved files, preferences, started intents and toasts.
 * The helpers launch, play and until supply the shared setup, a fake video decoder and a polling
 * wait. release tears down the player, the static video cache and the server so each test starts
 * clean.
 */
package com.talvilin.videowallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;

import com.talvilin.videowallpaper.download.CacheManager;
import com.talvilin.videowallpaper.download.DownloadDialog;
import com.talvilin.videowallpaper.download.DownloadTask;
import com.talvilin.videowallpaper.engine.LWPService;
import com.talvilin.videowallpaper.preference.WallpaperPreference;
import com.talvilin.videowallpaper.storage.StorageUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityLWPListTest {
    /**
     * An address without an extension. The server maps /w/one.mp4 and /w/one.jpg, and the saved
     * file is expected as one.mp4.
     */
    private static final String ONE = "https://cdn.example/w/one";
    /**
     * The bundled video's bytes. They are served as the wallpaper and compared with the saved
     * copy; the path is relative, so it resolves against the working directory.
     */
    private final byte[] video = read("src/main/res/raw/default_video.mp4");
    private TestServer server;
    private ActivityController<ActivityLWPList> controller;
    private ActivityLWPList activity;
    /**
     * Set once play has called surfaceCreated, so release only ends a surface that was actually
     * started.
     */
    private boolean playing;

    @Before
    public void serve() throws Exception {
        // the list and house ads are served too, so App's loaders finish before the tests' own tasks
        server = TestServer.start().serve("/w/one.mp4", video)
                .serveFile("/w/one.jpg", "stubs/server/data/cdn.example/wallpapers/w01.jpg")
                .serve("/wallpaper-list.json", "[1,2,3,4,5,6,7,8,9,10]").serve("/jsonAD.json", "{\"ads\":[1]}");
    }

    @After
    public void release() throws Exception {
        if (playing) activity.surfaceDestroyed(null);
        // CacheManager keeps its cache and database provider in static fields, which would
        // otherwise outlive the test and carry one test's cached video into the next. Reflection
        // releases them and resets both to null.
        Field cache = CacheManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        // The null check keeps getCache from being called when no test opened a cache.
        if (cache.get(null) != null) CacheManager.getCache(RuntimeEnvironment.getApplication()).release();
        cache.set(null, null);
        Field database = CacheManager.class.getDeclaredField("databaseProvider");
        database.setAccessible(true);
        database.set(null, null);
        server.close();
    }

    @Test
    public void startsAndOpensTheBrowserOnTheBundledWallpaper() throws Exception {
        // Confirms Robolectric used the manifest's App class, whose loaders the served list and
        // house-ads JSON feed.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLWPList.class)
                .putExtra(ExtraKeys.EXTRA_INDEX, 0)
                .putStringArrayListExtra(ExtraKeys.EXTRA_WALLPAPERS,
                        new ArrayList<>(Arrays.asList(ResourceIds.DEFAULT_WALLPAPER, "https://cdn.example/w/one")));
        // setup runs create, start, resume and the rest of the launch, so the views are laid out
        // before the checks.
        controller = Robolectric.buildActivity(ActivityLWPList.class, intent).setup();
        activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(ResourceIds.removeButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(ResourceIds.shareButton).getVisibility());
        // The bundled video in res/raw previews too.
        play();
    }

    @Test
    public void previewPlaysThroughTheCacheAndThenHidesThumbnailAndSpinner() throws Exception {
        launch(1);
        play();
        assertEquals(View.GONE, activity.findViewById(ResourceIds.backgroundImage).getVisibility());
        // Playback goes through the cache: once the player is ready, the whole served video is
        // cached under its .mp4 address.
        assertTrue(CacheManager.isFullyCached(activity, ONE + ".mp4"));
    }

    @Test
    public void downloadShowsTheRewardedAdThenCopiesTheCachedVideoAndOffersSetAndRemove() throws Exception {
        launch(1);
        play();
        assertEquals(View.GONE, view(ResourceIds.removeButton).getVisibility());
        // The user closes the first ad before its reward: nothing is saved, and Retry shows the next.
        Field ad = ActivityLWPList.class.getDeclaredField("rewardedAd");
        ad.setAccessible(true);
        ad.set(activity, new RewardedAd() {
            private FullScreenContentCallback callback;
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                this.callback = callback;
            }
            @Override
            public void show(Activity shownOn, OnUserEarnedRewardListener listener) {
                callback.onAdDismissedFullScreenContent();
            }
        });
        // Set on a wallpaper that is not yet saved brings up the prompt dialog instead of setting
        // anything.
        view(ResourceIds.setButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.promptRetryText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No download popup appeared, so the dismissed ad started no copy.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // The copy ends seconds later (it waits behind another task); its result decides.
        AsyncTask.execute(() -> {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        view(ResourceIds.setButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(ResourceIds.promptRetryText).performClick();
        // Remove becomes visible only once the saved file exists; the wait covers the four-second
        // delay.
        until(() -> view(ResourceIds.removeButton).getVisibility() == View.VISIBLE);
        // The saved file must match the served bytes exactly, which shows the copy came from the
        // fully cached video.
        assertArrayEquals(video, read(videoFile().getPath()));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertFalse(popup.isShowing());
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(ResourceIds.SECOND_IMAGE).getVisibility());
        // With the file saved, set now stores the choice directly.
        view(ResourceIds.setButton).performClick();
        assertEquals("one.mp4", new WallpaperPreference(activity).getLiveWallpaper());
    }

    @Test
    public void downloadOfAVideoNotFullyCachedSavesNothingAndToasts() throws Exception {
        launch(1);
        // Runs the download task without ever playing, so nothing of ONE is cached. The copy is
        // expected to fail with a toast rather than fetch the video.
        new DownloadTask(activity, new DownloadDialog(activity, ONE + ".mp4", null), ONE + ".mp4").execute();
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Save Error:\nUnknown Error", ShadowToast.getTextOfLatestToast());
        assertFalse(videoFile().exists());
    }

    @Test
    public void setStoresTheChoiceAndOpensTheLiveWallpaperPreviewOrTheChooser() throws Exception {
        // Writing the file beforehand makes ONE count as downloaded, so set needs no ad or dialog.
        Files.write(videoFile().toPath(), video);
        launch(1);
        view(ResourceIds.setButton).performClick();
        assertEquals("one.mp4", new WallpaperPreference(activity).getLiveWallpaper());
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
        // The preview intent names LWPService as the component, so the system previews this app's
        // engine directly.
        assertEquals(new ComponentName(activity, LWPService.class),
                preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        ((ViewPager) view(ResourceIds.viewPager)).setCurrentItem(0, false);
        // checkActivities makes startActivity throw when nothing resolves the intent, so the
        // chooser handler registered next is what lets the launch succeed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), handler());
        view(ResourceIds.setButton).performClick();
        // The bundled wallpaper is stored as its full address, not a file name, and opens the
        // general chooser with a toast.
        assertEquals(ResourceIds.DEFAULT_WALLPAPER, new WallpaperPreference(activity).getLiveWallpaper());
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Choose " + activity.getString(ResourceIds.APP_NAME), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeDeletesTheFileAndOffersDownloadAgain() throws Exception {
        Files.write(videoFile().toPath(), video);
        launch(1);
        view(ResourceIds.removeButton).performClick();
        assertFalse(videoFile().exists());
        assertEquals(View.GONE, view(ResourceIds.removeButton).getVisibility());
        // With the file gone, set goes back to the prompt dialog used for downloads.
        view(ResourceIds.setButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareOpensAChooserWithTheStoreLinkOnlyWhenOneCanHandleIt() {
        launch(0);
        view(ResourceIds.shareButton).performClick();
        // No chooser is started while nothing resolves ACTION_CHOOSER.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), handler());
        view(ResourceIds.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the Play Store details address for the app's package.
        assertEquals("http://play.google.com/store/apps/details?id=com.talvilin.videowallpaper",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offlineBannerFollowsTheNetworkOnResumeAndOnBroadcast() {
        launch(0);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Kept so the online state can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        View banner = view(ResourceIds.offlineBanner);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // pause then resume re-checks the network, so a null active network shows the banner.
        controller.pause().resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The connectivity broadcast updates the banner too, once the main looper runs the
        // receiver.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        controller.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void browsingShowsAnInterstitialEverySixteenCountsAndOneOnResumeAfterSet() throws Exception {
        launch(0); // the first page counts 1
        ViewPager pager = (ViewPager) view(ResourceIds.viewPager);
        // The ad object before browsing; the loop compares identities to spot when one was shown.
        Object ad = interstitial();
        List<Integer> shownAt = new ArrayList<>();
        for (int flip = 1; flip <= 32; flip++) {
            // Alternating between pages 0 and 1 makes every flip a page change. Flip n brings the
            // count to n + 1, so ads at flips 15 and 31 mean counts 16 and 32.
            pager.setCurrentItem(flip % 2, false);
            shadowOf(Looper.getMainLooper()).idle();
            // a shown ad is dropped and a new one loaded
            if (interstitial() != ad) shownAt.add(flip);
            ad = interstitial();
        }
        assertEquals(Arrays.asList(15, 31), shownAt);
        // Setting the wallpaper makes the next resume show one interstitial, and only one: the
        // second resume keeps the same ad.
        view(ResourceIds.setButton).performClick();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(interstitial() != ad);
        ad = interstitial();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(interstitial() == ad);
    }

    /**
     * Opens the browser on a three-item list (the bundled video, ONE and a second address),
     * starting at index.
     */
    private void launch(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLWPList.class)
                .putExtra(ExtraKeys.EXTRA_INDEX, index)
                .putStringArrayListExtra(ExtraKeys.EXTRA_WALLPAPERS, new ArrayList<>(Arrays.asList(
                        ResourceIds.DEFAULT_WALLPAPER, ONE, "https://cdn.example/w/two")));
        controller = Robolectric.buildActivity(ActivityLWPList.class, intent).setup();
        activity = controller.get();
    }

    // The device's part: a video decoder, then the surface callback; waits until the player is ready.
    private void play() throws Exception {
        // Registers a fake AVC decoder so video/avc tracks have a codec in the Robolectric
        // environment.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240))
                        .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {0x7F420888}).build()).build());
        // Input and output buffers of 2,000,000 and 200,000 bytes. Each output is filled with at
        // most 16 zero bytes, so frames flow without real decoding.
        ShadowMediaCodec.addDecoder("fake.avc", new ShadowMediaCodec.CodecConfig(2_000_000, 200_000,
                (in, out) -> out.put(new byte[Math.min(16, out.remaining())])));
        // Calls the activity's surface callback directly, in place of the SurfaceView's own
        // surface creation.
        activity.surfaceCreated(((SurfaceView) view(ResourceIds.surfaceView)).getHolder());
        playing = true;
        // The spinner hides once the player is ready, which is the signal to stop waiting.
        until(() -> view(ResourceIds.progressBar).getVisibility() == View.GONE);
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 150 times. Each pass advances the main looper's clock 100 ms and sleeps 100
        // ms of real time for background threads, about 15 seconds at most. The final assert fails
        // the test if the condition never held.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private File videoFile() {
        // The saved-video location used by the code under test, named after the wallpaper's last
        // path segment.
        return new File(StorageUtils.getVideoDir(RuntimeEnvironment.getApplication()), "one.mp4");
    }

    /**
     * Reads the private interstitialAd field; a change of identity reveals that a shown ad was
     * replaced.
     */
    private Object interstitial() throws Exception {
        Field field = ActivityLWPList.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        return field.get(activity);
    }

    /**
     * A minimal resolver entry that lets the shadow package manager report an activity for an
     * intent.
     */
    private static ResolveInfo handler() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "android";
        info.activityInfo.name = "Handler";
        return info;
    }

    /**
     * Turns IOException into AssertionError so field initializers can call it.
     */
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
