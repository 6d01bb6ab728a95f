/*
 * Checks the house ad dialog against an ads JSON served by TestServer. Of four ads, the first two
 * name an installed package and the third points at images that are never served, so only the last
 * one can show. The test polls tryShowAd() while running the main looper until a dialog appears.
 * It then checks that the dialog is not shown twice, that all five images load, that the close
 * button hides it, and that the icon opens the store page. Finally it waits on the serial executor
 * so that nothing is still fetching after the server closes.
 */
package com.talvilin.videowallpaper.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.talvilin.videowallpaper.ActivityMain;
import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.TestServer;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HouseAdDialogTest {
    /**
     * These are the image keys each ad carries; the test serves all five only for ads under /ads/.
     */
    private static final String[] IMAGES = {"ic", "big", "iv1", "iv2", "iv3"};

    @Test
    public void showsTheNotInstalledAdOnceClosesAndOpensItsStorePage() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        // Ads whose apk is com.example.installed are to be passed over because this package is now
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // Three ads that are never picked (installed twice, images not served), then the promoted one.
        String json = "";
        for (String ad : new String[] {"installed/ads", "installed/ads", "unserved/none", "promoted/ads"}) {
            json += ",{\"apk\":\"com.example." + ad.split("/")[0] + "\"";
            for (String key : IMAGES) {
                json += ",\"" + key + "\":\"https://cdn.example/" + ad.split("/")[1] + "/" + key + ".png\"";
            }
            json += "}";
        }
        // Both lists served: the loaders queued on AsyncTask's one thread ahead of the ad's task
        // (the app's, and earlier tests') end at their next try.
        try (TestServer server = TestServer.start()
                .serve("/jsonAD.json", "{\"ads\":[" + json.substring(1) + "]}")
                .serve("/wallpaper-list.json", "[\"w\"" + ",\"w\"".repeat(9) + "]")) {
            for (String key : IMAGES) {
                // The same PNG answers every image key under /ads/.
                server.serveFile("/ads/" + key + ".png", "src/main/res/drawable/install_button.png");
            }
            // A Glide made by an earlier test would keep a client that does not trust the server.
            Glide.tearDown();
            ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
            HouseAdDialog houseAd = new HouseAdDialog(activity, false);
            // tryShowAd() shows nothing until the ad's task has downloaded its images.
            for (int i = 0; i < 600 && houseAd.tryShowAd(); i++) {
                Thread.sleep(50);
                // Running the main looper lets posted main-thread work, such as a finished task's
                // callback, take effect between polls.
                shadowOf(Looper.getMainLooper()).idle();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // A further call returns true and opens no second dialog, so exactly one dialog has
            // been shown.
            assertTrue(houseAd.tryShowAd());
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            int[] imageIds = {ResourceIds.HOUSE_AD_BIG_IMAGE, ResourceIds.HOUSE_AD_ICON,
                    ResourceIds.HOUSE_AD_PREVIEW_1, ResourceIds.HOUSE_AD_PREVIEW_2, ResourceIds.HOUSE_AD_PREVIEW_3};
            for (int id : imageIds) {
                ImageView image = dialog.findViewById(id);
                // Images load asynchronously, so each one gets up to 500 × 10 ms, which is 5 s.
                for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertNotNull(image.getDrawable());
            }

            dialog.findViewById(ResourceIds.HOUSE_AD_CLOSE).performClick();
            assertFalse(dialog.isShowing());
            // The dialog's views remain reachable after it closes, and a click on the icon still
            // starts the store intent for the promoted package.
            dialog.findViewById(ResourceIds.HOUSE_AD_ICON).performClick();
            assertEquals("market://details?id=com.example.promoted",
                    shadowOf(activity).getNextStartedActivity().getDataString());
            // The next ad's task, started by the show, ends while the server still answers.
            FutureTask<Void> queued = new FutureTask<>(() -> null);
            // An empty task on the serial executor finishes only after everything queued before
            // it. If that takes longer than 10 s, get() throws and the test fails.
            AsyncTask.SERIAL_EXECUTOR.execute(queued);
            queued.get(10, TimeUnit.SECONDS);
        }
    }
}
