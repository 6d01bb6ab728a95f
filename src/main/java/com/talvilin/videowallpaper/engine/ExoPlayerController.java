package com.talvilin.videowallpaper.engine;

import android.content.Context;
import android.view.SurfaceHolder;

import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.download.CacheManager;
import com.talvilin.videowallpaper.storage.StorageUtils;

import e.a.b.a.g2;
import e.a.b.a.i2;
import e.a.b.a.j1;
import e.a.b.a.k1;
import e.a.b.a.s1;
import e.a.b.a.t1;
import e.a.b.a.u1;
import e.a.b.a.u2.a0;
import e.a.b.a.u2.f0;
import e.a.b.a.u2.o0;
import e.a.b.a.w2.l;
import e.a.b.a.x0;
import e.a.b.a.x2.m0.e_2;
import e.a.b.a.x2.v;
import e.a.b.a.y2.p0;

import java.io.File;
import java.util.List;

/**
 * Wraps one player bound to a SurfaceHolder. After release(), every later setSource() call is
 * ignored, and the player is not rebuilt.
 */
public class ExoPlayerController {

	private g2 player;
	private Context context;
	private boolean released;

	public ExoPlayerController(Context context, SurfaceHolder surfaceHolder) {
		this.context = context;
		initPlayer(surfaceHolder);
	}

	private void initPlayer(SurfaceHolder surfaceHolder) {
		player = new g2.b(context).x();
		player.r0(1);
		player.v0(surfaceHolder);
		player.u0(2);
		// Only the playback-state callback is handled. The other overrides forward to u1
		// unchanged, and t() has an empty body.
		player.Z(new t1.c_2() {
			@Override
			public void B(t1.b value) {
				u1.a(this, value);
			}

			@Override
			public void I(i2 value, int reason) {
				u1.s(this, value, reason);
			}

			@Override
			public void O(int value) {
				u1.j(this, value);
			}

			@Override
			public void P(boolean flag, int value) {
				u1.h(this, flag, value);
			}

			@Override
			public void S(o0 groups, l selections) {
				u1.u(this, groups, selections);
			}

			@Override
			public void U(k1 value) {
				u1.g(this, value);
			}

			@Override
			public void b0(t1 source, t1.d_2 events) {
				u1.b(this, source, events);
			}

			@Override
			public void d(s1 value) {
				u1.i(this, value);
			}

			@Override
			public void e(t1.f_2 oldValue, t1.f_2 newValue, int reason) {
				u1.o(this, oldValue, newValue, reason);
			}

			@Override
			public void f(int value) {
				u1.k(this, value);
			}

			@Override
			public void g(boolean playWhenReady, int playbackState) {
				// States 2 and 3 go to onBuffering() and onReady(); any other state is ignored.
				switch (playbackState) {
					case 2:
						onBuffering();
						break;
					case 3:
						onReady();
						break;
				}
			}

			@Override
			public void h0(int value) {
				u1.p(this, value);
			}

			@Override
			public void i(boolean flag) {
				u1.e(this, flag);
			}

			@Override
			public void j(int value) {
				u1.n(this, value);
			}

			@Override
			public void k0(boolean flag) {
				u1.d(this, flag);
			}

			@Override
			public void p(List list) {
				u1.r(this, list);
			}

			@Override
			public void s(i2 value, Object extra, int reason) {
				u1.t(this, value, extra, reason);
			}

			@Override
			public void t(x0 error) {
			}

			@Override
			public void w(boolean flag) {
				u1.c(this, flag);
			}

			@Override
			public void y() {
				u1.q(this);
			}

			@Override
			public void z(j1 item, int reason) {
				u1.f(this, item, reason);
			}
		});
		released = false;
	}

	/**
	 * Default and local sources are built the same way, straight from the location string.
	 */
	private a0 createDefaultSource(String location) {
		v dataSourceFactory = new v(context);
		return new f0.b(dataSourceFactory).a(j1.b(location));
	}

	private a0 createHttpSource(String url) {
		e_2.c_2 cacheDataSourceFactory = new e_2.c_2();
		cacheDataSourceFactory.d(CacheManager.getCache(context));
		// Remote videos are read through the shared cache from CacheManager.
		cacheDataSourceFactory.e(new v(context, p0.Z(context, context.getPackageName())));
		return new f0.b(cacheDataSourceFactory).a(j1.b(url));
	}

	private a0 createLocalSource(String location) {
		v dataSourceFactory = new v(context);
		return new f0.b(dataSourceFactory).a(j1.b(location));
	}

	private void loadSource(String source) {
		if (player == null || source == null || released)
			return;

		a0 mediaSource;
		// Order of choice: the default id first, then a downloaded copy found by file name in the
		// video directory; otherwise the string is used as a URL.
		if (ResourceIds.DEFAULT_VIDEO.equals(source)) {
			mediaSource = createDefaultSource(source);
		} else {
			if (StorageUtils.hasVideo(context, source)) {
				int index = source.lastIndexOf('/');
				String fileName = source.substring(index + 1);
				File file = new File(StorageUtils.getVideoDir(context), fileName);
				mediaSource = createLocalSource(file.getPath());
			} else {
				mediaSource = createHttpSource(source);
			}
		}
		player.p0(mediaSource);
		player.k0();
		player.q0(true);
	}

	private void releaseSourceResources() {
		if (player != null) {
			player.t();
			player.l0();
			player = null;
		}
	}

	public void setSource(String source) {
		loadSource(source);
	}

	public void onReady() {

	}

	public void onBuffering() {

	}

	public void release() {
		// Set before teardown, so a setSource() arriving afterwards returns without touching the
		// nulled player.
		released = true;
		releaseSourceResources();
	}

}
