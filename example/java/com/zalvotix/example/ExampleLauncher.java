/*
 * Runs ExampleActivity as a Robolectric test with all plain HTTP traffic routed to the stub ad
 * server, then prints every URL the stub recorded. The PageLoadingWebView shadow finishes each
 * page load, which a banner needs before it shows. The test pumps the main loop by hand and builds
 * an activity for each intent the app started. It stops once the stub's request count has stayed
 * the same for one second.
 */
package com.zalvotix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.zalvotix.ads.InterstitialActivity;
import com.zalvotix.stubs.AdServerStub;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the example app under Robolectric, the host, against the ad server's stand-in, and does the
 * host's part: the proxy setting, the manifest's permissions, finished page loads, and starting
 * the activity that the app asks for. Then it prints what the stand-in recorded.
 * Start: mvn -B -q test -Dtest=ExampleLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleLauncher.PageLoadingWebView.class)
public class ExampleLauncher {

	/**
	 * The host's browser: a page given to a WebView has finished loading on the next turn of the
	 * main loop.
	 */
	@Implements(WebView.class)
	public static class PageLoadingWebView extends ShadowWebView {
		@RealObject
		private WebView webView;

		@Implementation
		protected void loadDataWithBaseURL(final String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			// super keeps Robolectric's record of the loaded data; the client is read when the
			// post runs, not now, so a client set right after loading is still told.
			new Handler(Looper.getMainLooper()).post(() -> {
				// A WebView that has no client yet is loaded without any callback.
				if (getWebViewClient() != null) {
					getWebViewClient().onPageFinished(webView, baseUrl);
				}
			});
		}
	}

	@Test
	public void run() throws Exception {
		AdServerStub stub = AdServerStub.start(new File("stubs/ads"), 0);
		// HttpURLConnection reads these properties, so ad answers, pages and tracking hits all
		// reach the stub's port instead of the network.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(stub.getPort()));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE");

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// the main loop runs until the stand-in has heard nothing new for a second
		int heard = -1;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 1000) {
			// Runs everything posted to the main loop so far, including AsyncTask results and the
			// page-finished posts.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				// Robolectric only records started activities, so the activity the app asked for
				// is built here from its intent.
				Robolectric.buildActivity(InterstitialActivity.class, started).setup();
			}
			if (stub.getRequests().size() != heard) {
				heard = stub.getRequests().size();
				quietSince = System.currentTimeMillis();
			}
			// Gives the background threads time to send their requests between loop turns.
			Thread.sleep(10);
		}

		System.out.println("The ad server stand-in recorded:");
		for (String url : stub.getRequests()) {
			System.out.println("  " + url);
		}
		stub.stop();
	}
}
