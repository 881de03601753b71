/*
 * Plays a video ad full-size inside the banner, with a skip countdown label pinned to the
 * bottom-right corner. displayAdContent points the VideoView at a cached file or the ad URL and
 * starts it from the saved position. onPrepared records the impression and derives the remaining
 * skip time from the VAST skip offset, then skipRunnable counts it down once a second until the
 * manual close button appears and is wired to skip(). A touch on the prepared video opens the
 * click-through, an error reports the content as failed, and completion closes the banner. The
 * playback position survives pause and instance-state saving through currentPosition.
 */
package com.zalvotix.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.concurrent.TimeUnit;

class VideoViewBannerImplementation extends BannerViewImplementation
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private VideoView videoView;
    private TextView skipTextView;

    public VideoViewBannerImplementation(
            Context context, AdView adView) {
        super(context, adView);

        skipTextView = new TextView(getContext());
        skipTextView.setTextColor(Color.BLACK);
        skipTextView.setTextSize(12);
        skipTextView.setPadding(DIP.toPX(7), DIP.toPX(2), DIP.toPX(7), DIP.toPX(2));
        ColorDrawable cd = new ColorDrawable(Color.parseColor("#66ffffff"));
        skipTextView.setBackgroundDrawable(cd);
        // Stays hidden until skipRunnable has a positive number of whole seconds to show.
        skipTextView.setVisibility(GONE);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The slim video type gets a 2-unit margin instead of 10, so the label takes less room in
        // the smaller banner.
        buttonParams.bottomMargin = DIP.toDP(getAdView().getAdType() == AdType.VIDEO_SLIM ? 2 : 10);
        buttonParams.rightMargin = DIP.toDP(getAdView().getAdType() == AdType.VIDEO_SLIM ? 2 : 10);


        videoView = new InterceptVideoView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        addView(videoView, params);
        addView(skipTextView, buttonParams);

        videoView.setClickable(true);
        videoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                click();
            }
        });

    }

    // Treats a touch-down on the prepared video as an ad click.
    private class InterceptVideoView extends VideoView {

        public InterceptVideoView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (prepared) {
                    VideoViewBannerImplementation.this.click();
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Playback position in milliseconds: it is the seek target on each display, it is subtracted
     * from the VAST skip offset, and it is saved with the view state.
     */
    private int currentPosition;
    /**
     * Set only by onPrepared and cleared on new content, on clearing and on a click, so touches on
     * a video that is still loading or was just clicked do nothing.
     */
    private boolean prepared;

    @Override
    protected void displayAdContent(Request request, AdController adController) {
        super.displayAdContent(request, adController);

        // A fresh source must prepare again before touches count as clicks.
        prepared = false;

        adController.contentIsShowing();

        // A cached file is preferred, and the URL is used only when no file was downloaded.
        if (request.getVideoFile() != null) {
            AdLog.v(getClass() + " starting playing from cached file " + request.getVideoFile().getAbsolutePath());
            videoView.setVideoPath(request.getVideoFile().getAbsolutePath());

        } else {
            AdLog.v(getClass() + " starting playing from URL " + request.getAdUrl());
            videoView.setVideoURI(Uri.parse(request.getAdUrl()));
        }

        // Seeking before start resumes at the saved position, which is 0 on a first display.
        videoView.seekTo(currentPosition);
        videoView.start();
        AdLog.i("Current position " + currentPosition);
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeCallbacks(skipRunnable);

        // The position is only updated while the player is actually playing, so an already paused
        // player keeps the last saved value. It is read before the player is paused below.
        // Exceptions from a player in an unusable state are swallowed.
        if (mediaPlayer != null)
            try {
                if (mediaPlayer.isPlaying())
                    currentPosition = mediaPlayer.getCurrentPosition();
            } catch (Exception ignore){

            }
        else
            currentPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the VideoView that onPause paused.
        videoView.resume();
    }


    @Override
    void clearAdContent() {
        super.clearAdContent();
        // Stops the player, so a later completion or error from the old source cannot close the
        // banner or report a failure.
        videoView.stopPlayback();
        prepared = false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        getAdController().failedToShowContent(getRequest());
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Passes true, the same flag closeBanner forwards as auto, marking a close caused by the
        // video ending.
        getAdController().closeBanner(true);
    }

    /**
     * Kept from the first onPrepared so onPause can read the exact position; before that, onPause
     * falls back to the VideoView.
     */
    private MediaPlayer mediaPlayer;

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mediaPlayer = mp;

        // Prepared can fire again after a resume, and removing the pending tick keeps two
        // countdowns from running at once.
        removeCallbacks(skipRunnable);

        getRequest().impression();

        skipTextView.setOnClickListener(null);

        // Only the time still to play counts: a VAST offset of 15000 ms with 5000 ms already
        // watched leaves 10000. Without a VAST document, skipOffset keeps its previous value.
        if (getRequest().getVastDocument() != null)
            skipOffset = getRequest().getVastDocument().getInline().getLinear().getSkipOffset() - currentPosition;

        if (skipOffset > 0) {
            // The conversion truncates, so 10500 ms is logged as 10 seconds.
            AdLog.i("Skip button will appear in " + TimeUnit.SECONDS.convert(skipOffset, TimeUnit.MILLISECONDS) + " seconds");
            // The first tick comes one second after preparing, and each tick takes 1000 ms off
            // skipOffset.
            postDelayed(skipRunnable, 1000);

        }

        contentIsShowing();
    }

    private void skip() {
        clearAdContent();
        // Reports the skip to the VAST tracking before the controller handles it.
        getRequest().getVastDocument().getInline().getLinear().trackEvent("skip");
        getAdController().onSkip();
    }

    private void click() {
        // Playback stops and prepared is cleared before the click-through opens, so later touches
        // do not fire further clicks. A video without a VAST document has no VAST clicks.
        videoView.stopPlayback();
        prepared = false;
        VASTVideoClicks clicks = getRequest().getVastDocument() != null
                ? getRequest().getVastDocument().getInline().getLinear().getClicks() : null;
        if (clicks != null) {
            getAdController().openActivityUrl(clicks.getClickThrough());
            clicks.track();
        } else {
            AdLog.w("No VideoClicks in VAST");
        }
        getAdView().onClick();
    }

    private long skipOffset;


    private Runnable skipRunnable = new Runnable() {
        @Override
        public void run() {
            // Starting from 10000, the ticks show 9 down to 1, and on the tenth tick seconds is 0.
            // The label is then hidden and the close button is shown, ten seconds after preparing.
            skipOffset -= 1000;

            if (skipTextView != null) {
                long seconds = TimeUnit.SECONDS.convert(skipOffset, TimeUnit.MILLISECONDS);
                if (seconds > 0) {
                    skipTextView.setVisibility(VISIBLE);
                    skipTextView.setText(Strings.CAN_SKIP_AFTER + " " + seconds);
                    postDelayed(this, 1000);
                } else {
                    skipTextView.setVisibility(GONE);
                    showManualCloseButton();
                    // The close button now skips the ad instead of only closing it.
                    manualCloseButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            skip();
                            skipTextView.setVisibility(GONE);
                        }
                    });
                }
            }
        }
    };


    @Override
    void closeBanner(boolean auto) {
        // Playback and the countdown stop before the controller is told, so no late tick or
        // completion follows the close.
        videoView.stopPlayback();
        removeCallbacks(skipRunnable);
        getAdController().closeBanner(auto);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Only the position is saved, and the player itself is rebuilt from the request when the
        // ad is shown again.
        ss.currentPosition = currentPosition;

        return ss;
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        currentPosition = ss.currentPosition;
        // Seeks at once. displayAdContent also seeks to this value when the ad is shown again.
        videoView.seekTo(currentPosition);
    }

    static class SavedState extends BaseSavedState {
        int currentPosition;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            // Must read in the same order writeToParcel writes: the parent state first, then the
            // int.
            currentPosition = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(currentPosition);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
