/*
 * Shows one ad at a time inside a RelativeLayout: a banner child, either web or video, plus a
 * watermark pinned to the bottom-left corner. The inner AdViewAdController runs the ad's state and
 * calls back into this view's package-private hooks (onShowAd, onUpdateUI, onClearCurrentBanner
 * and others), which in turn notify the listener. Callers must initialize the SDK and call
 * setAdType before loadRequest. Measuring sizes the banner from the ad type's dimensions,
 * overridden by the request's size and limited by the request's upscale and downscale bounds.
 * Saved state keeps the leave URL, the paused flag and the controller, marshalled to bytes and
 * rebound to the new view on restore.
 */
package com.zalvotix.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URL;

/**
 * Standart view for showing banner and video ads.
 * <p/>
 * Use {@link #setAdViewListener(AdViewListener)} to get events. Pass the {@link android.app.Activity}
 * lifecycle callbacks into AdView with {@link #onResume()}, {@link #onPause()} and {@link #onDestroy()}.
 */
public class AdView extends RelativeLayout
{
	/**
	 * Set by loadRequest or copied from the restored controller; onShowAd, performOnMeasure and
	 * onClick read this field.
	 */
	Request request;
	/**
	 * Mirrors the controller's ad type; onShowAd and performOnMeasure read this copy, so it must
	 * be set whenever the controller's type is set or restored.
	 */
	AdType adType;
	/**
	 * Non-null only between the ad sending the user out with a URL and the next onResume, which
	 * reports the return once.
	 */
	URL leaveURL;
	Integer sharedWebViewId;

	private AdViewListener listener;

	/**
	 * The single banner child; onShowAd replaces it, and onDestroy sets it to null.
	 */
	private BannerViewImplementation currentBanner;
	private WatermarkView watermark;
	AdViewAdController adController = new AdViewAdController(this);

	/**
	 * Set by onPause, by checkIfPaused and by state restore; cleared by onResume, and by onMeasure
	 * when a banner is present.
	 */
	private boolean paused;

