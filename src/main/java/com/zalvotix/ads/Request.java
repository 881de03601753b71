/*
 * Carries one ad from request to tracking. load builds the ad-server URL and reads the JSON
 * answer, loadAdContent fetches the page at the answer's url, and the tracking methods send the
 * answer's URLs for each event. Both loads do their network work in an AsyncTask and report to the
 * controller given to setAdController, which must be set before a load because onPostExecute calls
 * it. Parcelling keeps the answer, the page, the video file and the impression time, but not the
 * controller or the loading flag.
 */
package com.zalvotix.ads;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ad request and the ad the server answered with.
 */
public class Request implements Parcelable {

	private AdController adController;
	private boolean loading;

	private String adUrl;
	private String clickUrl;
	private String adContent;
	private int width;
	private int height;
	private float maxUpscale = 1;
	private float minDownscale = 1;
	private boolean oldVersion;
	private boolean interceptTouches;
	private HashMap<String, ArrayList<String>> trackingEvents = new HashMap<String, ArrayList<String>>();
	private VASTDocument vastDocument;
	private File videoFile;
	private long impressionTimestamp;

	public Request() {
	}

	// region Loading

	/**
	 * Asks the ad server for an ad off the main thread, then reports to the controller on the main
	 * thread: NO_FILL for an empty answer, SERVER_ERROR for any other failure.
	 */
	void load(final AdType adType, final String adUnitId, final String adPlace) {
		// Set before the task starts, so a caller sees the request as loading at once.
		loading = true;
		new AsyncTask<Void, Void, Error>() {
			@Override
			protected Error doInBackground(Void... params) {
				try {
					// Query order is the api version, then app_id, ad_type, ad_unit_id, ad_place
					// and device_id, each left out when empty; a null ad unit id, for example,
					// drops ad_unit_id entirely.
					StringBuilder url = new StringBuilder(AdManager.getApiUrl()).append("?api=").append(AdManager.getApiVersion());
					appendParameter(url, "app_id", AdManager.getInstance().getAppId());
					appendParameter(url, "ad_type", adType != null ? adType.name() : null);
					appendParameter(url, "ad_unit_id", adUnitId);
					appendParameter(url, "ad_place", adPlace);
					appendParameter(url, "device_id", UDID.bestId());
					String appIds = AdManager.getInstance().getAppIds();
					// The app ids string is appended as it is, without encoding, after its own
					// ampersand.
					if (!TextUtils.isEmpty(appIds)) {
						url.append('&').append(appIds);
					}

					String answer = fetch(url.toString());
					// A 204 arrives here as an empty string, and so does a 200 with an empty body;
					// both count as no fill, not as a server error.
					if (TextUtils.isEmpty(answer)) {
						return Error.NO_FILL;
					}
					readAnswer(new JSONObject(answer));
					return null;
				} catch (Exception e) {
					AdLog.e("Failed to load ad", e);
					return Error.SERVER_ERROR;
				}
			}

			@Override
			protected void onPostExecute(Error error) {
				// Runs on the main thread; the flag is cleared first, so the controller already
				// sees the request as not loading. A null error means the answer was read.
				loading = false;
				adController.requestLoaded(Request.this, error);
			}
		}.execute();
	}

	/**
	 * Fetches the banner page off the main thread and hands it to the controller.
	 */
	void loadAdContent() {
		loading = true;
		new AsyncTask<Void, Void, Error>() {
			@Override
			protected Error doInBackground(Void... params) {
				try {
					// A 204 page leaves adContent empty with no error; a failed fetch keeps the
					// earlier value, because the assignment never happens.
					adContent = fetch(adUrl);
					return null;
				} catch (Exception e) {
					AdLog.e("Failed to load ad content", e);
					return Error.SERVER_ERROR;
				}
			}

			@Override
			protected void onPostExecute(Error error) {
				loading = false;
				adController.contentLoaded(Request.this, error);
			}
		}.execute();
	}

