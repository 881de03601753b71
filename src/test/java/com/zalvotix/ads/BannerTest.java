/*
 * Drives a BANNER_STANDART AdView in a plain activity under Robolectric through request building,
 * showing, clicks, the page's script bridge, sizing, the old banner protocol, lifecycle and saved
 * state. SdkTestSupport supplies the SDK setup and the stub server that answers each place. Tests
 * wait with waitUntil and waitForHit, because loads run in AsyncTasks and tracking runs on a
 * thread pool. Pages never finish loading by themselves here, so tests call finishPage.
 */
package com.zalvotix.ads;

import static com.zalvotix.ads.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalvotix.stubs.AdServerStub;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	private Application app;
	private Activity activity;
	private AdView adView;
	/**
	 * Records listener events as short strings such as receive, show, or fail followed by the
	 * error; tests clear it between steps.
	 */
	private Events events = new Events();

	@Before
	public void setUp() throws Exception {
		app = initSdk();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adView = new AdView(activity);
		activity.setContentView(adView);
		adView.setAdType(AdType.BANNER_STANDART);
		adView.setAdViewListener(events);
	}

	private WebViewBannerImplementation load(String place) throws Exception {
		// Compared by identity, so a load counts as done once a new banner view replaces the old
		// one, or once the controller ends in ERROR.
		final WebViewBannerImplementation before = banner();
		adView.setAdPlace(place);
		adView.loadRequest(new Request());
		// loadRequest moves the controller to REQUEST_LOADING before it returns, ahead of any
		// network work.
		assertEquals(AdController.State.REQUEST_LOADING, adView.adController.getState());
		waitUntil(() -> banner() != before || state() == AdController.State.ERROR);
		return banner();
	}

	private AdController.State state() {
		return adView.adController.getState();
	}

	private WebViewBannerImplementation banner() {
		return (WebViewBannerImplementation) adView.findViewById(100);
	}

	static InterceptClickWebView webView(ViewGroup banner) {
		for (int i = 0; i < banner.getChildCount(); i++) {
			if (banner.getChildAt(i) instanceof InterceptClickWebView) {
				return (InterceptClickWebView) banner.getChildAt(i);
			}
		}
		return null;
	}

	static void finishPage(WebView webView) {
		// Nothing finishes a page in this class, so this calls the client's onPageFinished
		// directly, as a browser would once the page had loaded.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://ads.adnetwork.example/ads/banner.html");
	}

	static AdvClientApi bridge(WebView webView) {
		// The page reaches the SDK through the interface registered under this name.
		return (AdvClientApi) shadowOf(webView).getJavascriptInterface("AdvClientAPIProxy");
	}

	private WebViewBannerImplementation show(String place) throws Exception {
		WebViewBannerImplementation banner = load(place);
		finishPage(webView(banner));
		return banner;
	}

	/** Lets the ACTION_VIEW intent for a URL find an activity, as a browser would give it. */
	static void browserFor(Application app, String url) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.browser";
		info.activityInfo.name = "Browser";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	static void tap(View view) {
		// A down and an up at the same point; InterceptClickWebView turns only the up into a
		// click, so this is one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void bannerIsRequestedShownTrackedAndTapped() throws Exception {
		WebViewBannerImplementation banner = load("main");
		String adRequest = adRequest();
		// Parameters appear in the order Request.load appends them: ad_unit_id is absent because
		// empty values are skipped, the device id is 40 hex digits, and the app list follows
		// unencoded.
		assertTrue(adRequest, adRequest.matches("http://api\\.adnetwork\\.example/?\\?api=2&app_id=example-app-42&ad_type=BANNER_STANDART"
				+ "&ad_place=main&device_id=[0-9a-f]{40}&apps\\[\\]=.+"));
		// After the answer the page is still loading, so only receive has been reported.
		assertEquals(AdController.State.CONTENT_LOADING, adView.adController.getState());
		assertEquals(Collections.singletonList("receive"), events.list);
		InterceptClickWebView webView = webView(banner);
		// the proxy script goes after the page's own library, right before the script that uses it
		String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("AdvClientAPIProxy.click") && page.contains("}</script>\n<script>\nAdvClientAPI.track"));

		finishPage(webView);
		// Finishing the page moves the banner to SHOWING and sends the impression tracking.
		assertEquals(AdController.State.SHOWING, adView.adController.getState());
		assertTrue(events.has("show"));
		waitForHit("http://track.adnetwork.example/impression/banner");

		browserFor(app, "http://www.advertiser.example/landing");
		// The tap sends click tracking and opens the landing page with a view intent, reported as
		// leave and then finish.
		tap(webView);
		waitForHit("http://track.adnetwork.example/click/banner");
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://www.advertiser.example/landing", opened.getDataString());
		assertTrue(events.has("leave http://www.advertiser.example/landing"));
		assertTrue(events.has("finish"));

		adView.onPause();
		adView.onResume();
		// Return is reported once per pause, even when onResume is called twice.
		adView.onResume();
		assertEquals(1, Collections.frequency(events.list, "return"));
	}

	@Test
	public void loadRequestRejectsWrongUse() throws Exception {
		assertThrows(RuntimeException.class, () -> adView.loadRequest(null));
		// AdView rejects the fullscreen and video types and keeps the type it already had.
		assertThrows(UnsupportedOperationException.class, () -> adView.setAdType(AdType.VIDEO_FULLSCREEN));
		assertThrows(UnsupportedOperationException.class, () -> adView.setAdType(AdType.BANNER_FULLSCREEN));
		assertEquals(AdType.BANNER_STANDART, adView.getAdType());
		assertThrows(RuntimeException.class, () -> new AdView(activity).loadRequest(new Request()));
		resetSdk();
		assertThrows(IllegalStateException.class, () -> adView.loadRequest(new Request()));
	}

	@Test
	public void failedLoadsReportNoFillOrServerError() throws Exception {
		File folder = Files.createTempDirectory("ads").toFile();
		// Answer files are named by ad type and place; each place below gets one kind of bad
		// answer.
		Files.write(new File(folder, "BANNER_STANDART.empty.json").toPath(), new byte[0]);
		Files.write(new File(folder, "BANNER_STANDART.broken.json").toPath(), "{\"url\":".getBytes());
		Files.write(new File(folder, "BANNER_STANDART.nopage.json").toPath(), "{\"url\":\"http://ads.adnetwork.example/ads/none.html\"}".getBytes());
		AdServerStub other = AdServerStub.start(folder, 0);
		// The proxy points at this second stub during the test and back at the shared one in
		// finally, so later tests are unaffected.
		System.setProperty("http.proxyPort", Integer.toString(other.getPort()));
		try {
			String[] places = { "none", "empty", "broken", "nopage" };
			// Place none has no answer file and empty has an empty body, both NO_FILL; broken is
			// cut-off JSON and nopage names a page that cannot be fetched, both SERVER_ERROR.
			Error[] errors = { Error.NO_FILL, Error.NO_FILL, Error.SERVER_ERROR, Error.SERVER_ERROR };
			for (int i = 0; i < places.length; i++) {
				events.list.clear();
				load(places[i]);
				assertEquals(places[i], Arrays.asList("fail " + errors[i]), events.list);
			}
		} finally {
			System.setProperty("http.proxyPort", Integer.toString(stub().getPort()));
			other.stop();
		}
	}

	private int[] measure(int width, int height, int offeredWidth, int offeredHeight) {
		adView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		// performOnMeasure measures against the offered parent size and returns the resulting
		// width and height in pixels.
		return adView.performOnMeasure(offeredWidth, offeredHeight);
	}

	@Test
	public void sizeFollowsAdTypeRequestUpscaleAndDownscale() throws Exception {
		final int wrap = ViewGroup.LayoutParams.WRAP_CONTENT, match = ViewGroup.LayoutParams.MATCH_PARENT;
		assertArrayEquals(new int[] { 0, 0 }, measure(wrap, wrap, 1000, 1000));
		show("main");
		// The main answer has no size, so the type's 320 by 50 dp is used; an exact width of 1000
		// is kept while the height stays at 50 dp.
		assertArrayEquals(new int[] { DIP.toPX(320), DIP.toPX(50) }, measure(wrap, wrap, 1000, 1000));
		assertArrayEquals(new int[] { 1000, DIP.toPX(50) }, measure(1000, wrap, 1000, 1000));

		adView.setLayoutParams(new FrameLayout.LayoutParams(wrap, wrap));
		show("sized");
		int width = DIP.toPX(300), height = DIP.toPX(100);
		assertArrayEquals(new int[] { width, height }, measure(wrap, wrap, 1000, 1000));
		// The sized answer is 300 by 100 dp. At twice that width only 1.5 times is used, and under
		// MATCH_PARENT at four fifths it shrinks. At a half it keeps the full width, and the
		// height stays 100 dp throughout.
		assertArrayEquals(new int[] { Math.round(width * 1.5f), height }, measure(width * 2, wrap, 1000, 1000));
		assertArrayEquals(new int[] { width * 4 / 5, height }, measure(match, wrap, width * 4 / 5, 1000));
		assertArrayEquals(new int[] { width, height }, measure(match, wrap, width / 2, 1000));
		assertEquals(AdController.State.SHOWING, state());

		// An exact two thirds of the width cannot be met, so the ad measures 0 by 0, fails with
		// INVALID_AD_SIZE and tracks impression_failed.
		assertArrayEquals(new int[] { 0, 0 }, measure(width * 2 / 3, wrap, 1000, 1000));
		assertEquals(AdController.State.ERROR, state());
		assertTrue(events.has("fail INVALID_AD_SIZE"));
		waitForHit("http://track.adnetwork.example/impression_failed/sized");
	}

	@Test
	public void templateParametersFillTimeAndPlatformAndTakeStringOverrides() {
		// The timestamp is 5000 ms ago, so time becomes 5 seconds. The JSON string id 7 replaces
		// id=1, while the number n 3 leaves n=2. Parameter a, whose value holds a second equals
		// sign, is dropped along with the fragment, and the encoded path is kept.
		String url = AdvClientApi.formatUrlWithTemplateParameters("http://h.example/p%20q?time={time}&platform={platform}&a=b=c&id=1&n=2#top",
				System.currentTimeMillis() - 5000, "{\"id\":\"7\",\"n\":3}");
		Uri uri = Uri.parse(url);
		assertEquals("/p%20q", uri.getEncodedPath());
		assertEquals("5", uri.getQueryParameter("time"));
		assertEquals("android", uri.getQueryParameter("platform"));
		assertEquals("7", uri.getQueryParameter("id"));
		assertEquals("2", uri.getQueryParameter("n"));
		assertNull(uri.getQueryParameter("a"));
		assertNull(uri.getFragment());
	}

	@Test
	public void pageBridgeWaitsTracksAndClicks() throws Exception {
		InterceptClickWebView webView = webView(load("main"));
		AdvClientApi api = bridge(webView);
		// After waitUntilLoaded, a finished page no longer shows the banner; the page must call
		// bannerLoaded first.
		api.waitUntilLoaded();
		finishPage(webView);
		assertEquals(AdController.State.CONTENT_LOADING, state());
		api.bannerLoaded();
		waitUntil(() -> state() == AdController.State.SHOWING);
		assertTrue(events.has("show"));

		// An event name resolves to the answer's URL for that event, with platform and a time of 0
		// filled in right after the show.
		api.track("visible", "{}");
		String visible = waitForHit("http://track.adnetwork.example/visible/banner?");
		assertTrue(visible, visible.contains("platform=android") && visible.contains("time=0"));
		api.track("http://track.adnetwork.example/custom?id=1", "{\"id\":\"7\"}");
		waitForHit("http://track.adnetwork.example/custom?id=7");

		// A click from the page opens the landing page and sends both click and close tracking.
		api.click("{}");
		waitUntil(() -> events.has("leave http://www.advertiser.example/landing"));
		assertTrue(events.has("finish"));
		waitForHit("http://track.adnetwork.example/click/banner");
		waitForHit("http://track.adnetwork.example/close/banner");
	}

	@Test
	public void pageOpenAndCloseFinishTheBanner() throws Exception {
		AdvClientApi api = bridge(webView(show("main")));
		// The literal undefined is ignored, so only one leave is recorded; the second call's
		// platform placeholder is filled in.
		api.open("undefined", "{}");
		api.open("http://www.advertiser.example/offer?platform={platform}", "{}");
		waitUntil(() -> events.has("leave http://www.advertiser.example/offer?platform=android"));
		assertEquals(1, Collections.frequency(events.list, "leave http://www.advertiser.example/offer?platform=android"));
		assertTrue(events.has("finish"));
		waitForHit("http://track.adnetwork.example/close/banner");

		events.list.clear();
		bridge(webView(show("main"))).close("{}");
		waitUntil(() -> events.has("finish"));
		assertEquals(AdController.State.FINISHED, state());

		// a banner with no old-banner config ends itself
		events.list.clear();
		bridge(webView(show("main"))).showEnd(1);
		waitUntil(() -> events.has("finish"));
		waitForHit("http://track.adnetwork.example/close/banner");
	}

	@Test
	public void pageLinksOpenHideAndFail() throws Exception {
		String[] links = { "js-call://action/open/?url=www.advertiser.example/js", "http://ads.adnetwork.example/click.cgi?id=1",
				"js-call://action/hideBanner", "js-call://action/open/" };
		String[] expected = { "leave http://www.advertiser.example/js", "leave http://ads.adnetwork.example/click.cgi?id=1", "finish",
				"fail SERVER_ERROR" };
		for (int i = 0; i < links.length; i++) {
			WebView webView = webView(show("main"));
			events.list.clear();
			// The banner's client takes over every link: an open link without a scheme gets http,
			// hideBanner finishes the banner, and an open with no url fails.
			assertTrue(links[i], shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, links[i]));
			assertTrue(links[i] + " " + events.list, events.has(expected[i]));
		}
	}

	@Test
	public void geoClickUrlWithoutMapsAppOpensTheWebMapsInstead() throws Exception {
		browserFor(app, "http://maps.google.com/?ll=55.7,37.6");
		// A geo URL with no map app to handle it falls back to a web maps URL for the same
		// coordinates, which the registered browser opens.
		adView.adController.openActivityUrl("geo:55.7,37.6");
		assertEquals("http://maps.google.com/?ll=55.7,37.6", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals(Arrays.asList("leave http://maps.google.com/?ll=55.7,37.6"), events.list);
	}

	@Test
	public void oldBannerShowsOnConfigAndReportsItsEnd() throws Exception {
		String config = "{\"menu\":false,\"default_link\":\"http://www.advertiser.example/old\","
				+ "\"stat_url\":\"http://track.adnetwork.example/stat/old?code={end_code}&time={time}\"}";
		WebView webView = webView(load("old"));
		finishPage(webView);
		// An old-version page stays in CONTENT_LOADING after the page finishes, until it passes
		// its config.
		assertEquals(AdController.State.CONTENT_LOADING, state());
		bridge(webView).setConfig(config);
		waitUntil(() -> state() == AdController.State.SHOWING);
		waitForHit("http://track.adnetwork.example/impression/old");
		// Ten seconds later the configured banner is still showing; without a config it would fail
		// with NO_FILL, as the next test shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(AdController.State.SHOWING, state());
		// A click URL opens the config's default_link, sends the stat URL with end code 0 and the
		// elapsed time, and then sends close tracking.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://ads.adnetwork.example/click.cgi?id=2");
		assertTrue(events.has("leave http://www.advertiser.example/old"));
		assertTrue(events.has("finish"));
		waitForHit("http://track.adnetwork.example/stat/old?code=0&time=");
		waitForHit("http://track.adnetwork.example/close/old");

		webView = webView(load("old"));
		bridge(webView).setConfig(config);
		waitUntil(() -> state() == AdController.State.SHOWING);
		bridge(webView).showEnd(3);
		waitUntil(() -> state() == AdController.State.FINISHED);
		waitForHit("http://track.adnetwork.example/stat/old?code=3&time=");
	}

	@Test
	public void oldBannerWithoutConfigIsNoFillAfterTenSeconds() throws Exception {
		finishPage(webView(load("old")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertFalse(events.has("fail NO_FILL"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(events.has("fail NO_FILL"));
	}

	@Test
	public void pauseResumeDestroyAndSavedState() throws Exception {
		WebView webView = webView(show("main"));
		adView.onPause();
		assertTrue(adView.isPaused());
		// While paused the WebView holds data other than the banner page; resuming loads the page
		// again.
		assertFalse(shadowOf(webView).getLastLoadData().data.contains("Example banner"));
		adView.onResume();
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Example banner"));
		// Eleven seconds pass the ten-second config wait without a NO_FILL, because the banner is
		// already showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(AdController.State.SHOWING, state());
		assertFalse(events.has("fail NO_FILL"));

		// Android saves view state only for views that have an id, so the AdView and its
		// replacement share id 7.
		adView.setId(7);
		SparseArray<Parcelable> saved = new SparseArray<Parcelable>();
		adView.onPause();
		adView.saveHierarchyState(saved);
		adView.onDestroy();
		assertEquals(0, adView.getChildCount());

		AdView restored = new AdView(activity);
		restored.setId(7);
		activity.setContentView(restored);
		restored.restoreHierarchyState(saved);
		// The restored view gets its state, request, type and place back, and shows the page
		// content carried in the parcelled request.
		assertEquals(AdController.State.SHOWING, restored.adController.getState());
		assertEquals("http://ads.adnetwork.example/ads/banner.html", restored.request.getAdUrl());
		assertEquals(AdType.BANNER_STANDART, restored.getAdType());
		assertEquals("main", restored.getAdPlace());
		BannerViewImplementation banner = (BannerViewImplementation) restored.findViewById(100);
		assertTrue(shadowOf(webView(banner)).getLastLoadDataWithBaseURL().data.contains("Example banner"));
	}

	@Test
	public void trackingSendsEachUrl() throws Exception {
		// A null URL is ignored; the other two go out in parallel, so each is awaited separately
		// and in no fixed order.
		TrackingManager.getInstance().track(null);
		TrackingManager.getInstance().track("http://track.adnetwork.example/custom/one");
		TrackingManager.getInstance().track("http://track.adnetwork.example/custom/two");
		waitForHit("http://track.adnetwork.example/custom/one");
		waitForHit("http://track.adnetwork.example/custom/two");
	}
}