	public AdView(Context context)
	{
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);

	}

	public AdView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// In the layout editor no ads run: a grey placeholder with the class name stands in, the
		// type defaults to the standard banner, and no watermark is created.
		if (isInEditMode())
		{
			adType = AdType.BANNER_STANDART;

			this.setBackgroundColor(Color.parseColor("#CCCCCC"));

			TextView textView = new TextView(getContext());
			textView.setText(this.getClass().getSimpleName());
			textView.setGravity(Gravity.CENTER);

			this.addView(textView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
			        RelativeLayout.LayoutParams.MATCH_PARENT));

		}
		else
		{
			watermark = new WatermarkView(context);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
			        RelativeLayout.LayoutParams.WRAP_CONTENT);

			params.addRule(ALIGN_PARENT_BOTTOM);
			params.addRule(ALIGN_PARENT_LEFT);

			this.addView(watermark, params);
		}
	}

	/**
	 * Every banner child gets this same id, since only one is attached at a time.
	 */
	private static final int BANNER_ID = 100;

	/**
	 * Sets {@link AdViewListener} to get callbacks of ad state
	 * 
	 * @param listener
	 */
	public void setAdViewListener(AdViewListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Load {@link Request}
	 * 
	 * @param request
	 * @throws IllegalStateException if SDK wasn't initialized
	 * @throws RuntimeException if adType wasn't already set
	 * @throws RuntimeException if request is null
	 */
	public void loadRequest(Request request)
	{
		// Checks run in order: SDK initialized, then ad type set, then a non-null request; any
		// failure throws before the view's state changes.
		if (!AdManager.getInstance().isInitialized())
			throw new IllegalStateException("You must initialize SDK before loading ads");

		if (adController.getAdType() == null)
			throw new RuntimeException("adType is not set for " + this.getClass().getSimpleName());

		if (request == null)
			throw new RuntimeException("request cannot be null");

		// Stored before the controller loads it, because the callbacks that follow read this
		// field.
		this.request = request;
		adController.loadRequest(request);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Detaching from the window counts as a pause; if onPause was never called, checkIfPaused
		// logs an error and sets the flag.
		checkIfPaused();
	}

	/**
	 * Resumes AdView on {@link android.app.Activity#onResume()} event
	 */
	public void onResume()
	{
		if (isCurrentBannerAttached())
			currentBanner.onResume();

		// A pending leave URL means the ad took the user out of the app; clearing it makes the
		// return callback fire only once.
		if (listener != null && leaveURL != null)
		{
			listener.onAdViewWillReturnToApplication(this);
			leaveURL = null;
		}

		paused = false;
	}

	/**
	 * Pauses AdView on {@link android.app.Activity#onPause()} event
	 */
	public void onPause()
	{
		paused = true;

		if (isCurrentBannerAttached())
			currentBanner.onPause();
	}

	/**
	 * Call it on {@link android.app.Activity#onDestroy()} event.<br>
	 * It removes the current banner and clears references to prevent memory leaks
	 */
	public void onDestroy()
	{
		// unbindDrawables(this) removes every child, the watermark included, so the banner is
		// usually detached by the time removeView is reached; the index check guards that call.
		if (currentBanner != null)
		{
			unbindDrawables(this);

			currentBanner.onDestroy();

			if (indexOfChild(currentBanner) != -1)
				removeView(currentBanner);

			currentBanner = null;
		}
	}

	/**
	 * @param adType Sets adType
	 * @throws NullPointerException if adType is null
	 * @throws UnsupportedOperationException if adType is {@link AdType#BANNER_FULLSCREEN} or
	 *             {@link AdType#VIDEO_FULLSCREEN}. Use {@link Interstitial} for fullscreen banners
	 */
	public void setAdType(AdType adType)
	{
		if (adType == null)
			throw new NullPointerException("adType cannot be null");

		// Fullscreen types are refused here; only Interstitial handles them.
		if (adType == AdType.BANNER_FULLSCREEN || adType == AdType.VIDEO_FULLSCREEN)
		{
			throw new UnsupportedOperationException(this.getClass().getSimpleName() + " doesn't support "
			        + AdType.class.getSimpleName() + "." + adType.toString() + ". Use " + Interstitial.class.getSimpleName()
			        + " instead.");
		}

		this.adType = adType;
		adController.setAdType(adType);
	}

	void setAdUnitId(String adUnitId)
	{
		adController.setAdUnitId(adUnitId);
	}

	/**
	 * @return AdType
	 */
	public AdType getAdType()
	{
		return adController.getAdType();
	}

	/**
	 * @param adPlace String that defines within what view ad is shown
	 */
	public void setAdPlace(String adPlace)
	{
		adController.setAdPlace(adPlace);
	}

	/**
	 * @return Previousely set adPlace, null otherwise
	 */
	public String getAdPlace()
	{
		return adController.getAdPlace();
	}

	void onUpdateUI()
	{
		// requestLayout reruns onMeasure, which sizes the banner; the listener hears about the
		// shown ad only while the controller is in SHOWING.
		requestLayout(); // Updating layout size for measure calculation

		if (adController.getState() == AdController.State.SHOWING && listener != null)
			listener.onAdViewShowAd(this);
	}

	void onShowAd()
	{
		// Any previous banner is dropped before a fresh one of the matching media type is built.
		if (isCurrentBannerAttached())
			removeView(currentBanner);

		if (adType.getMediaType() == MediaType.BANNER_AD)
			currentBanner = new WebViewBannerImplementation(getContext(), this);
		else currentBanner = new VideoViewBannerImplementation(getContext(), this);

		// Minimum size is the size of the ad type
		setMinimumWidth(DIP.toPX(adType.getWidth()));
		setMinimumHeight(DIP.toPX(adType.getHeight()));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
		        RelativeLayout.LayoutParams.MATCH_PARENT);

		currentBanner.setId(BANNER_ID);
		this.addView(currentBanner, params);

		// Content is displayed only after the banner is added, so it is already attached to this
		// view.
		currentBanner.displayAdContent(request, adController);

		// Bring watermark to front so advertisement won't cover it
		bringChildToFront(watermark);
	}

	void onLeaveWithUrl(URL url)
	{
		// Kept so onResume can report the user's return.
		leaveURL = url;
		if (listener != null)
			listener.onAdViewWillLeaveApplicationWithUrl(this, leaveURL);
	}

	void onClearCurrentBanner()
	{
		if (isCurrentBannerAttached())
		{
			currentBanner.clearAdContent();
			this.removeView(currentBanner);
		}

		// Clearing the banner reports a finished ad only when the controller is in FINISHED.
		if (adController.getState() == AdController.State.FINISHED && listener != null)
			listener.onAdViewDidFinishAd(this);
	}

	void onAdReceived()
	{
		if (listener != null)
			listener.onAdViewReceiveAd(this);
	}

	void onError(Error error)
	{
		if (listener != null)
			listener.onAdViewFailWithError(this, error);
	}

	void onClick()
	{
		// The banner is finished first, then the click is recorded on the request and its click
		// URL opened; request was set by loadRequest or restore.
		adController.finishBanner();
		request.click();
		adController.openActivityUrl(request.getClickUrl());
	}

	void onSkip()
	{
		// The listener hears about the skip before the banner is cleared and removed.
		if (listener != null)
			listener.onAdViewSkipAd(this);

		if (isCurrentBannerAttached())
		{
			currentBanner.clearAdContent();
			this.removeView(currentBanner);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Being measured while still paused with a banner means onResume was never called; the
		// error is logged once and the flag cleared.
		if (paused && currentBanner != null)
		{
			AdLog.e("You haven't called " + AdView.class.getSimpleName() + " onResume() method for " + AdView.class.getSimpleName()
			        + " with id " + this.getId());
			paused = false;
		}

		int measuredWidth = 0;
		int measuredHeight = 0;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// The incoming measure modes are ignored here; they are only reattached to the new sizes
		// so super measures the banner against them, after which setMeasuredDimension overrides
		// what super computed.
		int[] measureSizes = performOnMeasure(widthSize, heightSize);

		measuredWidth = measureSizes[0];
		measuredHeight = measureSizes[1];

		AdLog.d(this.getClass().getSimpleName() + " measured size = " + measuredWidth + " " + measuredHeight);

		super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, widthMode),
		        MeasureSpec.makeMeasureSpec(measuredHeight, heightMode));

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	int[] performOnMeasure(int widthSize, int heightSize)
	{
		int measuredWidth = widthSize;
		int measuredHeight = heightSize;

		// && binds tighter than ||, so sizing runs when showing with an attached banner, or in
		// edit mode; otherwise both sizes are zero.
		if (adController.getState() == AdController.State.SHOWING && isCurrentBannerAttached() || isInEditMode())
		{
			AdLog.i("==========Measure of view with id " + this.getId() + " ==========");
			// Ad size comes from the ad type, overridden by the request size if set,
			// then it is fitted to the view bounds within the request's upscale and downscale limits

			int widthDimension = DIP.toPX(adType.getWidth());
			int heightDimension = DIP.toPX(adType.getHeight());

			if (request != null)
			{
				if (request.getWidth() != 0)
					widthDimension = DIP.toPX(request.getWidth());
				if (request.getHeight() != 0)
					heightDimension = DIP.toPX(request.getHeight());
			}

			// A positive explicit layout size replaces the parent's offered size; MATCH_PARENT and
			// WRAP_CONTENT keep the spec size for now.
			ViewGroup.LayoutParams params = this.getLayoutParams();

			if (params.width > 0)
				measuredWidth = params.width;
			if (params.height > 0)
				measuredHeight = params.height;

			AdLog.i("measuredWidth = " + measuredWidth + " measuredHeight = " + measuredHeight);
			AdLog.i("width = " + widthDimension + " height = " + heightDimension);

			// The ratios use the size before WRAP_CONTENT is swapped for the ad size. Example: ad
			// width 640 px, parent offers 1080, so upscaleWidth is 1.6875.
			float upscaleWidth = (float) measuredWidth / (float) widthDimension;
			float upscaleHeight = (float) measuredHeight / (float) heightDimension;

			if (params.width == LayoutParams.WRAP_CONTENT)
				measuredWidth = widthDimension;

			if (params.height == LayoutParams.WRAP_CONTENT)
				measuredHeight = heightDimension;

			// checking width at first
			if (measuredWidth > widthDimension)
			{
				// In the editor an explicit width is kept, WRAP_CONTENT falls back to the ad
				// width, and MATCH_PARENT keeps the offered width.
				if (isInEditMode())
				{
					if (params.width != LayoutParams.MATCH_PARENT)
					{
						measuredWidth = (params.width > 0) ? params.width : widthDimension;
					}
				}
				else
				{
					AdLog.i("AdView width " + measuredWidth + " is bigger than minimum width " + widthDimension);

					// Only a fixed request width or a video is capped. Example: width 1080, ad
					// 640, max upscale 1.5: 1.6875 > 1.5, so the width becomes round(640 * 1.5) =
					// 960; a stretchable web banner keeps 1080.
					if (request.getWidth() > 0 || adType.getMediaType() == MediaType.VIDEO_AD)
					{
						AdLog.i("Request is not strechable on width it is scaled to " + upscaleWidth + ", request max upscale is "
						        + request.getMaxUpscale());

						if (upscaleWidth > request.getMaxUpscale())
						{
							measuredWidth = Math.round(widthDimension * request.getMaxUpscale());
							AdLog.i("AdView width > maxUpscale, limiting size to " + measuredWidth);
						}
					}
					else AdLog.i("Request is strechable on width - using view width " + measuredWidth);
				}
			}

			// Height follows the same rules as width.
			if (measuredHeight > heightDimension)
			{
				if (isInEditMode())
				{
					if (params.height != LayoutParams.MATCH_PARENT)
					{
						measuredHeight = (params.height > 0) ? params.height : heightDimension;
					}
				}
				else
				{
					AdLog.i("AdView height " + measuredHeight + " is bigger than minimum height " + heightDimension);

					if (request.getHeight() > 0 || adType.getMediaType() == MediaType.VIDEO_AD)
					{
						AdLog.i("Request is not strechable on height it is scaled to " + upscaleHeight
						        + ", request max upscale is " + request.getMaxUpscale());

						if (upscaleHeight > request.getMaxUpscale())
						{
							measuredHeight = Math.round(heightDimension * request.getMaxUpscale());
							AdLog.i("AdView height > maxUpscale, limiting size to " + measuredHeight);
						}
					}
					else AdLog.i("Request is strechable on height - using view height " + measuredHeight);
				}
			}

			// Below the ad width with a ratio under the request's minimum downscale: an explicit
			// width that small is an error; a smaller offered width is raised to the full ad
			// width. Example: ad 640, min downscale 0.8, explicit 400 gives 0.625 and fails;
			// offered 400 becomes 640; a ratio of 0.8 or more keeps the smaller width.
			if (measuredWidth < widthDimension)
			{
				AdLog.i("AdView width " + measuredWidth + " is lower than minimum width " + widthDimension);

				if (request != null)
				{
					if (upscaleWidth < request.getMinDownscale())
					{
						if (params.width > 0 && params.width < widthDimension)
						{
							AdLog.e("AdView specified width " + measuredWidth + " is lower than mimimum allowed "
							        + Math.round(request.getMinDownscale() * widthDimension));
							// The error state and failed impression are reported, and a zero size
							// hides the view; a width failure returns before height is checked.
							adController.setErrorState(Error.INVALID_AD_SIZE);
							request.impressionFailed();
							return new int[] { 0, 0 };
						}
						else
						{
							measuredWidth = widthDimension;
							AdLog.i("AdView width is limited to " + measuredWidth);
						}
					}
				}
			}

			// Height is checked the same way; request may be null only in edit mode, hence the
			// check.
			if (measuredHeight < heightDimension)
			{
				AdLog.i("AdView height " + measuredHeight + " is lower than minimum height " + heightDimension);

				if (request != null)
				{
					if (upscaleHeight < request.getMinDownscale())
					{
						if (params.height > 0 && params.height < heightDimension)
						{
							AdLog.e("AdView height " + measuredHeight + " is lower than mimimum allowed "
							        + Math.round(request.getMinDownscale() * heightDimension));
							adController.setErrorState(Error.INVALID_AD_SIZE);
							request.impressionFailed();
							return new int[] { 0, 0 };
						}
						else
						{
							measuredHeight = heightDimension;
							AdLog.i("AdView height is limited to " + measuredHeight);
						}
					}
				}
			}

			// The computed pixels replace the banner's MATCH_PARENT params, so the super.onMeasure
			// call in onMeasure lays the banner out at exactly this size.
			if (currentBanner != null)
			{
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentBanner.getLayoutParams();

				layoutParams.width = measuredWidth;
				layoutParams.height = measuredHeight;

				currentBanner.setLayoutParams(layoutParams);
			}

			AdLog.i("==========End of Measure==========");
		}
		else
		{
			measuredWidth = 0;
			measuredHeight = 0;
		}

		return new int[] { measuredWidth, measuredHeight };
	}

	private boolean isCurrentBannerAttached()
	{
		// Attached means still a child; after removeView the field can still hold the old banner.
		return currentBanner != null && indexOfChild(currentBanner) != -1;
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		// Saving state is also treated as a pause point.
		checkIfPaused();

		Parcelable superState = super.onSaveInstanceState();

		SavedState ss = new SavedState(superState);

		ss.leaveURL = leaveURL;
		ss.paused = paused;
		// The controller is marshalled to bytes here, taking a snapshot at save time.
		ss.setAdController(adController);

		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Foreign state is handed to super unchanged.
		if (!(state instanceof SavedState))
		{
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;

		super.onRestoreInstanceState(ss.getSuperState());

		// The rebuilt controller has no view until it is bound below; adType and request are then
		// copied from it, and updateState re-evaluates its state for this view.
		adController = ss.getAdContoller();

		leaveURL = ss.leaveURL;
		paused = ss.paused;

		if (adController != null)
		{
			adController.adView = this;
			adType = adController.getAdType();
			request = adController.getRequest();
			adController.updateState();
		}

	}

	/**
	 * Depth-first: each child's background callback is cleared before its group removes all
	 * children; groups that refuse removeAllViews throw UnsupportedOperationException, which is
	 * ignored.
	 */
	private void unbindDrawables(View view)
	{
		if (view.getBackground() != null)
		{
			AdLog.i("Unbinded drawable for view " + view.getClass().getSimpleName());
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try
			{
				((ViewGroup) view).removeAllViews();
			}
			catch (UnsupportedOperationException e)
			{
			}
		}
	}

	/**
	 * Marks the view paused and logs an error if onPause had not been called first.
	 */
	private void checkIfPaused()
	{
		if (!paused)
		{
			paused = true;
			AdLog.e("You haven't called " + AdView.class.getSimpleName() + " onPause() method for " + AdView.class.getSimpleName()
			        + " with id " + this.getId());
		}
	}

	boolean isPaused()
	{
		return paused;
	}

	/**
	 * Forwards controller events to the owning view, except onRequestLoaded, which starts loading
	 * the ad content directly.
	 */
	static class AdViewAdController extends AdController
	{
		private AdView adView;

		/**
		 * Used on restore; adView stays null until onRestoreInstanceState assigns it.
		 */
		AdViewAdController(Parcel in)
		{
			super(in);
		}

		public AdViewAdController(AdView adView)
		{
			this.adView = adView;
		}

		@Override
		protected void onUpdateUI()
		{
			adView.onUpdateUI();
		}

		@Override
		protected void onShowAd()
		{
			adView.onShowAd();
		}

		@Override
		protected void onLeaveWithUrl(URL leaveURL)
		{
			adView.onLeaveWithUrl(leaveURL);
		}

		@Override
		protected void onClearCurrentBanner()
		{
			adView.onClearCurrentBanner();
		}

		@Override
		protected void onAdReceived()
		{
			adView.onAdReceived();
		}

		@Override
		protected void onRequestLoaded()
		{
			loadAdContent();
		}

		@Override
		protected void onError(Error error)
		{
			adView.onError(error);
		}

		@Override
		protected void onSkip()
		{
			adView.onSkip();
		}
	}

	/**
	 * Parcel layout, written and read in the same order: the super state, the leave URL, a flag
	 * byte, then the controller bytes with their length when the flag is 1, and finally the paused
	 * byte.
	 */
	static private class SavedState extends View.BaseSavedState
	{
		URL leaveURL;
		byte[] adContollerData;
		boolean paused;

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		public SavedState(Parcel in)
		{
			super(in);

			leaveURL = (URL) in.readValue(URL.class.getClassLoader());

			// The length precedes the bytes so the array can be sized before readByteArray fills
			// it.
			if (in.readByte() == 1)
			{
				adContollerData = new byte[in.readInt()];
				in.readByteArray(adContollerData);
			}

			paused = in.readByte() == 1;
		}

		public void setAdController(AdViewAdController adController)
		{
			// A null controller is kept as null bytes, which writeToParcel records as flag 0.
			if (adController == null)
			{
				adContollerData = null;
			}
			else adContollerData = ParcelableUtil.marshall(adController);

		}

		public AdViewAdController getAdContoller()
		{
			if (adContollerData == null)
				return null;
			else
			{
				// Each call unmarshalls a new controller from the saved bytes.
				return new AdViewAdController(ParcelableUtil.unmarshall(adContollerData));
			}
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);

			// Saving data
			dest.writeValue(leaveURL);
			if (adContollerData != null)
			{
				dest.writeByte((byte) 1);
				dest.writeInt(adContollerData.length);
				dest.writeByteArray(adContollerData);
			}
			else dest.writeByte((byte) 0);

			dest.writeByte((byte) (paused ? 1 : 0));
		}

		/**
		 * Lets Android rebuild SavedState from a Parcel through the Parcel constructor.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}

}
