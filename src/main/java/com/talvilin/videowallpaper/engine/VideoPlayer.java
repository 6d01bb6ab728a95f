/*
 * Plays the video chosen in WallpaperPreference on a Surface with MediaPlayer, muted and looping.
 * The state moves to PREPARING in updateVideo and to READY in onPrepared. It then switches between
 * READY and PLAYING in applyVisibility as the wallpaper is shown or hidden, and errors send it
 * back to NONE. A preference listener reloads the player when the chosen wallpaper changes, and
 * dispose releases the player and removes the listener.
 */
package com.talvilin.videowallpaper.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.talvilin.videowallpaper.ExtraKeys;
import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.preference.WallpaperPreference;
import com.talvilin.videowallpaper.storage.StorageUtils;
import com.talvilin.videowallpaper.ui.WallpaperNotifier;

import java.io.File;
import java.io.IOException;

public class VideoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, SharedPreferences.OnSharedPreferenceChangeListener {

	private enum State {
		NONE, PREPARING, READY, PLAYING
	}

	private Context context;
	private Surface surface;
	private MediaPlayer mediaPlayer;
	private WallpaperPreference preference;
	private State state;
	private boolean visible;
	/**
	 * Set only by onPrepared and cleared on errors, so the next updateVideo or visible call
	 * prepares the video again.
	 */
	private String lastSource;
	/**
	 * The source actually given to MediaPlayer, which may be the default after a fallback.
	 */
	private String pendingSource;
	/**
	 * Start of a 500 ms window in which a repeated request for the source being prepared is
	 * ignored.
	 */
	private long nextChangeTime;

	/**
	 * Holds the delayed rewind and is null when none is pending. It is made without a Looper, so
	 * it posts to the calling thread's looper.
	 */
	private Handler handler;

	public VideoPlayer(Context context, Surface surface) {
		this.context = context;
		this.surface = surface;
		preference = new WallpaperPreference(context);
		preference.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	private void cancelRewind() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	private void scheduleRewind() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 3 s after hiding and rewinds only while still READY, because showing
				// cancels it and sets PLAYING.
				if (mediaPlayer != null && state == State.READY) {
					mediaPlayer.seekTo(0);
				}
			}
		}, 3 * 1000);
	}

	private void prepare(String source) {
		if (surface == null)
			return;

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setSurface(surface);
		mediaPlayer.setLooping(true);
		mediaPlayer.setVolume(0, 0);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);

		try {
			if (ResourceIds.DEFAULT_VIDEO.equals(source)) {
				mediaPlayer.setDataSource(context, Uri.parse(ResourceIds.DEFAULT_VIDEO));
				pendingSource = ResourceIds.DEFAULT_VIDEO;
			} else {
				try {
					// On an IOException the bundled default is used instead, and pendingSource
					// records that default so lastSource matches what actually plays.
					mediaPlayer.setDataSource(source);
					pendingSource = source;
				} catch (IOException e) {
					// fall back to the bundled video
					mediaPlayer.setDataSource(context, Uri.parse(ResourceIds.DEFAULT_VIDEO));
					pendingSource = ResourceIds.DEFAULT_VIDEO;
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			// Reached only if the default also fails. The state stays NONE, so the next visible
			// call with lastSource null goes through updateVideo again.
			lastSource = null;
			e.printStackTrace();
			return;
		}
		try {
			mediaPlayer.prepareAsync();
			state = State.PREPARING;
		} catch (IllegalStateException e) {
			lastSource = null;
			e.printStackTrace();
		}
	}

	private void releasePlayer() {
		cancelRewind();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		state = State.NONE;
	}

	public void updateVideo() {
		String source = preference.getLiveWallpaper();
		// Only a downloaded copy is played; any source not in the video directory plays the
		// default. For example, "x/y/clip.mp4" becomes the video directory path plus "/clip.mp4".
		if (!ResourceIds.DEFAULT_VIDEO.equals(source) && StorageUtils.hasVideo(context, source)) {
			int index = source.lastIndexOf('/');
			String fileName = source.substring(index + 1);
			source = StorageUtils.getVideoDir(context).getAbsolutePath() +
					File.separator + fileName;
		} else {
			source = ResourceIds.DEFAULT_VIDEO;
		}
		if (lastSource != null && lastSource.equals(source)) {
			//already prepared the same source.
			return;
		}
		// A repeated request for the source being prepared, within 500 ms of the last change, is
		// dropped. After that window the same request restarts preparation.
		if (state == State.PREPARING && pendingSource != null && source.equals(pendingSource) && nextChangeTime >= System.currentTimeMillis()) {
			//previous setting not finished yet.
			return;
		}
		nextChangeTime = System.currentTimeMillis() + 500;
		releasePlayer();
		prepare(source);
	}

	public void dispose() {
		releasePlayer();
		if (surface != null) {
			surface = null;
		}
		try {
			preference.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			preference = null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

	}

	public void applyVisibility(boolean visible) {
		this.visible = visible;
		// The flag is saved even on this early return, so onPrepared still applies it later.
		if (surface != null && !surface.isValid())
			return;
		if (lastSource == null && visible) {
			updateVideo();
			return;
		} else if (mediaPlayer == null && visible) {
			updateVideo();
			return;
		}

		// While preparing, the request waits; onPrepared calls this again with the saved flag.
		if (state == null || state == State.PREPARING || state == State.NONE)
			return;
		// Hiding pauses a playing video and arms the rewind. Showing from READY starts playback and
		// cancels the rewind, so the position is kept.
		if (!visible) {
			if (state == State.PLAYING)
				mediaPlayer.pause();
			scheduleRewind();
			state = State.READY;
		} else if (state == State.READY) {
			WallpaperNotifier notifier = new WallpaperNotifier(context);
			// Each show from READY schedules a notification through WallpaperNotifier.
			notifier.scheduleNotification();
			mediaPlayer.start();
			cancelRewind();
			state = State.PLAYING;
		}

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		state = State.NONE;
		lastSource = null;
		// Returning false marks the error unhandled, so MediaPlayer calls its completion listener,
		// and none is set here.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		state = State.READY;
		// The prepared source becomes lastSource, which is what the duplicate check in updateVideo
		// compares.
		lastSource = pendingSource;
		if (mp != null) {
			try {
				mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		// Starts playback at once if visible; otherwise it pauses nothing and schedules the
		// rewind.
		applyVisibility(visible);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only a change to the chosen wallpaper key triggers a reload.
		if (key.equals(ExtraKeys.KEY_LIVE_WALLPAPER)) {
			updateVideo();
		}
	}
}
