/*
 * Runs one fullscreen ad from load to show, driving an inner AdController and reacting to its
 * callbacks. When a request loads, banner requests render their HTML in a shared WebView, video
 * requests with a VAST document cache the video on a background thread, and other loads go
 * straight to ready. Readiness calls the listener's onInterstitialReceiveAd. A banner becomes
 * ready on its first page finish, on a JavaScript bannerLoaded callback if the page asked to wait,
 * or, for old-version requests, on setConfig, with a timer that sets NO_FILL otherwise.
 * showFromActivity then starts InterstitialActivity with the ad's data as extras.
 */
package com.zalvotix.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Implements Interstitial ad unit.
 * You need to set up InterstitialListener to receive events which are sent by ad container.
 */
public class Interstitial implements Parcelable {

    /**
     * Listener which notifies about Interstitial events
     */
    private InterstitialListener listener;

    /**
     * Activity given to showFromActivity; destroy needs it to unregister the receiver from the
     * same context.
     */
    private Activity parentActivity;

    private Request request;

    private InterstitialEventBroadcastReceiver receiver;

    /**
     * Pending old-banner timeout, set only in onShowAd for old-version requests; null when nothing
     * is scheduled.
     */
    private OldBannerInterstitialTimeoutRunnable timeoutRunnable;

    // One handler posts and removes the timeout, since removeCallbacks only finds its own handler's posts.
    private static Handler timeoutHandler = new Handler(Looper.getMainLooper());

    private AdType adType;

    /**
     * Present only for BANNER_FULLSCREEN, or after unparceling a non-negative id. Its id lets
     * InterstitialActivity reuse the page already rendered here.
     */
    private ReferencesCounter<SharedWebView> sharedWebView;

    /**
     * Result of preloadVideo; may be null if caching returned null, and the ad is marked ready
     * anyway.
     */
    private File videoFile;

    /**
     * Set only by interstitialReady and never cleared in this class, so a second loadRequest after
     * readiness only logs a warning.
     */
    private boolean ready;

    /**
     * Set when showFromActivity starts the activity; a later show only logs a warning.
     */
    private boolean shown;

    /**
     * Initialize interstitial with particular AdType.
     * Only AdType.BANNER_FULLSCREEN and AdType.VIDEO_FULLSCREEN are supported
     *
     * @param adType type of the ad
     */
    public Interstitial(AdType adType) {
        // A null type throws NullPointerException; any type other than the two fullscreen ones
        // throws UnsupportedOperationException.
        if (adType != null) {
            if (adType != AdType.BANNER_FULLSCREEN && adType != AdType.VIDEO_FULLSCREEN) {
                throw new UnsupportedOperationException(Interstitial.class.getSimpleName()
                        + " doesn't support "
                        + AdType.class.getSimpleName() + "." + adType.toString()
                        + ". Use " + AdView.class.getSimpleName() + " instead.");
            } else {
                this.adType = adType;
            }
        } else {
            throw new NullPointerException("adType cannot be null");
        }

        this.ready = false;
        this.shown = false;

        // Banner instances get a fresh shared WebView, a JavaScript listener and a WebViewClient,
        // so page finishes, JS callbacks and load errors reach this object; video instances have
        // none of these.
        if (adType == AdType.BANNER_FULLSCREEN) {
            sharedWebView = new ReferencesCounter<SharedWebView>(SharedWebView.newInstance(AdManager.getInstance().getContext()));
            interstitalAdvClientApiListener = new InterstitalAdvClientApiListener(this);
            sharedWebView.get().addAdvClientApiListener(interstitalAdvClientApiListener);

            WebView interstitialWebView = sharedWebView.get().getWebView(AdManager.getInstance().getContext());
            interstitialWebViewClient = new InterstitialWebViewClient(this);
            interstitialWebView.setWebViewClient(interstitialWebViewClient);
        }
    }

    @SuppressLint("JavascriptInterface")
    private Interstitial(Parcel in) {
        adType = (AdType) in.readValue(AdType.class.getClassLoader());
        listener = (InterstitialListener) in.readValue(InterstitialListener.class.getClassLoader());
        request = (Request) in.readValue(Request.class.getClassLoader());
        ready = in.readByte() != 0;

        String videoFileName = in.readString();
        if (!TextUtils.isEmpty(videoFileName)) {
            videoFile = new File(videoFileName);
        }

        // -1 means no shared WebView. Any other id looks up the existing SharedWebView and
        // attaches a new listener and client bound to this copy.
        int webViewId = in.readInt();
        if (webViewId != -1) {
            sharedWebView = new ReferencesCounter<SharedWebView>(SharedWebView.getInstance(webViewId));
            interstitalAdvClientApiListener = new InterstitalAdvClientApiListener(this);
            sharedWebView.get().addAdvClientApiListener(interstitalAdvClientApiListener);

            WebView interstitialWebView = sharedWebView.get().getWebView(AdManager.getInstance().getContext());
            interstitialWebViewClient = new InterstitialWebViewClient(this);
            interstitialWebView.setWebViewClient(interstitialWebViewClient);
        }

        shown = in.readByte() != 0;
    }

