/*
 * Shows a banner ad inside a WebView: either a private InterceptClickWebView loaded with the
 * request's HTML, or a web view taken from a SharedWebView chosen by the ad view's
 * sharedWebViewId. The page calls back through a JavaScript bridge (WebViewAdvClientApi), and each
 * callback moves to the main thread and drives the ad controller to show, click, open URLs, track
 * events or close. A WebViewClient reacts to the first page finish, to load errors and to special
 * click and js-call URLs. For old-version requests, a one-second repeating timeout reports no fill
 * unless the page sends setConfig first. bannerConfig, finishedFirstTime and timeoutRunnable are
 * shared by all these paths, and the helpers reach the banner only through weak references.
 */
package com.zalvotix.ads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Owns the web view only when it is not shared: pause blanks the private page and destroy destroys
 * it, while a shared view is only detached and left intact.
 */
class WebViewBannerImplementation extends BannerViewImplementation {

    /**
     * Text that open and track reject in the same way as an empty argument.
     */
    private static final String UNDEFINED = "undefined";

    private InterceptClickWebView webView;
    /**
     * Set only when the ad view names a shared web view; null means a private web view, and
     * onResume, onPause and onDestroy branch on that.
     */
    private ReferencesCounter<SharedWebView> sharedWebView;
    /**
     * Bridge for the private web view only; it stays null in the shared case, so onPageFinished
     * never auto-shows a shared banner.
     */
    private WebViewAdvClientApi webViewAdvClientApi;
    /**
     * Parsed from JSON sent by the page through setConfig, or from the shared view's stored
     * config; once set, it takes over click handling and makes willInterceptTouch return true.
     */
    private BannerConfig bannerConfig;
    /**
     * Lets onPageFinished act only once; setConfig also sets it for old-version requests once the
     * banner is shown.
     */
    private boolean finishedFirstTime = false;
    /**
     * Pending timeout for an old-version request; null when none is scheduled.
     */
    private OldBannerTimeoutRunnable timeoutRunnable;
    // One handler posts and removes the timeout, since removeCallbacks only finds its own handler's posts.
    private static Handler timeoutHandler = new Handler( Looper.getMainLooper() );

    @TargetApi( Build.VERSION_CODES.HONEYCOMB )
    @SuppressLint( "SetJavaScriptEnabled" )
    public WebViewBannerImplementation( Context context, AdView adView ) {
        super( context, adView );
        // In the shared case a bridge listener is registered with the shared view instead of a
        // JavaScript interface, and any config stored there is reused, so a reused page that
        // already sent setConfig keeps its click behaviour.
        if( adView.sharedWebViewId != null ) {
            sharedWebView = new ReferencesCounter<SharedWebView>( SharedWebView.getInstance( adView.sharedWebViewId ) );
            sharedWebView.get().addAdvClientApiListener( new WebViewAdvClientApi( this ) );
            webView = sharedWebView.get().getWebView( getContext() );
            String oldBannerConfig = sharedWebView.get().getOldBannerConfig();
            if( !TextUtils.isEmpty( oldBannerConfig ) ) {
                try {
                    bannerConfig = new BannerConfig( new JSONObject( oldBannerConfig ) );
                } catch( Exception e ) {
                    AdLog.e( "Failed to load banner config from shared web view", e );
                }
            }
        } else {
            webView = new InterceptClickWebView( getContext() );
            webViewAdvClientApi = new WebViewAdvClientApi( this );
            webView.addJavascriptInterface( webViewAdvClientApi, "AdvClientAPIProxy" );
        }
        webView.setAdView( adView );
        // The client holds the banner weakly, so a web view kept alive by a shared holder does not
        // also keep this banner alive.
        webView.setWebViewClient( new WebViewBannerWebViewClient( this ) );
        // MATCH_PARENT plus all four parent-aligned rules make the web view fill the banner.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
        params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
        params.addRule( RelativeLayout.ALIGN_PARENT_TOP );
        params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
        params.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
        // A shared web view may still sit in a previous banner's layout, and Android refuses to
        // add a view that already has a parent, so it is detached first.
        if( webView.getParent() != null ) {
            (( ViewGroup )webView.getParent()).removeView( webView );
        }
        addView( webView, params );
    }

