/*
 * Keeps a copy of the house-ad JSON in AdsPreference and fetches it again at most once per
 * calendar day. It runs off the UI thread and makes up to retryLimit + 1 attempts, pausing 500 ms
 * after each failure. Fetched text is stored only if it parses into an object with a non-empty
 * "ads" array, and HouseAdDialog's LoadAdTask later reads that copy.
 */
package com.talvilin.videowallpaper.ads;

import android.content.Context;
import android.os.AsyncTask;

import com.talvilin.videowallpaper.preference.AdsPreference;
import com.talvilin.videowallpaper.ui.AppUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseAdsLoader extends AsyncTask<Void, Void, Void> {

	private Context context;
	private int retryLimit;

	public HouseAdsLoader(Context context) {
		this(context, 1);
	}

	public HouseAdsLoader(Context context, int retryLimit) {
		this.context = context;
		this.retryLimit = retryLimit;
	}

	private boolean ensureAdsReady() {
		AdsPreference preference = new AdsPreference(context);
		int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// Only the day of the year is compared, not the year, together with a stored JSON other
		// than "0".
		if (preference.getHouseAdsDay() == dayOfYear &&
				preference.getHouseAdsJson() != null &&
				!preference.getHouseAdsJson().equals("0")) {
			return true;
		}
		if (!AppUtils.isNetworkConnected(context)) {
			return false;
		}
		String json = fetchAdsJson();
		if (json == null)
			return false;
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;
		try {
			jsonObject = new JSONObject(json);
			jsonArray = jsonObject.getJSONArray("ads");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A parse error leaves one of these null, so malformed text, a missing array or an empty
		// array all leave the stored preferences unchanged.
		if (jsonObject == null ||
				jsonArray == null || jsonArray.length() < 1) {
			return false;
		}

		preference.setHouseAdsJson(json);
		preference.setHouseAdsDay(dayOfYear);
		return true;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		// The bound is inclusive, so the default retryLimit of 1 gives two attempts. The sleep
		// also follows the last failed attempt.
		for (int i = 0; i <= retryLimit; i++) {
			if (ensureAdsReady()) {
				break;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);
	}


	/**
	 * A blocking network call that must run off the UI thread. It returns the body text whatever
	 * the HTTP status, and gives null only on an IOException.
	 */
	public String fetchAdsJson() {
		OkHttpClient client = new OkHttpClient();
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url("https://cdn.wallpaper-ads.example/jsonAD.json");
		Request request = requestBuilder.build();
		try {
			return client.newCall(request).execute().body().string();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
