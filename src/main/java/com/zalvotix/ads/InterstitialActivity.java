/*
 * Shows a fullscreen ad in its own activity, built from intent extras: request, ad type, optional
 * cached video path and optional shared WebView id. With a WebView id, it shows the page that
 * Interstitial already rendered; without one, the view loads the request itself. Lifecycle calls
 * pass to an inner AdView subclass, and ad events go out as broadcasts through
 * InterstitialEventBroadcastReceiver. The activity finishes on skip, on leaving through a URL, or
 * when the controller reaches FINISHED.
 */
package com.zalvotix.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Activity which shows fullscreen ads.
 *
 * You can get broadcast messages with instructions what to do on events
 */
public class InterstitialActivity extends Activity {
    /**
     * Saved and restored so the ten-second back-button delay keeps counting from first creation
     * when the activity is recreated; onRestoreInstanceState runs after onCreate and overwrites
     * the fresh time.
     */
    private static final String BUNDLE_START_TIME = "BUNDLE_START_TIME";
    static final String INTENT_PARAM_REQUEST = "INTENT_PARAM_REQUEST";
    static final String INTENT_PARAM_AD_TYPE = "INTENT_PARAM_AD_TYPE";
    static final String INTENT_PARAM_VIDEO_FILE = "INTENT_PARAM_VIDEO_FILE";
    static final String INTENT_PARAM_WEB_VIEW_ID = "INTENT_PARAM_WEB_VIEW_ID";

    private static final int AD_VIEW_ID = 12345;

    private InterstitialAdView interstitialAdView;

    private AdType adType;

    private Request request;

    private File videoFile;

    /**
     * Boxed so null can mean the intent had no id, which selects the self-loading path in
     * onCreate.
     */
    private Integer webViewId;

    private ProgressBar progressBar;

    private long startTime;

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware acceleration is requested only on Honeycomb or later, where the flag exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        startTime = new Date().getTime();

        if (getIntent() != null) {
            if (getIntent().hasExtra(INTENT_PARAM_REQUEST)) {
                request = getIntent().getParcelableExtra(INTENT_PARAM_REQUEST);
            }
            if (getIntent().hasExtra(INTENT_PARAM_AD_TYPE)) {
                adType = (AdType) getIntent().getSerializableExtra(INTENT_PARAM_AD_TYPE);
            }
            if (getIntent().hasExtra(INTENT_PARAM_VIDEO_FILE)) {
                videoFile = new File(getIntent().getStringExtra(INTENT_PARAM_VIDEO_FILE));
            }
            if (getIntent().hasExtra(INTENT_PARAM_WEB_VIEW_ID)) {
                webViewId = getIntent().getIntExtra(INTENT_PARAM_WEB_VIEW_ID, -1);
            }
        }

        // requestFeature must run before setContentView, or Android throws; both extras are
        // required, or onCreate throws below.
        if (request != null && adType != null) {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            RelativeLayout layout = new RelativeLayout(this);
            layout.setBackgroundColor(Color.BLACK);

            interstitialAdView = new InterstitialAdView(this, null);
            interstitialAdView.setId(AD_VIEW_ID);
            interstitialAdView.setAdType(adType);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layout.addView(interstitialAdView, params);

            setContentView(layout);

            // Added after the ad view so it draws on top, centred; onUpdateUI hides it once the ad
            // is showing.
            progressBar = new ProgressBar(this);
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            layout.addView(progressBar, params);

            if (request != null && videoFile != null) {
                request.setVideoFile(videoFile);
            }

            // The page is already rendered, so the view just gets the request and shows the ad
            // without loading.
            if (webViewId != null) {
                interstitialAdView.sharedWebViewId = webViewId;
                interstitialAdView.request = request;
                interstitialAdView.adController.setRequest(request);
                interstitialAdView.onShowAd();
            } else {
                interstitialAdView.loadRequest(request);
            }
        } else {
            throw new RuntimeException("Failed to start IntersentialActivity INTENT_PARAM_REQUEST or INTENT_PARAM_AD_TYPE" +
                    " was not passed to activity");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putLong(BUNDLE_START_TIME, startTime);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            startTime = savedInstanceState.getLong(BUNDLE_START_TIME);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A recorded leave URL means the user went out through an ad link, so resuming reports a
        // return to the application.
        if (interstitialAdView.leaveURL != null) {
            InterstitialEventBroadcastReceiver.sendEvent(this, InterstitialEventBroadcastReceiver.Event.WILL_RETURN_TO_APPLICATION);
        }

        interstitialAdView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        interstitialAdView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        interstitialAdView.onDestroy();
        InterstitialEventBroadcastReceiver.sendEvent(this, InterstitialEventBroadcastReceiver.Event.DESTROY);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the ad is showing or ten seconds have passed. Example: 9,900 ms
        // converts to 9 s and is ignored; 10,000 ms gives 10 and skips. super is never called, so
        // back never closes the activity directly.
        if (interstitialAdView.adController.getState() == AdController.State.SHOWING || TimeUnit.SECONDS.convert(
                (new Date().getTime() - startTime), TimeUnit.MILLISECONDS) >= 10) {
            interstitialAdView.onSkip();
        }
    }

