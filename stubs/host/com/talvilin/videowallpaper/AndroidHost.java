package com.talvilin.videowallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the Android host that starts the app (run by stubs/start.sh against the stand-in
 * server of stubs/server). Robolectric creates the Application (App.onCreate starts its loaders),
 * then the launcher activity is created, started and resumed as Android would; the host waits
 * until the gallery shows the list and its thumbnails, prints the entries shown and saves the
 * screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class AndroidHost {

    @Test
    public void start() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        RecyclerView list = activity.findViewById(ResourceIds.wallpaperList);
        for (int i = 0; i < 600 && !shown(list); i++) {
            frame(decor);
        }
        // let the cross-fade of the thumbnails finish
        for (int i = 0; i < 12; i++) {
            frame(decor);
        }
        if (list.getChildCount() == 0) {
            throw new AssertionError("the gallery shows no list");
        }
        // the list the gallery shows is the one a tap hands to the wallpaper browser
        list.getChildAt(0).performClick();
        // Robolectric records the intent passed to startActivity and does not launch the wallpaper
        // browser, so its extras are read back here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("Gallery entries shown:");
        for (String entry : intent.getStringArrayListExtra(ExtraKeys.EXTRA_WALLPAPERS)) {
            System.out.println("  " + entry);
        }
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/screen.png");
    }

    /** One frame: time passes, the main looper runs, the window is laid out and drawn. */
    private static void frame(View decor) throws InterruptedException {
        // Frames do not come from the display, as on a device; each call lets 50 ms of real time
        // pass for worker threads, then runs the main looper's tasks due within 50 ms.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        int width = decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        decor.getViewTreeObserver().dispatchOnPreDraw();
        decor.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
    }

    /** The list is shown and each visible cell has its thumbnail. */
    private static boolean shown(RecyclerView list) {
        if (list.getChildCount() == 0) {
            return false;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View image = list.getChildAt(i).findViewById(ResourceIds.WALLPAPER_IMAGE);
            Request request = (Request) image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
            if (request == null || !request.isComplete()) {
                return false;
            }
        }
        return true;
    }
}
