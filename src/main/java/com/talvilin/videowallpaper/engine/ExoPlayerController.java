/*
 * Plays one wallpaper video on a SurfaceHolder through ExoPlayer, looping and scaled to fit. The
 * constructor builds the player once. setSource then picks one of three data paths: the bundled
 * default video, a local copy in the app's video directory found by the source's last path
 * segment, or a network stream read through the shared CacheManager cache. Changes to the playback
 * state reach onReady and onBuffering, which are empty hooks here. After release the player is
 * gone and every later setSource call is ignored, because only the constructor builds a player.
 */
package com.talvilin.videowallpaper.engine;

import android.content.Context;
import android.view.SurfaceHolder;

import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.download.CacheManager;
import com.talvilin.videowallpaper.storage.StorageUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.List;

public class ExoPlayerController {

	/**
	 * Null after release; nothing builds it again.
	 */
	private SimpleExoPlayer player;
	private Context context;
	/**
	 * Set by release before teardown; loadSource refuses to work once it is true.
	 */
	private boolean released;

	public ExoPlayerController(Context context, SurfaceHolder surfaceHolder) {
		this.context = context;
		initPlayer(surfaceHolder);
	}

	private void initPlayer(SurfaceHolder surfaceHolder) {
		player = new SimpleExoPlayer.Builder(context).build();
		// Scale-to-fit shows the whole frame inside the surface and does not crop it.
		player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
		player.setVideoSurfaceHolder(surfaceHolder);
		// Repeating all items with one source loops that video without end, so playback never
		// stops at its end.
		player.setRepeatMode(Player.REPEAT_MODE_ALL);
		// Only the playback-state callback is handled. The other overrides forward to the listener's
		// defaults unchanged, and onPlayerError() has an empty body.
		player.addListener(new Player.EventListener() {
			@Override
			public void onAvailableCommandsChanged(Player.Commands value) {
				Player.EventListener.super.onAvailableCommandsChanged(value);
			}

			@Override
			public void onTimelineChanged(Timeline value, int reason) {
				Player.EventListener.super.onTimelineChanged(value, reason);
			}

			@Override
			public void onPlaybackStateChanged(int value) {
				Player.EventListener.super.onPlaybackStateChanged(value);
			}

			@Override
			public void onPlayWhenReadyChanged(boolean flag, int value) {
				Player.EventListener.super.onPlayWhenReadyChanged(flag, value);
			}

			@Override
			public void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections) {
				Player.EventListener.super.onTracksChanged(groups, selections);
			}

			@Override
			public void onMediaMetadataChanged(MediaMetadata value) {
				Player.EventListener.super.onMediaMetadataChanged(value);
			}

			@Override
			public void onEvents(Player source, Player.Events events) {
				Player.EventListener.super.onEvents(source, events);
			}

			@Override
			public void onPlaybackParametersChanged(PlaybackParameters value) {
				Player.EventListener.super.onPlaybackParametersChanged(value);
			}

			@Override
			public void onPositionDiscontinuity(Player.PositionInfo oldValue, Player.PositionInfo newValue, int reason) {
				Player.EventListener.super.onPositionDiscontinuity(oldValue, newValue, reason);
			}

			@Override
			public void onRepeatModeChanged(int value) {
				Player.EventListener.super.onRepeatModeChanged(value);
			}

			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				// Only BUFFERING and READY reach the hooks; IDLE and ENDED are ignored.
				switch (playbackState) {
					case Player.STATE_BUFFERING:
						onBuffering();
						break;
					case Player.STATE_READY:
						onReady();
						break;
				}
			}

			@Override
			public void onPlaybackSuppressionReasonChanged(int value) {
				Player.EventListener.super.onPlaybackSuppressionReasonChanged(value);
			}

			@Override
			public void onIsLoadingChanged(boolean flag) {
				Player.EventListener.super.onIsLoadingChanged(flag);
			}

			@Override
			public void onPositionDiscontinuity(int value) {
				Player.EventListener.super.onPositionDiscontinuity(value);
			}

			@Override
			public void onIsPlayingChanged(boolean flag) {
				Player.EventListener.super.onIsPlayingChanged(flag);
			}

			@Override
			public void onStaticMetadataChanged(List list) {
				Player.EventListener.super.onStaticMetadataChanged(list);
			}

			@Override
			public void onTimelineChanged(Timeline value, Object extra, int reason) {
				Player.EventListener.super.onTimelineChanged(value, extra, reason);
			}

			@Override
			public void onPlayerError(ExoPlaybackException error) {
			}

			@Override
			public void onShuffleModeEnabledChanged(boolean flag) {
				Player.EventListener.super.onShuffleModeEnabledChanged(flag);
			}

			@Override
			public void onSeekProcessed() {
				Player.EventListener.super.onSeekProcessed();
			}

			@Override
			public void onMediaItemTransition(MediaItem item, int reason) {
				Player.EventListener.super.onMediaItemTransition(item, reason);
			}
		});
		// Cleared here, but initPlayer runs only from the constructor, so a released controller
		// stays released.
		released = false;
	}

	/**
	 * Builds the same source as createLocalSource; DefaultDataSourceFactory chooses its reader
	 * from the URI scheme, so both the bundled id and a file path load this way.
	 */
	private MediaSource createDefaultSource(String location) {
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context);
		return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(location));
	}

	private MediaSource createHttpSource(String url) {
		// Reads go to the cache first and fall back to the network, storing the fetched bytes, so
		// a URL played again can come from disk.
		CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory();
		cacheDataSourceFactory.setCache(CacheManager.getCache(context));
		// The network requests carry a user agent built from the app's package name.
		cacheDataSourceFactory.setUpstreamDataSourceFactory(new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getPackageName())));
		return new ProgressiveMediaSource.Factory(cacheDataSourceFactory).createMediaSource(MediaItem.fromUri(url));
	}

	private MediaSource createLocalSource(String location) {
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context);
		return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(location));
	}

	private void loadSource(String source) {
		// Null sources and any call after release are ignored without error.
		if (player == null || source == null || released)
			return;

		MediaSource mediaSource;
		// Only an exact match with the default id takes this path; any other string is treated as
		// a URL or a path.
		if (ResourceIds.DEFAULT_VIDEO.equals(source)) {
			mediaSource = createDefaultSource(source);
		} else {
			if (StorageUtils.hasVideo(context, source)) {
				// Only the last path segment is used: "a/b/clip.mp4" maps to clip.mp4 in the video
				// directory. A string with no '/' gives index -1, so the whole string becomes the
				// name.
				int index = source.lastIndexOf('/');
				String fileName = source.substring(index + 1);
				File file = new File(StorageUtils.getVideoDir(context), fileName);
				mediaSource = createLocalSource(file.getPath());
			} else {
				mediaSource = createHttpSource(source);
			}
		}
		// Replaces any current source. prepare starts loading, and playWhenReady begins playback
		// as soon as the player is ready.
		player.setMediaSource(mediaSource);
		player.prepare();
		player.setPlayWhenReady(true);
	}

	private void releaseSourceResources() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	public void setSource(String source) {
		loadSource(source);
	}

	/**
	 * Runs on the player's application thread when the state becomes READY; empty here.
	 */
	public void onReady() {

	}

	/**
	 * Runs when the player starts buffering; empty here.
	 */
	public void onBuffering() {

	}

	public void release() {
		// The flag is set first, so loadSource rejects new sources from this point on.
		released = true;
		releaseSourceResources();
	}

}
