/*
 * Sends tracking URLs without waiting for them. Each call queues one GET on AsyncTask's shared
 * thread pool, so several URLs go out in parallel and in no fixed order, and a failure is only
 * logged.
 */
package com.zalvotix.ads;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sends tracking URLs with a GET request off the main thread.
 */
class TrackingManager {

	private static TrackingManager instance;

	static TrackingManager getInstance() {
		if (instance == null) {
			instance = new TrackingManager();
		}
		return instance;
	}

	void track(final String url) {
		// Null and empty URLs are dropped without any request.
		if (TextUtils.isEmpty(url)) {
			return;
		}

		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Asking for the response code is what sends the request.
					AdLog.v("Tracked " + url + " - " + connection.getResponseCode());
					connection.disconnect();
				} catch (Exception e) {
					AdLog.w("Failed to track " + url, e);
				}
			}
		});
	}

	/**
	 * Sends each URL of the list; a null list sends nothing.
	 */
	void trackAll(List<String> urls) {
		if (urls != null) {
			for (String url : urls) {
				track(url);
			}
		}
	}
}
