package com.zalvotix.ads;

import static com.zalvotix.ads.BannerTest.browserFor;
import static com.zalvotix.ads.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.text.ParseException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	private Application app;
	private AdView adView;
	private Events events = new Events();
	private VideoViewBannerImplementation banner;
	private VideoView videoView;

	@Before
	public void setUp() throws Exception {
		app = initSdk();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		adView = new AdView(activity);
		activity.setContentView(adView);
		adView.setAdType(AdType.VIDEO_SLIM);
		adView.setAdViewListener(events);
		adView.loadRequest(new Request());
		waitUntil(() -> adView.findViewById(100) != null);
		banner = (VideoViewBannerImplementation) adView.findViewById(100);
		videoView = (VideoView) banner.getChildAt(0);
	}

	private void prepare() {
		shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
	}

	@Test
	public void videoPlaysCountsDownToSkipAndIsSkipped() throws Exception {
		assertEquals(AdController.State.SHOWING, adView.adController.getState());
		assertTrue(events.has("receive"));
		assertEquals("http://ads.adnetwork.example/ads/blank.mp4", shadowOf(videoView).getVideoURIString());
		prepare();
		assertTrue(events.has("show"));
		waitForHit("http://track.adnetwork.example/impression/video-slim");
		waitForHit("http://track.adnetwork.example/vast/impression");

		TextView countdown = (TextView) banner.getChildAt(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, countdown.getVisibility());
		assertEquals(Strings.CAN_SKIP_AFTER + " 2", countdown.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Strings.CAN_SKIP_AFTER + " 1", countdown.getText().toString());
		assertNull(banner.manualCloseButton);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, countdown.getVisibility());
		assertEquals(View.VISIBLE, banner.manualCloseButton.getVisibility());

		banner.manualCloseButton.performClick();
		assertTrue(events.has("skip"));
		assertEquals(-1, adView.indexOfChild(banner));
		waitForHit("http://track.adnetwork.example/vast/skip");
	}

	@Test
	public void tapOpensTheClickThroughOnceThePlayerIsPrepared() throws Exception {
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
		assertFalse(videoView.onTouchEvent(down));
		prepare();
		browserFor(app, "http://www.advertiser.example/video");
		assertTrue(videoView.onTouchEvent(down));
		assertEquals("http://www.advertiser.example/video", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(events.has("leave http://www.advertiser.example/video"));
		assertTrue(events.has("finish"));
		waitForHit("http://track.adnetwork.example/vast/click");
	}

	@Test
	public void tapOnAStreamedVideoWithoutVastOpensTheAdsClickUrl() throws Exception {
		adView.setAdPlace("stream");
		adView.loadRequest(new Request());
		waitUntil(() -> adView.findViewById(100) != banner);
		videoView = (VideoView) ((VideoViewBannerImplementation) adView.findViewById(100)).getChildAt(0);
		assertNull(adView.request.getVastDocument());
		prepare();
		browserFor(app, "http://www.advertiser.example/stream");
		assertTrue(videoView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		assertTrue(events.has("leave http://www.advertiser.example/stream"));
		waitForHit("http://track.adnetwork.example/click/stream");
	}

	@Test
	public void completionClosesAndPlayerErrorFails() throws Exception {
		prepare();
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
		assertTrue(events.has("finish"));
		waitForHit("http://track.adnetwork.example/autoclose/video-slim");

		setUp();
		shadowOf(videoView).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(events.has("fail SERVER_ERROR"));
		waitForHit("http://track.adnetwork.example/impression_failed/video-slim");
		waitForHit("http://track.adnetwork.example/vast/error");
	}

	private static VASTDocument vast(String linears) throws Exception {
		return VASTDocument.fromXml("<VAST version=\"3.0\"><Ad><InLine><AdTitle>t</AdTitle>"
				+ "<Extensions><Extension><Deep><Impression>http://wrong.example/</Impression></Deep></Extension></Extensions>"
				+ "<Impression>http://track.example/imp</Impression><Creatives>" + linears + "</Creatives>"
				+ "<Error>http://track.example/err</Error></InLine></Ad></VAST>");
	}

	@Test
	public void vastReadsSkipOffsetsSkipsUnknownElementsAndKeepsTheLastLinear() throws Exception {
		VASTDocument document = vast("<Creative><CompanionAds><Companion><StaticResource>c</StaticResource></Companion></CompanionAds>"
				+ "</Creative><Creative><Linear skipoffset=\"00:01:02.500\"><Icons><Icon><StaticResource>x</StaticResource></Icon></Icons>"
				+ "<MediaFiles><MediaFile>http://media.example/first.mp4</MediaFile></MediaFiles></Linear></Creative>"
				+ "<Creative><Linear skipoffset=\"01:00:05\"><MediaFiles><MediaFile> http://media.example/last.mp4 </MediaFile>"
				+ "</MediaFiles></Linear></Creative>");
		assertEquals("http://track.example/imp", document.getInline().getImpressionURL());
		assertEquals("http://track.example/err", document.getInline().getErrorURL());
		VASTLinear linear = document.getInline().getLinear();
		assertEquals(3605000, linear.getSkipOffset());
		assertEquals("http://media.example/last.mp4", linear.getMediaFiles().get(0).getUrl());
		assertEquals(62500, vast("<Creative><Linear skipoffset=\"00:01:02.500\"></Linear></Creative>").getInline().getLinear().getSkipOffset());
		assertEquals(0, vast("<Creative><Linear></Linear></Creative>").getInline().getLinear().getSkipOffset());
		assertThrows(ParseException.class, () -> vast("<Creative><Linear skipoffset=\"10%\"></Linear></Creative>"));
	}
}