    @Override
    protected void displayAdContent( Request request, AdController adController ) {
        super.displayAdContent( request, adController );

        // For every type except fullscreen, consuming ACTION_MOVE keeps the page from scrolling or
        // dragging, while taps still reach it.
        if( getAdController().getAdType() != AdType.BANNER_FULLSCREEN ) {
            webView.setOnTouchListener( new OnTouchListener()
            {
                @Override
                public boolean onTouch( View view, MotionEvent event ) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            } );
        }

        // A private view loads the HTML with the injected proxy, using the ad URL as base so that
        // relative resources and the page origin resolve against it.
        if( getAdView().sharedWebViewId == null ) {
            String html = AdvClientApi.injectJavascriptProxy( request.getAdContent() );
            webView.loadDataWithBaseURL( request.getAdUrl(), html, "text/html", "UTF-8", null );
            // Calls iv_initStat only if the page defines it, so pages without it raise no script
            // error.
            webView.loadUrl( "javascript:(function(){if (window.iv_initStat){iv_initStat();}}());" );
            // Old-version pages count as shown only after they call setConfig; the timeout reports
            // no fill if that never happens.
            if( request.isOldVersion() ) {
                timeoutRunnable = new OldBannerTimeoutRunnable( this );
                timeoutHandler.postDelayed( timeoutRunnable, 1000L );
            }
        } else {
            // A shared page is already loaded, so stats start and the banner is reported as shown
            // at once, without waiting for onPageFinished.
            webView.loadUrl( "javascript:(function(){if (window.iv_initStat){iv_initStat();}}());" );
            getAdController().contentIsShowing();
            getRequest().impression();
            contentIsShowing();
        }
    }

    @Override
    boolean onClick() {
        if( bannerConfig != null ) {
            bannerWithBannerConfigClicked();
            return true;
        }
        return false;
    }

    public boolean willInterceptTouch() {
        // True when a config exists, when the request does not intercept touches, or when it has a
        // click URL; for example, an intercepting request with no config and an empty click URL
        // gives false.
        return ( bannerConfig != null ) || !getRequest().isInterceptTouches() || !TextUtils.isEmpty( getRequest().getClickUrl() );
    }

    /**
     * JavaScript interface methods run on the WebView's own background thread, not the UI thread,
     * so each callback posts its work to the main looper before touching views or the controller.
     */
    private static class WebViewAdvClientApi extends SharedWebView.AdvClientApiListener {
        /**
         * Volatile because waitUntilLoaded writes it on the bridge thread, while bannerLoaded and
         * onPageFinished read it on the main thread.
         */
        private volatile boolean waitUntilLoaded;
        private WeakReference<WebViewBannerImplementation> bannerRef;

        public WebViewAdvClientApi( WebViewBannerImplementation bannerView ) {
            super();
            this.bannerRef = new WeakReference<WebViewBannerImplementation>( bannerView );
        }

        @Override
        @JavascriptInterface
        public void showEnd( final int closeCode ) {
            AdLog.i( "AdvClientAPI - showEnd" );
            AdLog.i( "Banner closed by JS with code " + closeCode );
            new Handler( Looper.getMainLooper() ).post( new Runnable()
            {
                @Override
                public void run() {
                    // The banner may have been collected between the JavaScript call and the
                    // posted run, so every callback checks the reference first.
                    if( bannerRef.get() != null ) {
                        WebViewBannerImplementation view = bannerRef.get();
                        // Sends the stat URL with closeCode filled into {end_code} before asking
                        // the controller to close.
                        view.trackCloseOldBanner( closeCode );
                        if( view.getAdController() != null ) {
                            view.getAdController().closeBanner( false );
                        }
                    }
                }
            } );
        }

        @Override
        @JavascriptInterface
        public void setConfig( final String configJson ) {
            AdLog.i( "AdvClientAPI - setConfig" );
            new Handler( Looper.getMainLooper() ).post( new Runnable()
            {
                @Override
                public void run() {
                    try {
                        AdLog.v( "setConfig: " + configJson );
                        // Empty strings are ignored silently and non-object strings are only
                        // logged; a parse error is caught below, leaving any earlier config in
                        // place.
                        if( !TextUtils.isEmpty( configJson ) ) {
                            if( configJson.startsWith( "{" ) ) {
                                if( bannerRef.get() != null ) {
                                    WebViewBannerImplementation view = bannerRef.get();
                                    // A config has arrived, so the old-version timeout is stopped
                                    // before it can report no fill.
                                    view.removeTimeoutCallback();
                                    view.bannerConfig = new BannerConfig( new JSONObject( configJson ) );
                                    // For old-version requests this is the show signal, and
                                    // finishedFirstTime is set so that the first page finish no
                                    // longer acts.
                                    if( view.getRequest().isOldVersion() ) {
                                        view.finishedFirstTime = true;
                                        view.getAdController().contentIsShowing();
                                        view.getRequest().impression();
                                        view.contentIsShowing();
                                    }
                                }
                            } else {
                                AdLog.w( "setConfig called with string instead of JSON '" + configJson + "'" );
                            }
                        }
                    } catch( Exception e ) {
                        AdLog.e( "Failed to parse banner parameters", e );
                    }
                }
            } );
        }

