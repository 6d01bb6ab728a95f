package com.talvilin.videowallpaper.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvilin.videowallpaper.ActivityMain;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class ButtonAnimatorTest {

    @Test
    public void loopsItsThreeAnimationsAndATapOpensThePublisherSearch() {
        // Frames come at the clock's pace, as on a device (else the endless loops never let it idle).
        ShadowChoreographer.setPaused(true);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain activity = controller.get();
        ImageView view = new ImageView(activity);
        // A 100×100 px view is added to the activity's content, so it lives in the activity's
        // window.
        activity.addContentView(view, new ViewGroup.LayoutParams(100, 100));
        ButtonAnimator.startAnimations(activity, view);
        // Long after every first half ended, bob, rock and pulse still move over two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The minimums start above and the maximums below any sampled value, so the first sample
        // sets both.
        float[] min = {99, 99, 99}, max = {-99, -99, -99};
        // Twenty samples 100 ms apart cover two seconds.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            float[] values = {view.getTranslationY(), view.getRotation(), view.getScaleX()};
            for (int k = 0; k < 3; k++) {
                min[k] = Math.min(min[k], values[k]);
                max[k] = Math.max(max[k], values[k]);
            }
        }
        // Requires the vertical translation to span more than 10, the rotation more than 10
        // degrees, and the scale more than 0.1.
        assertTrue(max[0] - min[0] > 10 && max[1] - min[1] > 10 && max[2] - min[2] > 0.1);

        view.performClick();
        assertEquals("market://search?q=pub:Sample+Studio",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // No store app: only a browser answers.
        shadowOf(activity.getApplication()).checkActivities(true);
        String web = "http://play.google.com/store/search?q=pub:Sample+Studio";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        view.performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

        // Once its screen is gone, the loops end with their current halves.
        controller.pause().stop().destroy();
        float[] still = new float[3];
        // Fifty steps of 100 ms cover five seconds. The values are captured after three seconds,
        // giving the current halves time to end, and must match the values at five seconds exactly
        // (tolerance 0).
        for (int i = 0; i < 50; i++) {
            if (i == 30) still = new float[] {view.getTranslationY(), view.getRotation(), view.getScaleX()};
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertArrayEquals(still, new float[] {view.getTranslationY(), view.getRotation(), view.getScaleX()}, 0);
    }
}