    /**
     * Listener to receive ad events
     *
     * @param listener listener to receive ad events
     */
    public void setInterstitialListener(InterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the AdRequest with new content for Interstitial
     *
     * @param request request to load
     */
    public void loadRequest(Request request) {
        // Checks run in order: SDK initialised, type set, request non-null; an already-ready
        // instance is left untouched.
        if (!AdManager.getInstance().isInitialized()) {
            throw new IllegalStateException("You must initialize SDK before loading ads");
        } else if (adType == null) {
            throw new IllegalStateException("adType is not set for " + getClass().getSimpleName());
        } else if (request == null) {
            throw new NullPointerException("request cannot be null");
        } else if (ready) {
            AdLog.w("Interstitial is already loaded");
        } else {
            this.request = request;
            // Cancels any timeout left from an earlier load so it cannot set an error on this new
            // request.
            removeTimeoutCallback();
            this.request.setAdController(adController);
            adController.setAdType(adType);
            adController.loadRequest(request);
        }
    }

    /**
     * Shows ad content on the overlay context of the InterstitialActivity
     *
     * @param activity Android context for overlay activity
     */
    @SuppressLint("NewApi")
    public void showFromActivity(Activity activity) {
        // Missing request, type or activity throw; a request still loading, an unready ad or a
        // second show only log a warning and return.
        if (request == null) {
            throw new IllegalStateException(Request.class.getSimpleName() + " is not set for " + Interstitial.class.getSimpleName());
        } else if (adType == null) {
            throw new IllegalStateException(AdType.class.getSimpleName() + " is not set for " + Interstitial.class.getSimpleName());
        } else if (activity == null) {
            throw new NullPointerException("activity cannot be null");
        } else if (request.isRequestLoading()) {
            AdLog.w("Request is still loading in " + getClass().getSimpleName());
        } else if (!ready) {
            AdLog.w("Interstitial is not ready");
        } else if (shown) {
            AdLog.w("Interstitial was already shown");
        } else {
            // Detaching the client makes onPageFinished and onReceivedError no-ops, so page events
            // while the activity shows the shared WebView no longer reach this instance.
            if (interstitialWebViewClient != null) {
                interstitialWebViewClient.interstitial = null;
            }

            this.parentActivity = activity;
            shown = true;
            Intent intent = new Intent(activity, InterstitialActivity.class);
            intent.putExtra(InterstitialActivity.INTENT_PARAM_AD_TYPE, adType);
            intent.putExtra(InterstitialActivity.INTENT_PARAM_REQUEST, request);

            if (sharedWebView != null) {
                intent.putExtra(InterstitialActivity.INTENT_PARAM_WEB_VIEW_ID, sharedWebView.get().getId());
            }

            if (videoFile != null) {
                intent.putExtra(InterstitialActivity.INTENT_PARAM_VIDEO_FILE, videoFile.getAbsolutePath());
            }

            // The receiver is registered before the activity starts, and its action string travels
            // in the intent so the activity's broadcasts target this instance; if registration
            // returns null, no action extra is added.
            receiver = InterstitialEventBroadcastReceiver.register(activity, this);
            if (receiver != null) {
                intent.putExtra(InterstitialEventBroadcastReceiver.INTENT_PARAM_ACTION, receiver.action);
            }
            activity.startActivity(intent);
        }
    }

    void setAdUnitId(String adUnitId) {
        adController.setAdUnitId(adUnitId);
    }

    /**
     * Set up ad place code for this Interstitial
     *
     * @param adPlace ad place code
     */
    public void setAdPlace(String adPlace) {
        adController.setAdPlace(adPlace);
    }

    /**
     * Returns AdType which is currently set for this Interstitial
     *
     * @return AdType
     */
    public AdType getAdType() {
        return adType;
    }

    /**
     * Returns ad place code set for this Interstitial
     *
     * @return ad place code
     */
    public String getAdPlace() {
        return adController.getAdPlace();
    }

    /**
     * Is ad content loading at the moment
     *
     * @return true if loading
     */
    public boolean isLoading() {
        // True in any of the controller's three loading states: request, content or banner.
        return adController.getState() == AdController.State.REQUEST_LOADING
                || adController.getState() == AdController.State.CONTENT_LOADING
                || adController.getState() == AdController.State.BANNER_LOADING;
    }

    /**
     * Is Interstitial ready to be shown.
     * @return true if ready to be shown
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Get the specified interstitial listener
     *
     * @return listener
     */
    public InterstitialListener getListener() {
        return listener;
    }

    /**
     * Do internal clean up
     */
    void destroy() {
        // Unregisters only when both a receiver and the activity it was registered with exist,
        // then drops the activity reference.
        removeTimeoutCallback();
        if (receiver != null && parentActivity != null) {
            receiver.unregister(parentActivity);
        }
        parentActivity = null;
    }

    private void preloadVideo() {
        // Caching runs off the main thread; onPostExecute runs on the main thread, so the file and
        // the ready flag are set there before the listener is told.
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                return VideoCache.getInstance().cacheVideo(request.getVastDocument());
            }

            @Override
            protected void onPostExecute(File videoFile) {
                super.onPostExecute(videoFile);

                Interstitial.this.videoFile = videoFile;
                Interstitial.this.interstitialReady();
            }
        }.execute();
    }

    private void interstitialReady() {
        // Every path to readiness ends here, and it also cancels a pending old-banner timeout so
        // NO_FILL cannot follow a successful load.
        ready = true;
        removeTimeoutCallback();
        if (listener != null) {
            listener.onInterstitialReceiveAd(this);
        }
    }

    private void removeTimeoutCallback() {
        // Calling this with nothing pending just leaves the field null, so every load, ready,
        // error and finalize path calls it freely.
        if (timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        timeoutRunnable = null;
    }

    @Override
    protected void finalize() throws Throwable {
        // Clears the client's back reference and cancels the timeout, so the WebView and the
        // static handler no longer point at this object.
        if (interstitialWebViewClient != null) {
            interstitialWebViewClient.interstitial = null;
        }

        removeTimeoutCallback();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the parcel constructor: type, listener, request, ready, video path,
        // WebView id (-1 if none), shown.
        dest.writeValue(adType);
        dest.writeValue(listener);
        dest.writeValue(request);
        dest.writeByte((byte) (ready ? 1 : 0));
        dest.writeString(videoFile != null ? videoFile.getAbsolutePath() : new String());
        dest.writeInt(sharedWebView != null ? sharedWebView.get().getId() : -1);
        dest.writeByte((byte) (shown ? 1 : 0));
    }

    /**
     * Receives the controller's callbacks. onRequestLoaded picks the next step by media type:
     * banner loads content, video with a VAST document preloads, and anything else is ready at
     * once.
     */
    private AdController adController = new AdController() {
        @Override
        protected void onRequestLoaded() {
            if (Interstitial.this.adType.getMediaType() == MediaType.BANNER_AD) {
                loadAdContent();
            } else if (Interstitial.this.adType.getMediaType() == MediaType.VIDEO_AD
                    && Interstitial.this.request.getVastDocument() != null) {
                preloadVideo();
            } else {
                interstitialReady();
            }
        }

        @Override
        protected void onError(Error error) {
            // Reattaches the client, which showFromActivity may have detached, so page events
            // reach this instance again after a failure.
            if (interstitialWebViewClient != null) {
                interstitialWebViewClient.interstitial = Interstitial.this;
            }

            if (listener != null) {
                listener.onInterstitialFailWithError(Interstitial.this, error);
            }
        }

        @Override
        protected void onUpdateUI() {
            // Do nothing
        }

        @Override
        protected void onLeaveWithUrl(URL url) {
            // Do nothing
        }

        @Override
        protected void onShowAd() {
            // Only banners have a shared WebView. The ad HTML gets the JavaScript proxy injected
            // and loads with the ad URL as its base, after the client is reattached so
            // onPageFinished can mark it ready.
            if (sharedWebView != null) {
                String content = AdvClientApi.injectJavascriptProxy(getRequest().getAdContent());
                if (interstitialWebViewClient != null) {
                    interstitialWebViewClient.interstitial = Interstitial.this;
                }

                WebView view = sharedWebView.get().getWebView(AdManager.getInstance().getContext());
                view.loadDataWithBaseURL(getRequest().getAdUrl(), content, "text/html", "UTF-8", null);
                if (getRequest().isOldVersion()) {
                    timeoutRunnable = new OldBannerInterstitialTimeoutRunnable(Interstitial.this);
                    // The runnable reposts itself every second. On its tenth run, about ten
                    // seconds after this post, it sets NO_FILL unless interstitialReady or an
                    // error removed it first.
                    timeoutHandler.postDelayed(timeoutRunnable, 1000);
                }
            }
        }

        @Override
        protected void onClearCurrentBanner() {
            // Do nothing
        }
    };

    private InterstitialWebViewClient interstitialWebViewClient;

    /**
     * Static, with a plain nullable back reference, so Interstitial can detach and reattach
     * itself; loadedFirstTime makes only the first page finish count.
     */
    private static class InterstitialWebViewClient extends WebViewClient {
        private boolean loadedFirstTime = false;

        private Interstitial interstitial;

        public InterstitialWebViewClient(Interstitial interstitial) {
            this.interstitial = interstitial;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // New-version pages become ready here unless they called waitUntilLoaded, which leaves
            // readiness to bannerLoaded; old-version pages wait for setConfig or the timeout.
            if (interstitial != null && !loadedFirstTime) {
                loadedFirstTime = true;

                if (!interstitial.request.isOldVersion()) {
                    if (!interstitial.interstitalAdvClientApiListener.waitUntilLoaded) {
                        interstitial.interstitialReady();
                    }
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Reports the failure through the controller and stops the old-banner timeout so it
            // cannot fire a second error.
            if (interstitial != null) {
                interstitial.adController.failedToShowContent(interstitial.request);
                interstitial.removeTimeoutCallback();
            }
        }
    }

    /**
     * Holds the Interstitial weakly. JavascriptInterface methods are called on a WebView
     * background thread, so each one posts its work to the main looper.
     */
    private static class InterstitalAdvClientApiListener extends SharedWebView.AdvClientApiListener {
        private WeakReference<Interstitial> interstitialRef;

        /**
         * Volatile because the JavaScript thread writes it while the main thread reads it in
         * onPageFinished and the posted runnables.
         */
        private volatile boolean waitUntilLoaded;

        public InterstitalAdvClientApiListener(Interstitial interstitial) {
            this.interstitialRef = new WeakReference<Interstitial>(interstitial);
        }

        @JavascriptInterface
        @Override
        public void bannerLoaded() {
            super.bannerLoaded();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only pages that requested waiting are readied here; for the others
                    // onPageFinished has already decided.
                    if (waitUntilLoaded && interstitialRef.get() != null) {
                        interstitialRef.get().interstitialReady();
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public void waitUntilLoaded() {
            super.waitUntilLoaded();
            waitUntilLoaded = true;
        }

        @JavascriptInterface
        @Override
        public void setConfig(final String config) {
            super.setConfig(config);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // An empty config is ignored. Otherwise the config is stored for the old
                    // banner, this listener is removed so later JS calls stop reaching it, and the
                    // ad is marked ready.
                    if (!TextUtils.isEmpty(config) && interstitialRef.get() != null) {
                        Interstitial interstitial = interstitialRef.get();
                        if (interstitial.sharedWebView != null) {
                            AdLog.v("Received config " + config);
                            interstitial.sharedWebView.get().setOldBannerConfig(config);
                        }

                        interstitial.sharedWebView.get().removeAdvClientApiListener(InterstitalAdvClientApiListener.this);
                        interstitialRef.get().interstitialReady();
                    }
                }
            });
        }
    }

    private InterstitalAdvClientApiListener interstitalAdvClientApiListener;

    /**
     * Counts its own runs in ticker and holds the Interstitial weakly, so a pending post does not
     * keep the ad alive.
     */
    private static class OldBannerInterstitialTimeoutRunnable implements Runnable {
        private int ticker;
        private WeakReference<Interstitial> interstitialRef;

        public OldBannerInterstitialTimeoutRunnable(Interstitial interstitial) {
            interstitialRef = new WeakReference<Interstitial>(interstitial);
        }

        @Override
        public void run() {
            ticker++;

            if (ticker == 10) {
                if (interstitialRef.get() != null) {
                    interstitialRef.get().adController.setErrorState(Error.NO_FILL);
                }
            } else {
                timeoutHandler.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the private parcel constructor.
     */
    public final static Parcelable.Creator<Interstitial> CREATOR = new Parcelable.Creator<Interstitial>() {
        @Override
        public Interstitial createFromParcel(Parcel in) {
            return new Interstitial(in);
        }

        @Override
        public Interstitial[] newArray(int size) {
            return new Interstitial[size];
        }
    };
}