        @Override
        @JavascriptInterface
        public void bannerLoaded() {
            AdLog.i( "AdvClientAPI - bannerLoaded" );
            new Handler( Looper.getMainLooper() ).post( new Runnable()
            {
                @Override
                public void run() {
                    // Shows only if the page called waitUntilLoaded first; the flag is cleared
                    // either way, so a repeated bannerLoaded does nothing.
                    if( waitUntilLoaded && bannerRef.get() != null ) {
                        // Tells the page it is viewable before the impression is reported.
                        bannerRef.get().webView.loadUrl( "javascript:AdvClientAPI.setViewable(true);" );
                        bannerRef.get().showBanner();
                    }
                    waitUntilLoaded = false;
                }
            } );
        }

        @Override
        @JavascriptInterface
        public void waitUntilLoaded() {
            AdLog.i( "AdvClientAPI - waitUntilLoaded" );
            // Set directly on the bridge thread; it only stops the automatic show if it is called
            // before onPageFinished runs.
            waitUntilLoaded = true;
        }

        @Override
        @JavascriptInterface
        public void click( final String templateParams ) {
            AdLog.i( "AdvClientAPI - click" );
            AdLog.i( "click " + templateParams );
            new Handler( Looper.getMainLooper() ).post( new Runnable()
            {
                @Override
                public void run() {
                    if( bannerRef.get() != null ) {
                        WebViewBannerImplementation bannerView = bannerRef.get();
                        // The click is recorded and the click URL read before the banner closes;
                        // the URL is then opened with the template parameters and impression
                        // timestamp filled in.
                        bannerView.getRequest().click();
                        String clickUrl = bannerView.getRequest().getClickUrl();
                        bannerView.closeBanner( false );
                        if( !TextUtils.isEmpty( clickUrl ) ) {
                            bannerView.getAdController().openActivityUrl( AdvClientApi.formatUrlWithTemplateParameters( clickUrl,
                                    bannerView.getRequest().getImpressionTimestamp(), templateParams ) );
                        } else {
                            AdLog.e( "Banner click url is empty" );
                        }
                    }
                }
            } );
        }

        @Override
        @JavascriptInterface
        public void close( final String templateParams ) {
            AdLog.i( "AdvClientAPI - close" );
            AdLog.i( "close " + templateParams );
            new Handler( Looper.getMainLooper() ).post( new Runnable()
            {
                @Override
                public void run() {
                    if( bannerRef.get() != null ) {
                        // Ends the banner through the controller; templateParams is only logged.
                        bannerRef.get().getAdController().finishBanner();
                    }
                }
            } );
        }

        @Override
        @JavascriptInterface
        public void open( final String url, final String templateParams ) {
            AdLog.i( "AdvClientAPI - open" );
            AdLog.i( "open url " + url + " params " + templateParams );
            // Checked on the bridge thread, so a missing URL is logged and nothing is posted.
            if( TextUtils.isEmpty( url ) || UNDEFINED.equals( url ) ) {
                AdLog.e( "No url for open action" );
            } else {
                new Handler( Looper.getMainLooper() ).post( new Runnable() {
                    @Override
                    public void run() {
                        if( bannerRef.get() != null ) {
                            WebViewBannerImplementation banner = bannerRef.get();
                            // The banner is closed before the target URL is opened, with template
                            // parameters and impression timestamp filled in.
                            banner.closeBanner( false );
                            banner.getAdController().openActivityUrl( AdvClientApi.formatUrlWithTemplateParameters( url,
                                    bannerRef.get().getRequest().getImpressionTimestamp(), templateParams ) );
                        }
                    }
                } );
            }
        }

