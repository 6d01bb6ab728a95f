/*
 * Drives LWPService's wallpaper engine by playing the wallpaper host's part. The test first checks
 * the service's manifest entry. It then checks that the engine plays the bundled video muted and
 * looping, pauses when hidden and rewinds after a wait, and swaps to a newly chosen video when the
 * preference changes. It also checks that a missing file brings back the bundled video and that a
 * destroyed surface releases the player. Every MediaPlayer the app creates is collected through
 * ShadowMediaPlayer's create listener, newest last. attachEngine() and setVisible() are public
 * static so that other tests can reuse them.
 */
package com.talvilin.videowallpaper.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.WindowManager;

import com.talvilin.videowallpaper.R;
import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.preference.WallpaperPreference;
import com.talvilin.videowallpaper.storage.StorageUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LWPServiceTest {

    @Test
    public void playsTheChosenVideoMutedLoopingPausesRewindsSwapsAndReleases() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the app's own wallpaper service through the WallpaperService intent, as the
        // system would. get(0) throws if nothing resolves.
        ServiceInfo info = app.getPackageManager().queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(LWPService.class.getName(), info.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, info.permission);
        assertEquals(R.xml.wallpaper, info.metaData.getInt(WallpaperService.SERVICE_META_DATA));
        String clip = new File(StorageUtils.getVideoDir(app), "clip.mp4").getAbsolutePath();
        // The file may be empty, because the shadow player plays whatever media info is registered
        // for its path.
        assertTrue(new File(clip).createNewFile());
        // Registers a 10000 ms duration with no preparation delay, so the shadow player can
        // prepare and play this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(10000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        WallpaperService.Engine engine = attachEngine();
        setVisible(engine, true);
        // The newest player collected is the one the engine has just created.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(app, Uri.parse(ResourceIds.DEFAULT_VIDEO)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying() && player.isLooping());
        // Volumes are never negative, so a sum of zero means both channels are muted.
        assertEquals(0f, shadowOf(player).getLeftVolume() + shadowOf(player).getRightVolume(), 0f);

        // Plays one second of the looper's clock so that the position is past zero before hiding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        setVisible(engine, false);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds after hiding, the paused player still keeps its position.
        assertTrue(player.getCurrentPosition() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second, three in all, finds it back at 0, so the rewind happens between two and
        // three seconds after hiding.
        assertEquals(0, player.getCurrentPosition());
        setVisible(engine, true);
        assertTrue(player.isPlaying());

        // Only the preference is changed; the swap shows up once the main looper runs.
        new WallpaperPreference(app).setLiveWallpaper("clip.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer swapped = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(clip), shadowOf(swapped).getDataSource());
        assertTrue(swapped.isPlaying() && swapped.isLooping());
        // The previous player has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // No file of this name exists in the video directory.
        new WallpaperPreference(app).setLiveWallpaper("missing.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(app, Uri.parse(ResourceIds.DEFAULT_VIDEO)), shadowOf(player).getDataSource());
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        // Destroying the surface releases the bundled-video player that the fallback created.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /**
     * The host's part: the service's engine with what attach() gives it (its display context; the
     * rest of attach() needs a WallpaperManager, which Robolectric cannot load on SDK 35), its
     * surface created, and the bundled video known to the device's MediaPlayer.
     */
    public static WallpaperService.Engine attachEngine() {
        Context app = RuntimeEnvironment.getApplication();
        // Registered before the engine is created, because the engine may prepare the bundled
        // video as soon as its surface is created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(ResourceIds.DEFAULT_VIDEO)),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        LWPService service = Robolectric.buildService(LWPService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        Display display = app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        // Fills the private field by reflection, so the name must match the platform's Engine
        // field exactly.
        ReflectionHelpers.setField(engine, "mDisplayContext",
                service.createDisplayContext(display).createWindowContext(WindowManager.LayoutParams.TYPE_WALLPAPER, null));
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        return engine;
    }

    // The host's part: the engine's reported visibility, then the callback (as reportVisibility does).
    public static void setVisible(WallpaperService.Engine engine, boolean visible) {
        // Set before the callback so that isVisible() inside onVisibilityChanged agrees with its
        // argument.
        ReflectionHelpers.setField(engine, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
        // Running the main looper lets whatever the callback posted take effect before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
