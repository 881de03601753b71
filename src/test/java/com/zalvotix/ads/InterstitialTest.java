/*
 * Drives full-screen ads from load to show to finish against the AdServerStub, with Robolectric
 * standing in for Android. Each test loads an Interstitial with the shared Events listener, waits
 * for its shared web page to get HTML, plays the page's side through the JavaScript bridge from
 * BannerTest, then starts InterstitialActivity from the intent the interstitial sent. The tests
 * check that listener events arrive in order and that tracking URLs reach the server. They also
 * cover video caching, misuse, and parcelling. Waiting goes through waitUntil, which runs the main
 * looper so posted callbacks can fire.
 */
package com.zalvotix.ads;

import static com.zalvotix.ads.BannerTest.bridge;
import static com.zalvotix.ads.BannerTest.browserFor;
import static com.zalvotix.ads.BannerTest.finishPage;
import static com.zalvotix.ads.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	private Application app;
	private Activity activity;
	/**
	 * The load helper reads this field at call time, so replacing it sends later loads' events to
	 * a new list while earlier interstitials keep the old one.
	 */
	private Events events = new Events();

	@Before
	public void setUp() throws Exception {
		app = initSdk();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private Interstitial load(AdType adType, String place) {
		Interstitial interstitial = new Interstitial(adType);
		interstitial.setInterstitialListener(events);
		interstitial.setAdPlace(place);
		interstitial.loadRequest(new Request());
		return interstitial;
	}

	@SuppressWarnings("unchecked")
	private static SharedWebView shared(Interstitial interstitial) throws Exception {
		return ((ReferencesCounter<SharedWebView>) field(interstitial, "sharedWebView")).get();
	}

	private static WebView loadedPage(Interstitial interstitial) throws Exception {
		final WebView webView = shared(interstitial).getWebView(AdManager.getInstance().getContext());
		// The page counts as loaded only once loadDataWithBaseURL has been called on the shadow,
		// since the SDK fills the WebView in the background after loadRequest.
		waitUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		return webView;
	}

	/** Shows the ad, and starts InterstitialActivity from the intent as the host does. */
	private InterstitialActivity show(Interstitial interstitial) {
		interstitial.showFromActivity(activity);
		// getNextStartedActivity removes the intent it returns, so a later call returns null
		// unless another start happened.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
	}

	@Test
	public void fullscreenBannerPreloadsShowsInTheActivityAndFinishes() throws Exception {
		Interstitial interstitial = load(AdType.BANNER_FULLSCREEN, "main");
		WebView webView = loadedPage(interstitial);
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Example fullscreen ad"));
		AdvClientApi api = bridge(webView);
		// The page announces that it will report loading itself, so finishing the page alone does
		// not make the ad ready; readiness waits for bannerLoaded.
		api.waitUntilLoaded();
		finishPage(webView);
		assertFalse(interstitial.isReady());
		api.bannerLoaded();
		waitUntil(interstitial::isReady);
		assertEquals(Collections.singletonList("receive"), events.list);

		InterstitialActivity shown = show(interstitial);
		assertTrue(events.has("show"));
		// After showing, the progress bar is hidden and the shared WebView has been moved into the
		// new activity's layout.
		assertEquals(View.GONE, ((View) field(shown, "progressBar")).getVisibility());
		assertSame(shown, ((View) webView.getParent()).getContext());
		waitForHit("http://track.adnetwork.example/impression/fullscreen");

		api.close("{}");
		waitUntil(() -> events.has("finish"));
		assertTrue(shown.isFinishing());
		// The test sends SHOW_AD after the activity has finished and expects the listener to have
		// heard "show" only once, so events from a finished activity no longer reach it.
		InterstitialEventBroadcastReceiver.sendEvent(shown, InterstitialEventBroadcastReceiver.Event.SHOW_AD);
		assertEquals(1, Collections.frequency(events.list, "show"));
	}

	@Test
	public void backClickAndErrorInTheActivityReachTheListener() throws Exception {
		browserFor(app, "http://ads.adnetwork.example/click.cgi?id=3");
		String[] expected = { "skip", "leave http://ads.adnetwork.example/click.cgi?id=3", "fail SERVER_ERROR" };
		// Each pass clears the event list and loads a fresh interstitial, so the expected event
		// can only come from that pass's action.
		for (int i = 0; i < expected.length; i++) {
			events.list.clear();
			Interstitial interstitial = load(AdType.BANNER_FULLSCREEN, "main");
			WebView webView = loadedPage(interstitial);
			finishPage(webView);
			InterstitialActivity shown = show(interstitial);
			if (i == 0) {
				// Back press gives "skip", a link the page follows gives "leave" with that URL,
				// and a load error reported for the page gives "fail SERVER_ERROR".
				shown.onBackPressed();
			} else if (i == 1) {
				shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://ads.adnetwork.example/click.cgi?id=3");
			} else {
				shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "unreachable", "http://ads.adnetwork.example/");
			}
			final String event = expected[i];
			waitUntil(() -> events.has(event));
		}
	}

	@Test
	public void twoShownInterstitialsHearOnlyTheirOwnActivity() throws Exception {
		Interstitial first = load(AdType.BANNER_FULLSCREEN, "main");
		WebView firstPage = loadedPage(first);
		finishPage(firstPage);
		InterstitialActivity firstShown = show(first);
		Events second = new Events();
		// From here on, new loads report to second, while first still reports to the original
		// list.
		events = second;
		Interstitial other = load(AdType.BANNER_FULLSCREEN, "main");
		finishPage(loadedPage(other));
		show(other);
		// Closing the first page finishes only the first activity, and the second listener still
		// holds just its own receive and show.
		bridge(firstPage).close("{}");
		waitUntil(firstShown::isFinishing);
		assertEquals(Arrays.asList("receive", "show"), second.list);
	}

	@Test
	public void pageCallsWhileTheMainThreadAddsAListenerReachTheListeners() throws Exception {
		SharedWebView shared = SharedWebView.newInstance(app);
		// inCall tells the main thread that the page thread is inside a listener callback, and
		// added holds that callback open until the main thread has registered another listener.
		CountDownLatch inCall = new CountDownLatch(1), added = new CountDownLatch(1);
		shared.addAdvClientApiListener(new SharedWebView.AdvClientApiListener() {
			public void waitUntilLoaded() {
				inCall.countDown();
				try {
					added.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Any exception from the bridge call on the page thread, such as one from the listener
		// list changing while it is walked, comes back through page.get() and fails the test; if
		// the callback is never reached, inCall.await() blocks.
		FutureTask<Void> page = new FutureTask<Void>(() -> bridge(shared.getWebView(app)).waitUntilLoaded(), null);
		new Thread(page).start();
		inCall.await();
		shared.addAdvClientApiListener(new SharedWebView.AdvClientApiListener());
		added.countDown();
		page.get();
	}

	@Test
	public void oldFullscreenBannerIsReadyOnConfigElseNoFill() throws Exception {
		Interstitial interstitial = load(AdType.BANNER_FULLSCREEN, "old");
		WebView webView = loadedPage(interstitial);
		finishPage(webView);
		assertFalse(interstitial.isReady());
		// For the "old" place, readiness comes from the page's setConfig call, and the config
		// string is kept on the shared page.
		bridge(webView).setConfig("{\"menu\":false}");
		waitUntil(interstitial::isReady);
		assertEquals("{\"menu\":false}", shared(interstitial).getOldBannerConfig());

		events.list.clear();
		finishPage(loadedPage(load(AdType.BANNER_FULLSCREEN, "old")));
		// A second old page that never calls setConfig ends with just "fail NO_FILL" once the main
		// looper clock has moved on ten seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Arrays.asList("fail NO_FILL"), events.list);
	}

	@Test
	public void fullscreenVideoIsCachedThenPlayedFromTheFile() throws Exception {
		Interstitial interstitial = load(AdType.VIDEO_FULLSCREEN, "main");
		// Video ads need no page; readiness means the media file is cached under the cache folder
		// at the same path as the URL.
		waitUntil(interstitial::isReady);
		File cached = new File(AdManager.getInstance().getCacheDir(), "ads/blank.mp4");
		assertArrayEquals(Files.readAllBytes(new File("stubs/ads/blank.mp4").toPath()), Files.readAllBytes(cached.toPath()));

		InterstitialActivity shown = show(interstitial);
		VideoViewBannerImplementation banner = (VideoViewBannerImplementation) shown.findViewById(100);
		VideoView videoView = (VideoView) banner.getChildAt(0);
		// The player is pointed at the cached file path, not at the remote URL.
		assertEquals(cached.getAbsolutePath(), shadowOf(videoView).getVideoPath());
		assertTrue(events.has("show"));
		// The impression is reported when playback is prepared, and completion finishes the ad,
		// closes the activity and reports the autoclose URL.
		shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
		waitForHit("http://track.adnetwork.example/impression/video-fullscreen");
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
		assertTrue(events.has("finish"));
		assertTrue(shown.isFinishing());
		waitForHit("http://track.adnetwork.example/autoclose/video-fullscreen");
	}

	@Test
	public void wrongUsesFail() throws Exception {
		// The constructor accepts only full-screen types; a standard banner type and null are both
		// refused.
		assertThrows(UnsupportedOperationException.class, () -> new Interstitial(AdType.BANNER_STANDART));
		assertThrows(NullPointerException.class, () -> new Interstitial(null));
		Interstitial interstitial = new Interstitial(AdType.VIDEO_FULLSCREEN);
		assertThrows(NullPointerException.class, () -> interstitial.loadRequest(null));
		// Showing before any load throws, but showing after loading and before it is ready starts
		// nothing, and a second show after a successful one also starts nothing.
		assertThrows(IllegalStateException.class, () -> interstitial.showFromActivity(activity));

		interstitial.loadRequest(new Request());
		interstitial.showFromActivity(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
		waitUntil(interstitial::isReady);
		interstitial.showFromActivity(activity);
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		interstitial.showFromActivity(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());

		resetSdk();
		// Once the SDK singleton is cleared, loading a request throws because the SDK is no longer
		// initialized.
		assertThrows(IllegalStateException.class, () -> new Interstitial(AdType.VIDEO_FULLSCREEN).loadRequest(new Request()));
	}

	private static <T> T roundTrip(android.os.Parcelable parcelable, android.os.Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		parcelable.writeToParcel(parcel, 0);
		// The read position must be rewound to the start, otherwise the creator reads from where
		// the writing ended.
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}

	@Test
	public void interstitialRequestAndControllerSurviveAParcel() throws Exception {
		Interstitial banner = load(AdType.BANNER_FULLSCREEN, "main");
		finishPage(loadedPage(banner));
		waitUntil(banner::isReady);
		banner.setInterstitialListener(null);
		// The copy is ready without reloading and shares the same page object, and its show intent
		// carries that page's id.
		Interstitial copy = roundTrip(banner, Interstitial.CREATOR);
		assertTrue(copy.isReady());
		assertEquals(AdType.BANNER_FULLSCREEN, copy.getAdType());
		assertSame(shared(banner), shared(copy));
		copy.showFromActivity(activity);
		assertEquals(shared(banner).getId(), shadowOf(activity).getNextStartedActivity()
				.getIntExtra(InterstitialActivity.INTENT_PARAM_WEB_VIEW_ID, -1));

		Interstitial video = load(AdType.VIDEO_FULLSCREEN, "main");
		waitUntil(video::isReady);
		Request request = (Request) field(video, "request");
		// The video file is set just before writing so the test can check that it survives the
		// parcel along with the URL, tracking events and VAST skip offset.
		request.setVideoFile(new File("/cache/video.mp4"));
		Request requestCopy = roundTrip(request, Request.CREATOR);
		assertEquals("http://ads.adnetwork.example/ads/blank.mp4", requestCopy.getAdUrl());
		assertEquals(request.getTrackingEvents(), requestCopy.getTrackingEvents());
		assertEquals(3000, requestCopy.getVastDocument().getInline().getLinear().getSkipOffset());
		assertEquals(new File("/cache/video.mp4"), requestCopy.getVideoFile());

		AdController original = (AdController) field(video, "adController");
		// The AdController is rebuilt from marshalled bytes and keeps its state, type, place and
		// request.
		AdController controller = new AdController(ParcelableUtil.unmarshall(ParcelableUtil.marshall(original)));
		assertEquals(original.getState(), controller.getState());
		assertEquals(AdType.VIDEO_FULLSCREEN, controller.getAdType());
		assertEquals("main", controller.getAdPlace());
		assertEquals(requestCopy.getAdUrl(), controller.getRequest().getAdUrl());
	}

	private static VASTDocument vastFor(String mediaUrl) throws Exception {
		return VASTDocument.fromXml("<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles><MediaFile>" + mediaUrl
				+ "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
	}

	@Test
	public void videoCacheReusesAFileOfTheSameLengthRefusesOutsidePathsAndFlushes() throws Exception {
		VASTDocument vast = vastFor("http://ads.adnetwork.example/ads/blank.mp4");
		byte[] video = Files.readAllBytes(new File("stubs/ads/blank.mp4").toPath());
		File cached = new File(AdManager.getInstance().getCacheDir(), "ads/blank.mp4");
		cached.getParentFile().mkdirs();
		// A file of the right length but with zero bytes in it is kept unchanged, which shows the
		// cache checks the length and not the content; a one-byte file is downloaded again.
		Files.write(cached.toPath(), new byte[video.length]);
		assertEquals(cached, VideoCache.getInstance().cacheVideo(vast));
		assertArrayEquals(new byte[video.length], Files.readAllBytes(cached.toPath()));
		Files.write(cached.toPath(), new byte[1]);
		assertEquals(cached, VideoCache.getInstance().cacheVideo(vast));
		assertArrayEquals(video, Files.readAllBytes(cached.toPath()));

		// A media path whose ".." segments climb out of the cache folder gives null, and
		// flushCache leaves the cache folder empty.
		assertNull(VideoCache.getInstance().cacheVideo(vastFor("http://ads.adnetwork.example/ads/../../../outside.mp4")));
		VideoCache.getInstance().flushCache();
		assertEquals(0, AdManager.getInstance().getCacheDir().listFiles().length);
	}
}