        @Override
        @JavascriptInterface
        public void track( final String event, final String templateParams ) {
            AdLog.i( "AdvClientAPI - track" );
            AdLog.i( "track event " + event + " params " + templateParams );
            if( TextUtils.isEmpty( event ) || UNDEFINED.equals( event ) ) {
                AdLog.e( "No event / url in track action" );
            } else {
                new Handler( Looper.getMainLooper() ).post( new Runnable()
                {
                    @Override
                    public void run() {
                        if( bannerRef.get() != null ) {
                            WebViewBannerImplementation banner = bannerRef.get();
                            // A full URL is tracked directly; any other value is taken as an event
                            // name and looked up in the request's tracking events.
                            if( URLUtil.isValidUrl( event ) ) {
                                TrackingManager.getInstance().track( AdvClientApi.formatUrlWithTemplateParameters( event,
                                        banner.getRequest().getImpressionTimestamp(), templateParams ) );
                            } else {
                                HashMap<String, ArrayList<String>> allEvents = banner.getRequest().getTrackingEvents();
                                // The first key equal to the event fires all of its URLs and
                                // returns, so the error below is logged only when no key matched
                                // or the matching list was null.
                                for( String key : allEvents.keySet() ) {
                                    if( event.equals( key ) && allEvents.get( key ) != null ) {
                                        for( String trackingUrl : allEvents.get( key ) ) {
                                            TrackingManager.getInstance().track( AdvClientApi.formatUrlWithTemplateParameters( trackingUrl,
                                                    banner.getRequest().getImpressionTimestamp(), templateParams ) );
                                        }
                                        return;
                                    }
                                }
                                AdLog.e( "No tracking urls found for event '" + event + "'" );
                            }
                        }
                    }
                } );
            }
        }
    }

    private static class WebViewBannerWebViewClient extends WebViewClient {
        private WeakReference<WebViewBannerImplementation> view;

        public WebViewBannerWebViewClient( WebViewBannerImplementation view ) {
            this.view = new WeakReference<WebViewBannerImplementation>( view );
        }

        @Override
        public void onPageFinished( WebView webView, String s ) {
            if( view.get() != null ) {
                WebViewBannerImplementation banner = view.get();
                // A page can finish loading more than once, for example after later loads, so only
                // the first finish counts.
                if( !banner.finishedFirstTime ) {
                    banner.finishedFirstTime = true;
                    // Auto-shows only new-version private pages that did not ask to wait:
                    // old-version pages show on setConfig, shared ones were shown in
                    // displayAdContent, and waiting pages show on bannerLoaded.
                    if( !banner.getRequest().isOldVersion() && ( banner.webViewAdvClientApi != null ) && !banner.webViewAdvClientApi.waitUntilLoaded ) {
                        banner.showBanner();
                    }
                }
            }
        }

