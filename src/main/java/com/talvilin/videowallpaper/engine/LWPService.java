/*
 * Gives each wallpaper a VideoPlayer bound to its surface. The player is created when the surface
 * appears, disposed when the surface goes, and told of every visibility change in between.
 */
package com.talvilin.videowallpaper.engine;

import android.content.Context;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class LWPService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class WallpaperEngine extends Engine {

		private VideoPlayer player;

		WallpaperEngine() {
			super();
		}

		private void createPlayer(SurfaceHolder holder) {
			if (holder == null || holder.getSurface() == null)
				return;

			Context context;
			// getDisplayContext exists from API 29, so older versions use the application context.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				context = getDisplayContext();
			else
				context = getApplicationContext();

			player = new VideoPlayer(context, holder.getSurface());
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			createPlayer(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// The field is cleared after dispose, so visibility changes before the next surface is
			// created are skipped.
			player.dispose();
			player = null;
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// A "visible" notice is ignored while isVisible() still reports the engine hidden;
			// "hidden" notices always pass through.
			if (!isVisible() && visible)
				return;
			if (player != null)
				player.applyVisibility(visible);
		}

	}

}