	private static void appendParameter(StringBuilder url, String name, String value) throws IOException {
		// Null and empty values are left out rather than sent empty; other values are URL-encoded
		// as UTF-8, so a space becomes a plus sign.
		if (!TextUtils.isEmpty(value)) {
			url.append('&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
	}

	/**
	 * Returns the body, or an empty string for 204; any other status but 200 throws.
	 */
	private static String fetch(String url) throws IOException {
		AdLog.v("GET " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_NO_CONTENT) {
				return "";
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The body is copied in 4 KB chunks and decoded as UTF-8 only at the end, so a
			// character split across two chunks stays intact.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = input.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			input.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private void readAnswer(JSONObject answer) throws Exception {
		// optString and optInt give an empty string and 0 for missing keys, so an answer without a
		// size leaves width and height at 0.
		adUrl = answer.optString("url");
		clickUrl = answer.optString("click_url");
		width = answer.optInt("width");
		height = answer.optInt("height");
		maxUpscale = (float) answer.optDouble("max_upscale", 1);
		minDownscale = (float) answer.optDouble("min_downscale", 1);
		oldVersion = answer.optBoolean("old_version");
		interceptTouches = answer.optBoolean("intercept_touches");

		// Only a non-empty vast string is parsed; a malformed one throws, and the whole load
		// reports SERVER_ERROR.
		String vast = answer.optString("vast");
		if (!TextUtils.isEmpty(vast)) {
			vastDocument = VASTDocument.fromXml(vast);
		}

		JSONObject tracking = answer.optJSONObject("tracking");
		if (tracking != null) {
			Iterator<String> events = tracking.keys();
			while (events.hasNext()) {
				String event = events.next();
				// Each event must map to an array; any other value throws, which also fails the
				// load.
				JSONArray urls = tracking.getJSONArray(event);
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < urls.length(); i++) {
					list.add(urls.getString(i));
				}
				trackingEvents.put(event, list);
			}
		}
	}

	// endregion

	// region Tracking

	void impression() {
		impressionTimestamp = System.currentTimeMillis();
		track("impression");
		// A VAST answer also sends its InLine impression URL; without an InLine only the answer's
		// own URLs go out.
		if (vastDocument != null && vastDocument.getInline() != null) {
			TrackingManager.getInstance().track(vastDocument.getInline().getImpressionURL());
		}
	}

	void impressionFailed() {
		track("impression_failed");
		if (vastDocument != null && vastDocument.getInline() != null) {
			TrackingManager.getInstance().track(vastDocument.getInline().getErrorURL());
		}
	}

	void click() {
		track("click");
	}

	void close() {
		track("close");
	}

	void autoclose() {
		track("autoclose");
	}

	private void track(String event) {
		// An event the answer did not list gives null, which trackAll ignores.
		TrackingManager.getInstance().trackAll(trackingEvents.get(event));
	}

	// endregion

	void setAdController(AdController adController) {
		this.adController = adController;
	}

	boolean isRequestLoading() {
		return loading;
	}

	String getAdUrl() {
		return adUrl;
	}

	String getClickUrl() {
		return clickUrl;
	}

	String getAdContent() {
		return adContent;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	float getMaxUpscale() {
		return maxUpscale;
	}

	float getMinDownscale() {
		return minDownscale;
	}

	boolean isOldVersion() {
		return oldVersion;
	}

	boolean isInterceptTouches() {
		return interceptTouches;
	}

	HashMap<String, ArrayList<String>> getTrackingEvents() {
		return trackingEvents;
	}

	VASTDocument getVastDocument() {
		return vastDocument;
	}

	File getVideoFile() {
		return videoFile;
	}

	void setVideoFile(File videoFile) {
		this.videoFile = videoFile;
	}

	long getImpressionTimestamp() {
		return impressionTimestamp;
	}

	// region Parcelable implementation

	/**
	 * Fields are read in the order writeToParcel writes them; the controller is not parcelled.
	 */
	@SuppressWarnings("unchecked")
	private Request(Parcel in) {
		// Reads must follow writeToParcel exactly, because a Parcel holds no field names and a
		// swapped pair would silently give wrong values.
		adUrl = in.readString();
		clickUrl = in.readString();
		adContent = in.readString();
		width = in.readInt();
		height = in.readInt();
		maxUpscale = in.readFloat();
		minDownscale = in.readFloat();
		oldVersion = in.readByte() != 0;
		interceptTouches = in.readByte() != 0;
		// The map and the VAST tree go through Java serialization, which is why the VAST classes
		// are Serializable.
		trackingEvents = (HashMap<String, ArrayList<String>>) in.readSerializable();
		vastDocument = (VASTDocument) in.readSerializable();
		String videoPath = in.readString();
		// A null path, written when there was no video file, leaves videoFile null.
		if (videoPath != null) {
			videoFile = new File(videoPath);
		}
		impressionTimestamp = in.readLong();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(adUrl);
		out.writeString(clickUrl);
		out.writeString(adContent);
		out.writeInt(width);
		out.writeInt(height);
		out.writeFloat(maxUpscale);
		out.writeFloat(minDownscale);
		out.writeByte((byte) (oldVersion ? 1 : 0));
		out.writeByte((byte) (interceptTouches ? 1 : 0));
		out.writeSerializable(trackingEvents);
		out.writeSerializable(vastDocument);
		out.writeString(videoFile != null ? videoFile.getAbsolutePath() : null);
		out.writeLong(impressionTimestamp);
	}

	public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {

		public Request createFromParcel(Parcel in) {
			return new Request(in);
		}

		public Request[] newArray(int size) {
			return new Request[size];
		}
	};

	// endregion
}
