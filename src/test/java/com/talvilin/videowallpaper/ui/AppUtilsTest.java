package com.talvilin.videowallpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.talvilin.videowallpaper.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    /**
     * The web addresses expected when the methods fall back to, or start with, a browser.
     */
    private static final String FACEBOOK = "https://www.facebook.com/SampleStudio";
    private static final String YOUTUBE = "https://www.youtube.com/channel/UCexampleChannel000000000";
    private static final String PLAY = "http://play.google.com/store/apps/details?id=com.example.app";

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh activity.
     */
    private final ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

    @Test
    public void opensTheAppsAsTheyAnswer() {
        // Unless told to check, Robolectric answers every intent.
        AppUtils.openFacebookPage(activity);
        // No Facebook app is installed, so the web page itself is opened.
        assertEquals(FACEBOOK, opened().getDataString());
        installFacebook(3002850);
        // Version 3002850 gets the facewebmodal address that wraps the page URL.
        AppUtils.openFacebookPage(activity);
        assertEquals("fb://facewebmodal/f?href=" + FACEBOOK, opened().getDataString());
        installFacebook(3002849);
        AppUtils.openFacebookPage(activity);
        assertEquals("fb://page/SampleStudio", opened().getDataString());
        AppUtils.openYoutubeChannel(activity);
        Intent youtube = opened();
        assertEquals(YOUTUBE, youtube.getDataString());
        // The first YouTube intent is limited to the YouTube app's package.
        assertEquals("com.google.android.youtube", youtube.getPackage());
        AppUtils.openPlayStorePage(activity, "com.example.app");
        assertEquals("market://details?id=com.example.app", opened().getDataString());
    }

    @Test
    public void fallsBackToABrowserElseToasts() {
        // With checking on, an intent that resolves to nothing is not taken as started, so each
        // method falls to its error toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        AppUtils.openFacebookPage(activity);
        assertEquals("Facebook Error", ShadowToast.getTextOfLatestToast());
        AppUtils.openYoutubeChannel(activity);
        assertEquals("YouTube Error", ShadowToast.getTextOfLatestToast());
        AppUtils.openPlayStorePage(activity, "com.example.app");
        assertEquals("Google Play Error", ShadowToast.getTextOfLatestToast());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        for (String web : new String[] {FACEBOOK, YOUTUBE, PLAY}) {
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        }
        AppUtils.openYoutubeChannel(activity);
        Intent youtube = opened();
        assertEquals(YOUTUBE, youtube.getDataString());
        // The browser fallback names no package, so any app that resolves the URL may take it.
        assertNull(youtube.getPackage());
        AppUtils.openPlayStorePage(activity, "com.example.app");
        assertEquals(PLAY, opened().getDataString());
        // The Facebook app that does not answer gets no web fallback.
        installFacebook(3002850);
        AppUtils.openFacebookPage(activity);
        assertNull(opened());
        // Three toasts come from the first round and one from the last Facebook call, which makes
        // four.
        assertEquals(4, ShadowToast.shownToastCount());
    }

    private Intent opened() {
        // Pops the next started intent, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void installFacebook(int versionCode) {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
    }
}
