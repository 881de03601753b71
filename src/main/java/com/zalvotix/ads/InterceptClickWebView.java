/*
 * A JavaScript-enabled WebView that, while its parent banner intercepts touches, consumes every
 * touch event and turns only ACTION_UP into a click, so a down-up tap counts as one click. When no
 * AdView is set, or the parent is another kind of view, touches get normal WebView handling.
 */
package com.zalvotix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The banner's WebView. While a banner that intercepts touches holds it, a tap goes to the
 * banner's onClick, and to AdView.onClick when the banner leaves it unhandled.
 */
class InterceptClickWebView extends WebView {

	private AdView adView;

	@SuppressLint("SetJavaScriptEnabled")
	InterceptClickWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}

	void setAdView(AdView adView) {
		this.adView = adView;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adView != null && getParent() instanceof WebViewBannerImplementation) {
			WebViewBannerImplementation banner = (WebViewBannerImplementation) getParent();
			if (banner.willInterceptTouch()) {
				if (event.getAction() == MotionEvent.ACTION_UP && !banner.onClick()) {
					adView.onClick();
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
