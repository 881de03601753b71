/*
 * Holds the AdView a banner belongs to, plus the request and controller passed to
 * displayAdContent, which stay null until that call. Subclasses override the click, close and
 * lifecycle hooks, whose defaults do nothing. They also share one close button that is made on
 * first use and reused afterwards.
 */
package com.zalvotix.ads;

import android.content.Context;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Base of the views that show one ad inside an AdView.
 */
abstract class BannerViewImplementation extends RelativeLayout {

	private AdView adView;
	private Request request;
	private AdController adController;

	/**
	 * Created by the first showManualCloseButton call; the subclass sets its click action.
	 */
	Button manualCloseButton;

	BannerViewImplementation(Context context, AdView adView) {
		super(context);
		this.adView = adView;
	}

	protected void displayAdContent(Request request, AdController adController) {
		this.request = request;
		this.adController = adController;
	}

	/**
	 * Called once the ad content is on screen, so the AdView measures it at the ad's size.
	 */
	void contentIsShowing() {
		// Without a new layout pass the AdView would keep the size it measured before the content
		// arrived.
		adView.requestLayout();
	}

	void clearAdContent() {
		if (manualCloseButton != null) {
			// Hidden rather than removed, so the next showManualCloseButton reuses the same
			// button.
			manualCloseButton.setVisibility(GONE);
		}
	}

	void showManualCloseButton() {
		if (manualCloseButton == null) {
			manualCloseButton = new Button(getContext());
			manualCloseButton.setText("Close");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.addRule(ALIGN_PARENT_TOP);
			params.addRule(ALIGN_PARENT_RIGHT);
			addView(manualCloseButton, params);
		}
		manualCloseButton.setVisibility(VISIBLE);
		// Raised above views added after it, such as later content, so the button stays clickable.
		manualCloseButton.bringToFront();
	}

	/**
	 * @return true if the banner handled the click itself
	 */
	boolean onClick() {
		return false;
	}

	abstract void closeBanner(boolean auto);

	protected void onResume() {
	}

	protected void onPause() {
	}

	void onDestroy() {
	}

	AdView getAdView() {
		return adView;
	}

	Request getRequest() {
		return request;
	}

	AdController getAdController() {
		return adController;
	}
}
