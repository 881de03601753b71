/*
 * Reads the setConfig JSON; a missing key gives false for menu and null, not an empty string, for
 * either link.
 */
package com.zalvotix.ads;

import java.util.Date;

import org.json.JSONObject;

/**
 * The configuration an old-version banner passes to setConfig; the start time is when it arrived.
 */
class BannerConfig {
	private boolean menu;
	private String defaultLink;
	private String statUrl;
	/**
	 * Set when the object is built, because a field initializer runs before the constructor body.
	 */
	private long startTimestamp = new Date().getTime();

	BannerConfig(JSONObject config) {
		menu = config.optBoolean("menu");
		defaultLink = config.optString("default_link", null);
		statUrl = config.optString("stat_url", null);
	}

	boolean isMenu() {
		return menu;
	}

	String getDefaultLink() {
		return defaultLink;
	}

	String getStatUrl() {
		return statUrl;
	}

	long getStartTimestamp() {
		return startTimestamp;
	}
}
