/*
 * Shows a full-screen house ad in a dialog, no sooner than a cooldown allows. The constructor
 * starts HouseAdsLoader to refresh the ad list cached in AdsPreference, then a LoadAdTask that
 * picks a random cached ad and keeps it only if its app is not installed and its big image and
 * icon download. A task that succeeds sets adReady on the UI thread. showWhenDue and tryShowAd
 * then build the dialog from HouseAdView.buildView. Each show pushes the next allowed time 60 s
 * ahead and starts a fresh LoadAdTask, so a new ad is picked for the next show.
 */
package com.talvilin.videowallpaper.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.talvilin.videowallpaper.GlideRequests;
import com.talvilin.videowallpaper.ResourceIds;
import com.talvilin.videowallpaper.preference.AdsPreference;
import com.talvilin.videowallpaper.ui.AppUtils;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseAdDialog extends HouseAdView {

	private Context context;
	private Dialog dialog;
	private AdItem adItem;
	/**
	 * Set only in onPostExecute, when a load task found a valid ad. Each new LoadAdTask clears it
	 * when constructed, so a show never uses an ad that is being replaced.
	 */
	private boolean adReady;
	private boolean immersive;
	/**
	 * Earliest wall-clock millis at which showWhenDue may show: 10 s after construction or
	 * resetCooldown, and 60 s after each show.
	 */
	private long nextShowTime;
	/**
	 * Latches tryShowAd so it shows at most once until resetCooldown clears this.
	 */
	private boolean shown;

	public HouseAdDialog(Context context, boolean immersive) {
		super(context);
		this.context = context;
		this.immersive = immersive;
		this.nextShowTime = System.currentTimeMillis() + 10L * 1000;
		// With AsyncTask's default serial executor, this fetch finishes before the LoadAdTask
		// below reads the cached JSON.
		new HouseAdsLoader(context).execute();
		new LoadAdTask(false).execute();
	}

	private class LoadAdTask extends AsyncTask<Void, Void, Void> {

		private boolean adValid;
		private boolean showAfter;

		public LoadAdTask(boolean showAfterFinish) {
			showAfter = showAfterFinish;
			adReady = false;
			adValid = false;
		}

		/**
		 * Blocks the background thread until Glide has downloaded the URL to a file. An interrupt
		 * or a download failure counts as unreadable, so the ad is rejected.
		 */
		private boolean isFileReadable(String url) {
			try {
				// Integer.MIN_VALUE requests the original size
				if (GlideRequests.withContext(context)
						.download(url)
						.submit(Integer.MIN_VALUE, Integer.MIN_VALUE)
						.get().canRead()) {
					return true;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Returns a copy that lacks the entry at index, so a rejected ad cannot be drawn again.
		 */
		private JSONArray removeAt(JSONArray array, int index) {
			JSONArray result = new JSONArray();
			int len = array.length();
			if (array != null) {
				for (int i = 0; i < len; i++) {
					if (i != index) {
						try {
							result.put(array.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return result;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (context == null)
				return null;
			if (!AppUtils.isNetworkConnected(context)) {
				return null;
			}
			String json = new AdsPreference(context).getHouseAdsJson();
			// A stored "0" is treated as no list, the same check HouseAdsLoader makes before it
			// counts the cache as ready.
			if (json.equals("0")) {
				return null;
			}
			JSONObject jsonObject = null;
			JSONArray jsonArray = null;
			int length = 0;
			try {
				jsonObject = new JSONObject(json);
				jsonArray = jsonObject.getJSONArray("ads");
				length = jsonArray.length();
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			while (true) {
				// Draws uniformly from the entries that remain. With length 3 the index is 0, 1 or
				// 2. If entry 1 is rejected it is removed, length becomes 2, and the next draw is
				// 0 or 1 over the smaller array. When every entry is rejected, length reaches 0
				// and the task ends with adValid false.
				int random = (int) (Math.random() * length);
				try {
					JSONObject item = jsonArray.getJSONObject(random);
					adItem = new AdItem();
					adItem.setPackageName(item.getString("apk"));
					adItem.setIconUrl(item.getString("ic"));
					adItem.setBigImageUrl(item.getString("big"));
					adItem.setImage1Url(item.getString("iv1"));
					adItem.setImage2Url(item.getString("iv2"));
					adItem.setImage3Url(item.getString("iv3"));
					// Only the big image and the icon are checked for download; the three preview
					// URLs are not.
					if (adItem.getPackageName() != null &&
							!AppUtils.isPackageInstalled(context, adItem.getPackageName()) &&
							isFileReadable(adItem.getBigImageUrl()) &&
							isFileReadable(adItem.getIconUrl())) {
						adValid = true;
						break;
					} else {
						adValid = false;
						length--;
						jsonArray = removeAt(jsonArray, random);
						if (length <= 0) {
							return null;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			// showAfter is true only for tasks started by showWhenDue, which then checks the
			// cooldown again before showing.
			if (adValid) {
				adReady = true;
				if (showAfter)
					showWhenDue();
			}
		}
	}

	@Override
	protected void onDismissRequested() {
		super.onDismissRequested();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Shows the ready ad once; returns false only when it was shown by this call.
	 */
	public boolean tryShowAd() {
		if (shown) {
			return true;
		}
		if (adReady && (dialog == null || !dialog.isShowing())) {
			showDialog();
			shown = true;
			return false;
		} else {
			return true;
		}
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Lets tryShowAd show again and holds off showWhenDue for 10 s.
	 */
	public void resetCooldown() {
		shown = false;
		nextShowTime = System.currentTimeMillis() + 10L * 1000;
	}

	public void showWhenDue() {
		// Does nothing before the cooldown ends or while a dialog is visible. Once due, a ready ad
		// is shown at once; otherwise a load task starts that shows the ad if it finds one.
		if (System.currentTimeMillis() >= nextShowTime &&
				(dialog == null || !dialog.isShowing())) {
			if (adReady) {
				showDialog();
			} else {
				new LoadAdTask(true).execute();
			}
		}
	}

	private void showDialog() {
		// The context must be an Activity. Nothing is shown while it is finishing or, from API 17
		// where isDestroyed exists, after it is destroyed.
		Activity activity = context == null ? null : (Activity) context;
		if (activity == null || activity.isFinishing())
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
				activity.isDestroyed()) {
			return;
		}
		View view = null;
		try {
			view = buildView(adItem);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		}

		dialog = new FullscreenDialog(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
		dialog.setContentView(view);
		dialog.getWindow().getAttributes().windowAnimations = ResourceIds.HOUSE_AD_DIALOG_ANIMATION;
		dialog.show();

		//prepare for next
		nextShowTime = System.currentTimeMillis() + 60 * 1000;

		// The reload clears adReady until a new pick succeeds. The next show also waits out the 60
		// s set just above.
		new LoadAdTask(false).execute();
	}

	/**
	 * Keeps the dialog window, and the host activity after dismissal when immersive is set, in
	 * sticky immersive mode with navigation hidden.
	 */
	private class FullscreenDialog extends Dialog {


		public FullscreenDialog(Context context, int themeResId) {
			super(context, themeResId);
		}

		@Override
		public void dismiss() {
			super.dismiss();
			// Closing the dialog can bring the system bars back on the activity, so the flags are
			// applied to it again.
			if (immersive) {
				Activity activity = context == null ? null : (Activity) context;
				if (activity == null)
					return;
				activity.getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			// Applied again on every focus change, so the window may extend past the screen edges
			// and the navigation bar stays hidden.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}
}
