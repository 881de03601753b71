/*
 * Callbacks an AdView sends to its listener; an implementation such as ExampleActivity must supply
 * every method, because the interface has no defaults.
 */
package com.zalvotix.ads;

import java.net.URL;

/**
 * Events of an {@link AdView}.
 */
public interface AdViewListener {
	void onAdViewReceiveAd(AdView adView);

	void onAdViewShowAd(AdView adView);

	void onAdViewFailWithError(AdView adView, Error error);

	void onAdViewSkipAd(AdView adView);

	void onAdViewDidFinishAd(AdView adView);

	void onAdViewWillLeaveApplicationWithUrl(AdView adView, URL url);

	void onAdViewWillReturnToApplication(AdView adView);
}