        @Override
        public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
            AdLog.w( description );
            // Stops the timeout so that no fill is not reported on top of the failure, then tells
            // the controller the content failed.
            if( this.view.get() != null ) {
                this.view.get().removeTimeoutCallback();
                this.view.get().getAdController().failedToShowContent( this.view.get().getRequest() );
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading( WebView webView, String s ) {
            AdLog.v( "Loading url " + s );
            if( view.get() != null ) {
                WebViewBannerImplementation banner = view.get();
                // Three URL shapes are handled here and return true so the web view does not
                // navigate; any other URL, or a collected banner, falls to the default handling.
                if( s.contains( "click.cgi" ) ) {
                    // With a config, the config's default link is opened instead of the clicked
                    // URL.
                    if( view.get().bannerConfig != null ) {
                        view.get().bannerWithBannerConfigClicked();
                    } else {
                        banner.getAdController().openActivityUrl( s );
                        banner.getAdController().finishBanner();
                    }
                    return true;
                } else if( s.contains( "js-call://action/open/" ) ) {
                    Uri uri = Uri.parse( s );
                    String goToUrl = uri.getQueryParameter( "url" );
                    if( !TextUtils.isEmpty( goToUrl ) ) {
                        if( !goToUrl.startsWith( "http://" ) && !goToUrl.startsWith( "https://" ) ) {
                            goToUrl = "http://" + goToUrl;
                        }
                        banner.getAdController().openActivityUrl( goToUrl );
                    } else {
                        // A missing url parameter is treated as a server error.
                        banner.getAdController().setErrorState( Error.SERVER_ERROR );
                        AdLog.w( "Failed to open click url " + s );
                    }
                    return true;
                } else if( s.contains( "js-call://action/hideBanner" ) ) {
                    banner.closeBanner( false );
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading( webView, s );
        }
    }

    private void bannerWithBannerConfigClicked() {
        // Menu configs do nothing here. Otherwise the default link opens, but the close is tracked
        // with code 0 and the banner closed only when a stat URL exists, so without one the banner
        // stays up.
        if( !bannerConfig.isMenu() ) {
            getAdController().openActivityUrl( bannerConfig.getDefaultLink() );
            if( !TextUtils.isEmpty( bannerConfig.getStatUrl() ) ) {
                trackCloseOldBanner( 0 );
                if( getAdController() != null ) {
                    getAdController().closeBanner( false );
                }
            }
        }
    }

    private void trackCloseOldBanner( int closeCode ) {
        // Nothing is tracked when there is no config or no stat URL.
        String trackingUrl = bannerConfig != null ? bannerConfig.getStatUrl() : null;
        if( trackingUrl != null ) {
            // {time} becomes the current epoch milliseconds minus the config's start timestamp,
            // for example 4500 - 1000 gives "3500"; {end_code} becomes the close code, such as 0
            // from a config click.
            trackingUrl = trackingUrl.replace( "{time}", Long.toString( new Date().getTime() - bannerConfig.getStartTimestamp() ) );
            trackingUrl = trackingUrl.replace( "{end_code}", Integer.toString( closeCode ) );
            TrackingManager.getInstance().track( trackingUrl );
        }
    }

    @Override
    protected void clearAdContent() {
        // Stops any load and clears the cache; clearCache(true) also removes files on disk, and
        // the WebView cache is shared by all of the application's web views.
        removeTimeoutCallback();
        if( webView != null ) {
            webView.stopLoading();
            webView.clearCache( true );
        }
    }

    @Override
    @SuppressLint( "NewApi" )
    protected void onResume() {
        super.onResume();
        // Reattaches the ad view that onPause detached.
        webView.setAdView( getAdView() );
        // WebView.onResume exists only from API 11, so older versions skip it.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            webView.onResume();
        }
        // After a pause the private page was blanked, so it is reloaded; the shared page was left
        // alone and is not reloaded. Old-version requests restart the timeout.
        if( getAdView().isPaused() ) {
            if( sharedWebView == null ) {
                String html = AdvClientApi.injectJavascriptProxy( getRequest().getAdContent() );
                webView.loadDataWithBaseURL( getRequest().getAdUrl(), html, "text/html", "UTF-8", null );
                webView.loadUrl( "javascript:iv_initStat()" );
            }
            if( getRequest().isOldVersion() ) {
                timeoutRunnable = new OldBannerTimeoutRunnable( this );
                timeoutHandler.postDelayed( timeoutRunnable, 1000L );
            }
        }
    }

    @Override
    @SuppressLint( "NewApi" )
    protected void onPause() {
        super.onPause();
        // Stops the timeout so that no fill is not reported while paused.
        removeTimeoutCallback();
        webView.setAdView( null );
        if( sharedWebView == null ) {
            // Blanking the private page stops its scripts and media; a shared page is left for its
            // other users.
            webView.loadData( "<html><head></head><body></body></html>", "text/html", "UTF-8" );
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            webView.onPause();
        }
    }

    @Override
    void onDestroy() {
        super.onDestroy();
        // Detaches the clients so that no callback reaches a destroyed banner; only a private web
        // view is destroyed, and a shared one stays with its holder.
        removeTimeoutCallback();
        webView.setAdView( null );
        webView.setWebChromeClient( null );
        webView.setWebViewClient( null );
        if( sharedWebView == null ) {
            webView.destroy();
        }
        sharedWebView = null;
    }

    // Re-posts itself every second; after ten ticks without a config the banner is treated as no fill.
    private static class OldBannerTimeoutRunnable implements Runnable {
        private WeakReference<WebViewBannerImplementation> bannerRef;
        private int ticker;

        public OldBannerTimeoutRunnable( WebViewBannerImplementation bannerView ) {
            this.bannerRef = new WeakReference<WebViewBannerImplementation>( bannerView );
        }

        public void run() {
            // Counts runs: the first comes about one second after posting, and the tenth sets
            // NO_FILL and stops re-posting; the same instance is re-posted, so removeCallbacks
            // with it cancels whichever run is pending.
            ticker++;
            if( ticker == 10 ) {
                if( bannerRef.get() != null ) {
                    bannerRef.get().getAdController().setErrorState( Error.NO_FILL );
                }
            } else {
                timeoutHandler.postDelayed( this, 1000L );
            }
        }
    }

    @Override
    void closeBanner( boolean auto ) {
        // Stops the timeout before closing, so that a closed old-version banner cannot later be
        // reported as no fill.
        removeTimeoutCallback();
        getAdController().closeBanner( auto );
    }

    private void removeTimeoutCallback() {
        if( timeoutRunnable != null ) {
            timeoutHandler.removeCallbacks( timeoutRunnable );
        }
        // Clearing the reference turns later calls into no-ops, even when nothing was pending.
        timeoutRunnable = null;
    }

    private void showBanner() {
        // Reports the content to the controller, records the impression, then runs the base
        // class's own showing step, the same three steps that setConfig and the shared branch of
        // displayAdContent use.
        getAdController().contentIsShowing();
        getRequest().impression();
        contentIsShowing();
    }
}
