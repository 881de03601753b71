/*
 * Shows a banner AdView as the whole screen, loads a fullscreen Interstitial beside it, and prints
 * every listener event to standard output. onCreate first makes sure AdManager is initialized,
 * because loadRequest throws IllegalStateException without it, and only then configures and loads
 * each ad. The activity listens to both ads, and it shows the interstitial from that ad's own
 * receive callback. The activity lifecycle is forwarded to the AdView so the banner can pause,
 * resume and release its page.
 */
package com.zalvotix.example;

import android.app.Activity;
import android.os.Bundle;

import com.zalvotix.ads.AdManager;
import com.zalvotix.ads.AdType;
import com.zalvotix.ads.AdView;
import com.zalvotix.ads.AdViewListener;
import com.zalvotix.ads.Error;
import com.zalvotix.ads.Interstitial;
import com.zalvotix.ads.InterstitialListener;
import com.zalvotix.ads.Request;

import java.net.URL;

/**
 * An app's screen with a banner, and a fullscreen ad that it shows as soon as it is ready. Every
 * event of both ads is printed.
 */
public class ExampleActivity extends Activity implements AdViewListener, InterstitialListener {

	private AdView adView;
	private Interstitial interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialization runs only while the manager is not yet initialized, so a second onCreate
		// leaves the shared manager as it is.
		if (!AdManager.getInstance().isInitialized()) {
			AdManager.getInstance().initialize(this);
		}

		adView = new AdView(this);
		// Type and place go into the ad request, so they are set before loadRequest; an AdView
		// with no type rejects loadRequest with a RuntimeException.
		adView.setAdType(AdType.BANNER_STANDART);
		adView.setAdPlace("main");
		adView.setAdViewListener(this);
		setContentView(adView);
		adView.loadRequest(new Request());

		interstitial = new Interstitial(AdType.BANNER_FULLSCREEN);
		interstitial.setInterstitialListener(this);
		interstitial.loadRequest(new Request());
	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.onResume();
	}

	@Override
	protected void onPause() {
		// The banner is paused before the activity itself; BannerTest shows that a pause swaps the
		// banner page out and a resume loads it again.
		adView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		adView.onDestroy();
		super.onDestroy();
	}

	private static void print(String event) {
		System.out.println(event);
	}

	public void onAdViewReceiveAd(AdView adView) {
		print("banner: received");
	}

	public void onAdViewShowAd(AdView adView) {
		print("banner: shown");
	}

	public void onAdViewFailWithError(AdView adView, Error error) {
		print("banner: failed with " + error);
	}

	public void onAdViewSkipAd(AdView adView) {
		print("banner: skipped");
	}

	public void onAdViewDidFinishAd(AdView adView) {
		print("banner: finished");
	}

	public void onAdViewWillLeaveApplicationWithUrl(AdView adView, URL url) {
		print("banner: leaving for " + url);
	}

	public void onAdViewWillReturnToApplication(AdView adView) {
		print("banner: back in the app");
	}

	public void onInterstitialReceiveAd(Interstitial interstitial) {
		print("interstitial: received");
		// Shown from this activity as soon as its answer has arrived.
		interstitial.showFromActivity(this);
	}

	public void onInterstitialShowAd(Interstitial interstitial) {
		print("interstitial: shown");
	}

	public void onInterstitialFailWithError(Interstitial interstitial, Error error) {
		print("interstitial: failed with " + error);
	}

	public void onInterstitialSkipAd(Interstitial interstitial) {
		print("interstitial: skipped");
	}

	public void onInterstitialDidFinishAd(Interstitial interstitial) {
		print("interstitial: finished");
	}

	public void onInterstitialWillLeaveApplicationWithUrl(Interstitial interstitial, URL url) {
		print("interstitial: leaving for " + url);
	}

	public void onInterstitialWillReturnToApplication(Interstitial interstitial) {
		print("interstitial: back in the app");
	}
}
