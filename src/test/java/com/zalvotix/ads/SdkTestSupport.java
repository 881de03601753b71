/*
 * Gives the Robolectric tests a shared AdServerStub, a fresh SDK setup for each test, waiting by
 * running the main looper, and an Events listener that logs events as text. initSdk must run
 * before each test because the SDK and the device id are static singletons. Events maps banner and
 * interstitial callbacks to the same words, so the same assertions fit both.
 */
package com.zalvotix.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zalvotix.stubs.AdServerStub;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What the tests share: the ad server stand-in, a fresh SDK set-up per test, waiting as the host's
 * main loop would, and a listener that writes down every event it hears.
 */
class SdkTestSupport {

	/**
	 * Kept for the whole run, so every test class talks to one server process.
	 */
	static AdServerStub stub;

	/**
	 * Starts the stand-in once per run and points the proxy setting at it.
	 */
	static AdServerStub stub() throws Exception {
		if (stub == null) {
			// Started on port 0; the port the server reports is then written into the proxy
			// properties so the SDK's HTTP requests are routed to it.
			stub = AdServerStub.start(new File("stubs/ads"), 0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(stub.getPort()));
		}
		return stub;
	}

	/**
	 * Forgets the SDK of the previous test, grants the manifest's permissions as the host does and
	 * initializes the SDK with the application.
	 */
	static Application initSdk() throws Exception {
		// The server and proxy must be ready before initialize, and the old singleton must be
		// cleared, because a second initialize on the same manager throws "already initialized".
		stub();
		resetSdk();
		Application app = RuntimeEnvironment.getApplication();
		// Both permissions are granted before initialize, since initialize throws
		// SecurityException when ACCESS_NETWORK_STATE is missing.
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
		AdManager.getInstance().initialize(app);
		// a device with free space in its cache folder
		ShadowStatFs.registerStats(AdManager.getInstance().getCacheDir(), 1000, 1000, 1000);
		return app;
	}

	static void resetSdk() throws Exception {
		setStatic(AdManager.class, "instance", null);
		setStatic(UDID.class, "sID", null);
		// Tests set these log statics directly, so they are reset here to keep one test's logging
		// setup from leaking into the next.
		AdLog.LOG_LEVEL = LogLevel.INFO;
		AdLog.ENABLED = true;
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Runs the main looper until the condition holds; fails after ten seconds.
	 */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// On each round, the condition is checked, then the deadline, then queued main-thread
		// tasks are run and there is a short sleep so background threads can post more work.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * The first request the stand-in got that starts with the prefix, or null.
	 */
	static String hit(String prefix) throws Exception {
		for (String url : stub().getRequests()) {
			if (url.startsWith(prefix)) {
				return url;
			}
		}
		return null;
	}

	static String adRequest() throws Exception {
		String last = null;
		for (String url : stub().getRequests()) {
			// Keeps overwriting on each match, so the last ad request is returned, or null if no
			// URL contains "ad_type=".
			last = url.contains("ad_type=") ? url : last;
		}
		return last;
	}

	static String waitForHit(final String prefix) throws Exception {
		// Calls hit a second time after the wait to return the matching URL.
		waitUntil(() -> hit(prefix) != null);
		return hit(prefix);
	}

	static class Events implements AdViewListener, InterstitialListener {
		final List<String> list = new ArrayList<String>();

		boolean has(String event) {
			return list.contains(event);
		}

		void waitFor(final String event) throws Exception {
			waitUntil(() -> has(event));
		}

		public void onAdViewReceiveAd(AdView adView) { list.add("receive"); }
		public void onAdViewShowAd(AdView adView) { list.add("show"); }
		/**
		 * Errors are written through their string form, e.g. "fail NO_FILL" or "fail
		 * SERVER_ERROR".
		 */
		public void onAdViewFailWithError(AdView adView, Error error) { list.add("fail " + error); }
		public void onAdViewSkipAd(AdView adView) { list.add("skip"); }
		public void onAdViewDidFinishAd(AdView adView) { list.add("finish"); }
		public void onAdViewWillLeaveApplicationWithUrl(AdView adView, URL url) { list.add("leave " + url); }
		public void onAdViewWillReturnToApplication(AdView adView) { list.add("return"); }
		public void onInterstitialReceiveAd(Interstitial interstitial) { list.add("receive"); }
		public void onInterstitialShowAd(Interstitial interstitial) { list.add("show"); }
		public void onInterstitialFailWithError(Interstitial interstitial, Error error) { list.add("fail " + error); }
		public void onInterstitialSkipAd(Interstitial interstitial) { list.add("skip"); }
		public void onInterstitialDidFinishAd(Interstitial interstitial) { list.add("finish"); }
		public void onInterstitialWillLeaveApplicationWithUrl(Interstitial interstitial, URL url) { list.add("leave " + url); }
		public void onInterstitialWillReturnToApplication(Interstitial interstitial) { list.add("return"); }
	}
}