    /**
     * Casts getContext() to InterstitialActivity, which holds because onCreate builds it with the
     * activity as context.
     */
    private static class InterstitialAdView extends AdView {

        public InterstitialAdView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        void onClearCurrentBanner() {
            super.onClearCurrentBanner();
            // Broadcasts FINISHED and closes the activity only when the controller has reached
            // FINISHED.
            if (adController.getState() == AdController.State.FINISHED) {
                InterstitialEventBroadcastReceiver.sendEvent((InterstitialActivity) getContext(), InterstitialEventBroadcastReceiver.Event.FINISHED);
                ((InterstitialActivity) getContext()).finish();
            }
        }

        @Override
        void onLeaveWithUrl(URL url) {
            // The leave URL is broadcast before the base handling, then the activity closes.
            InterstitialEventBroadcastReceiver.sendLeaveOnUrl((InterstitialActivity) getContext(), url);
            super.onLeaveWithUrl(url);
            ((InterstitialActivity) getContext()).finish();
        }

        @Override
        void onUpdateUI() {
            super.onUpdateUI();
            // Reaching SHOWING hides the spinner and broadcasts SHOW_AD.
            if (adController.getState() == AdController.State.SHOWING) {
                ((InterstitialActivity) getContext()).progressBar.setVisibility(View.GONE);
                InterstitialEventBroadcastReceiver.sendEvent((InterstitialActivity) getContext(), InterstitialEventBroadcastReceiver.Event.SHOW_AD);
            }
        }

        @Override
        public void setAdType(AdType adType) {
            // Mirrors Interstitial's constructor check: only the two fullscreen types are
            // accepted.
            if (adType != AdType.BANNER_FULLSCREEN && adType != AdType.VIDEO_FULLSCREEN) {
                throw new UnsupportedOperationException(adType + " is not supported by " + getClass().getSimpleName());
            } else {
                this.adType = adType;
                adController.setAdType(adType);
            }
        }

        /**
         * Loads the AdRequest with new content for this AdView
         *
         * If AdRequest has not content but with AdUrl it will load advert content to AdView.
         *
         * @param request request to load
         */
        @Override
        public void loadRequest(Request request) {
            // Starts no network request; a request with an ad URL is passed to contentLoaded with
            // null content, and one without a URL leaves the view idle.
            this.request = request;
            adController.setRequest(request);

            if (!TextUtils.isEmpty(request.getAdUrl())) {
                adController.contentLoaded(request, null);
            }
        }

        @Override
        void onSkip() {
            // The view is paused and destroyed before SKIP_AD is broadcast, and the activity
            // finishes last.
            onPause();
            onDestroy();
            InterstitialEventBroadcastReceiver.sendEvent((InterstitialActivity) getContext(), InterstitialEventBroadcastReceiver.Event.SKIP_AD);
            super.onSkip();
            ((InterstitialActivity) getContext()).finish();
        }

        @Override
        int[] performOnMeasure(int widthSize, int heightSize) {
            // The sizes pass through unchanged, so the view takes the full size the parent gives
            // it.
            return new int[] { widthSize, heightSize };
        }

        @Override
        void onError(Error error) {
            // After the base handling, the error is broadcast so the Interstitial side can report
            // it.
            super.onError(error);
            InterstitialEventBroadcastReceiver.sendError((InterstitialActivity) getContext(), error);
        }
    }
}
