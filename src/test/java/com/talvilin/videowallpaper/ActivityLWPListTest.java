package com.talvilin.videowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityLWPListTest {

    @Test
    public void startsAndOpensTheBrowserOnTheBundledWallpaper() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLWPList.class)
                .putExtra(ExtraKeys.EXTRA_INDEX, 0)
                .putStringArrayListExtra(ExtraKeys.EXTRA_WALLPAPERS,
                        new ArrayList<>(Arrays.asList(ResourceIds.DEFAULT_WALLPAPER, "https://cdn.example/w/one")));
        ActivityController<ActivityLWPList> controller = Robolectric.buildActivity(ActivityLWPList.class, intent).setup();
        ActivityLWPList activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(ResourceIds.removeButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(ResourceIds.shareButton).getVisibility());
    }
}
