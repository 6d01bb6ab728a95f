/*
 * Checks AdWallpaperLauncher on the main activity. With no ad loaded, showAdOrLaunch() shows a
 * progress dialog, waits, then closes it and opens the live-wallpaper preview. After reloadAd(),
 * the loaded ad is shown and then the preview opens without a progress dialog. The ad is then used
 * up, so the following call waits again. The clock only moves through the main looper, so the
 * waits are measured with idleFor().
 */
package com.talvilin.videowallpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.talvilin.videowallpaper.ActivityMain;
import com.talvilin.videowallpaper.engine.LWPService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdWallpaperLauncherTest {

    @Test
    public void waitsTwoAndAHalfSecondsForAnAdOrShowsTheLoadedOneThenOpensThePreview() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Nothing is loaded until the main looper runs the stand-in's load.
        AdWallpaperLauncher launcher = new AdWallpaperLauncher(activity);
        launcher.showAdOrLaunch();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is the only Dialog that ShadowDialog records in this test.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // After 2400 ms nothing has started, and 100 ms later, 2500 ms in all, the dialog has
        // closed and the preview opens. So the wait ends between 2.4 s and 2.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(progress.isShowing());
        assertOpensThePreview(shadowOf(activity).getNextStartedActivity());

        launcher.reloadAd();
        shadowOf(Looper.getMainLooper()).idle();
        // The loaded ad shows (the stand-in closes it at once), then the preview opens.
        launcher.showAdOrLaunch();
        assertOpensThePreview(shadowOf(activity).getNextStartedActivity());
        // Showing the loaded ad adds no Dialog, so the count still holds only the first progress
        // dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // That ad is used up: the next call waits again.
        launcher.showAdOrLaunch();
        // A second progress dialog shows that the call is waiting again rather than showing the
        // ad.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    private static void assertOpensThePreview(Intent intent) {
        // Expects the system live-wallpaper change action with LWPService as the named component.
        // A missing intent fails here with a NullPointerException.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        ComponentName component = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(LWPService.class.getName(), component.getClassName());
    }
}
