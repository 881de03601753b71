/*
 * Carries interstitial lifecycle events from an interstitial's activity to the listener of the
 * Interstitial that opened it, through LocalBroadcastManager. register creates a receiver with a
 * per-instance action string and registers it only when the interstitial has a listener. The
 * activity side must get that string in its launch intent under INTENT_PARAM_ACTION, because the
 * static send methods read it back from the activity's intent to address their broadcasts.
 * onReceive turns each event into a listener callback, and ending events also destroy the
 * interstitial.
 */
package com.zalvotix.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.net.URL;

/**
 * The class is based on LocalBroadcastManager
 *
 * Interstitial events are sent as local broadcasts and delivered
 * to the listener of the registered Interstitial instance.
 *
 */
class InterstitialEventBroadcastReceiver extends BroadcastReceiver {

    private static final String INTENT_PARAM_EVENT = "INTENT_PARAM_EVENT";
    private static final String INTENT_PARAM_ERROR = "INTENT_PARAM_ERROR";
    private static final String INTENT_PARAM_LEAVE_URL = "INTENT_PARAM_LEAVE_URL";
    static final String INTENT_PARAM_ACTION = "INTENT_PARAM_ACTION";

    /**
     * Each receiver listens to this action followed by its own number, which the activity gets in
     * INTENT_PARAM_ACTION, so a receiver gets only the events of its own interstitial's activity.
     */
    private static final String ACTION = "com.zalvotix.sdk.InterstitialEventBroadcastReceiver.ACTION";

    /**
     * Each event travels as a Serializable extra under INTENT_PARAM_EVENT, and onReceive switches
     * on it.
     */
    public enum Event {
        RECEIVE_AD,
        SHOW_AD,
        SKIP_AD,
        WILL_RETURN_TO_APPLICATION,
        WILL_LEAVE_APPLICATION_WITH_URL,
        FAIL_WITH_ERROR,
        FINISHED,
        DESTROY
    }

    /**
     * sendBroadcastSync runs the matching receivers before returning, while sendError and
     * sendLeaveOnUrl only queue their broadcasts.
     */
    static void sendEvent(Context context, Event event){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        Intent intent = getIntent(context, event);
        localBroadcastManager.sendBroadcastSync(intent);
    }

    /**
     * The error goes as a Serializable extra; onReceive uses SERVER_ERROR only when this extra is
     * absent.
     */
    static void sendError(Context context, Error error){
        Intent intent = getIntent(context, Event.FAIL_WITH_ERROR);
        intent.putExtra(INTENT_PARAM_ERROR, error);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    static void sendLeaveOnUrl(Context context, URL url){
        Intent intent = getIntent(context, Event.WILL_LEAVE_APPLICATION_WITH_URL);
        intent.putExtra(INTENT_PARAM_LEAVE_URL, url);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(intent);
    }

    private static Intent getIntent(Context context, Event event) {
        // The context must be an Activity whose launch intent carries a receiver's action string,
        // for example ACTION + ".1"; any other context fails this cast with ClassCastException.
        Intent intent = new Intent(((Activity) context).getIntent().getStringExtra(INTENT_PARAM_ACTION));
        intent.putExtra(INTENT_PARAM_EVENT, event);
        return intent;
    }

    private Interstitial interstitial;

    /**
     * lastId is shared by every instance and is incremented before use, so within one process the
     * first receiver gets suffix ".1" and the second gets ".2".
     */
    private static int lastId;
    final String action = ACTION + "." + (++lastId);

    /**
     * When the interstitial has no listener this returns null and registers nothing, so callers
     * must check the result before calling unregister on it.
     */
    static InterstitialEventBroadcastReceiver register(Context context, Interstitial interstitial){
        if(interstitial.getListener() != null) {
            InterstitialEventBroadcastReceiver receiver = new InterstitialEventBroadcastReceiver(interstitial);
            IntentFilter filter = new IntentFilter(receiver.action);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.registerReceiver(receiver, filter);
            return receiver;
        }
        return null;
    }

    void unregister(Context context) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.unregisterReceiver(this);
    }

    InterstitialEventBroadcastReceiver(Interstitial interstitial){
        this.interstitial = interstitial;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Event event = (Event) intent.getSerializableExtra(INTENT_PARAM_EVENT);
        // SKIP_AD, FAIL_WITH_ERROR, WILL_LEAVE_APPLICATION_WITH_URL, FINISHED and DESTROY all end
        // with destroy(); RECEIVE_AD, SHOW_AD and WILL_RETURN_TO_APPLICATION keep the interstitial
        // alive.
        switch(event) {
            case RECEIVE_AD:
                interstitial.getListener().onInterstitialReceiveAd(interstitial);
                break;
            case SHOW_AD:
                interstitial.getListener().onInterstitialShowAd(interstitial);
                break;
            case SKIP_AD:
                interstitial.getListener().onInterstitialSkipAd(interstitial);
                interstitial.destroy();
                break;
            case FAIL_WITH_ERROR:
                // This default applies when the broadcast has no error extra.
                Error error = Error.SERVER_ERROR;
                if(intent.hasExtra(INTENT_PARAM_ERROR)){
                    error = (Error) intent.getSerializableExtra(INTENT_PARAM_ERROR);
                }
                interstitial.getListener().onInterstitialFailWithError(interstitial, error);
                interstitial.destroy();
                break;
            case WILL_LEAVE_APPLICATION_WITH_URL:
                // url stays null when the extra is missing, and the listener receives that null.
                URL url = null;
                if(intent.hasExtra(INTENT_PARAM_LEAVE_URL)){
                    url = (URL) intent.getSerializableExtra(INTENT_PARAM_LEAVE_URL);
                }
                interstitial.getListener().onInterstitialWillLeaveApplicationWithUrl(interstitial, url);
                interstitial.destroy();
                break;
            case WILL_RETURN_TO_APPLICATION:
                interstitial.getListener().onInterstitialWillReturnToApplication(interstitial);
                break;
            case FINISHED:
                interstitial.getListener().onInterstitialDidFinishAd(interstitial);
                interstitial.destroy();
                break;
            case DESTROY:
                interstitial.destroy();
                break;
        }
    }
}
