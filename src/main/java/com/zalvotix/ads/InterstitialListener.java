/*
 * Callbacks an Interstitial sends to its listener; ExampleActivity implements all seven and calls
 * showFromActivity from onInterstitialReceiveAd, so the ad is shown once received.
 */
package com.zalvotix.ads;

import java.net.URL;

/**
 * Events of an {@link Interstitial}.
 */
public interface InterstitialListener {
	void onInterstitialReceiveAd(Interstitial interstitial);

	void onInterstitialShowAd(Interstitial interstitial);

	void onInterstitialFailWithError(Interstitial interstitial, Error error);

	void onInterstitialSkipAd(Interstitial interstitial);

	void onInterstitialDidFinishAd(Interstitial interstitial);

	void onInterstitialWillLeaveApplicationWithUrl(Interstitial interstitial, URL url);

	void onInterstitialWillReturnToApplication(Interstitial interstitial);
}
