package com.zalvotix.ads;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Calls the banner's JavaScript makes through the AdvClientAPIProxy object wired up by
 * injectJavascriptProxy. setTimer, showPassKey and showEnd are not forwarded by that script.
 */
abstract class AdvClientApi
{
	/** Receives banner configuration parameters. */
	public abstract void setConfig(String paramsJSON);

	/** Called by the banner to let SDK know that the banner has been loaded. */
	public abstract void bannerLoaded();

	/** Called by the banner to ask SDK to wait until it is loaded. */
	public abstract void waitUntilLoaded();

	/**
	 * Tracks an event of the banner.
	 * 
	 * @param event name of the tracked event
	 * @param paramsJSON JSON string with tracking parameters
	 */
	public abstract void track(String event, String paramsJSON);

	/**
	 * Opens the given url.
	 * 
	 * @param url url to open
	 * @param paramsJSON JSON string with template parameters
	 */
	public abstract void open(String url, String paramsJSON);

	/** Closes the banner, paramsJSON is the JSON string with template parameters. */
	public abstract void close(String paramsJSON);

	/**
	 * The user has clicked on the banner itself.
	 * 
	 * @param paramsJSON JSON string with template parameters
	 */
	public abstract void click(String paramsJSON);

	/** Sets up timer for showPassKey. */
	public abstract void setTimer();

	/** Shows the pass key. */
	public abstract void showPassKey();

	/** Ends showing of the banner with the given close code. */
	public abstract void showEnd(int closeCode);

	/**
	 * Rebuilds the URL from its scheme, authority, path and query only, so a fragment is lost.
	 * Only query parts with exactly one '=' survive. Duplicate keys collapse to one, and the new
	 * order follows HashMap iteration.
	 */
	public static String formatUrlWithTemplateParameters(String url, long timestamp, String paramsJSON)
	{
		// Template variables supported or detected
		// 1. {time}; 2. {platform}
		// This method accepts a template variable and formats the url with it.

		Uri requestedUrl = Uri.parse(url);
		Uri.Builder builder = new Uri.Builder().scheme(requestedUrl.getScheme())
		        .authority(requestedUrl.getEncodedAuthority()).encodedPath(requestedUrl.getEncodedPath());

		HashMap<String, String> query = new HashMap<String, String>();
		if (requestedUrl.getQuery() != null)
		{
			for (String q : requestedUrl.getQuery().split("&"))
			{
				if (q.contains("="))
				{
					String[] splittedQ = q.split("=", -1);
					if (splittedQ != null && splittedQ.length == 2)
					{
						query.put(splittedQ[0], splittedQ[1]);
					}
				}
			}
		}

		JSONObject paramsJsonObject = null;
		// Empty or malformed JSON means there are no overrides; the template substitution still
		// applies.
		try
		{
			if (!TextUtils.isEmpty(paramsJSON))
				paramsJsonObject = new JSONObject(paramsJSON);
		}
		catch (Exception e)
		{
		}

		for (String key : query.keySet())
		{
			// Decoded value; appendQueryParameter encodes it again.
			String value = requestedUrl.getQueryParameter(key);

			// Formatting values
			if ("time".equals(key) && "{time}".equals(value))
				value = Long.toString(TimeUnit.SECONDS.convert(new Date().getTime() - timestamp, TimeUnit.MILLISECONDS));
			else if ("platform".equals(key) && "{platform}".equals(value)) value = "android";

			// String values from template parameters take precedence
			try
			{
				if (paramsJsonObject != null)
				{
					// Only string values from the JSON override, and they win even over a
					// substituted {time} or {platform}.
					if (paramsJsonObject.has(key) && paramsJsonObject.get(key) instanceof String)
						value = paramsJsonObject.getString(key);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			builder.appendQueryParameter(key, value);

		}

		return builder.build().toString();
	}

	/**
	 * Inserts a script that routes AdvClientAPI calls to AdvClientAPIProxy. It is placed right
	 * before the <script tag that precedes the first mention of AdvClientAPI. html must be
	 * non-null.
	 */
	public static String injectJavascriptProxy(String html)
	{
		String advProxyConnection = "if (window.AdvClientAPI) {";
		advProxyConnection += "AdvClientAPI.click = function (templateParams){AdvClientAPIProxy.click(JSON.stringify(templateParams));};";
		advProxyConnection += "AdvClientAPI.close = function (templateParams){AdvClientAPIProxy.close(JSON.stringify(templateParams));};";
		advProxyConnection += "AdvClientAPI.open = function (url, templateParams){AdvClientAPIProxy.open(url, JSON.stringify(templateParams));};";
		advProxyConnection += "AdvClientAPI.track = function (event, templateParams){AdvClientAPIProxy.track(event, JSON.stringify(templateParams));};";
		advProxyConnection += "AdvClientAPI.waitUntilLoaded = function (){AdvClientAPIProxy.waitUntilLoaded();};";
		advProxyConnection += "AdvClientAPI.bannerLoaded = function (){AdvClientAPIProxy.bannerLoaded();};";
		advProxyConnection += "AdvClientAPI.setConfig = function (params){AdvClientAPIProxy.setConfig(params);};";
		advProxyConnection += "}";

		String jsProxy = "<script>" + advProxyConnection + "</script>\n";

		if (html.contains("AdvClientAPI"))
		{
			int index = html.indexOf("AdvClientAPI");
			if (index != -1)
			{
				// looking for starting 'script' tag
				index = html.lastIndexOf("<script", index);
				// If no mention exists, or no <script comes before it, the html is returned
				// unchanged.
				if (index != -1)
				{
					String startPart = html.substring(0, index);
					String endPart = html.substring(index, html.length());

					html = startPart + jsProxy + endPart;
				}
			}
		}

		return html;
	}

}
