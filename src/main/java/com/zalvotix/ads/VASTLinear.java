/*
 * Reads a Linear element into a skip offset in milliseconds, its media file URLs, its tracking
 * URLs grouped by event, and its VideoClicks. Every child reader leaves the parser on that child's
 * end tag, so the next END_TAG the outer loop meets is the Linear end tag. trackEvent later sends
 * all URLs kept for one event.
 */
package com.zalvotix.ads;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class VASTLinear implements Serializable {
	private static final long serialVersionUID = 1L;

	private long skipOffset;
	private ArrayList<VASTMediaFile> mediaFiles = new ArrayList<VASTMediaFile>();
	private HashMap<String, ArrayList<String>> trackingEvents = new HashMap<String, ArrayList<String>>();
	private VASTVideoClicks clicks;

	/**
	 * The parser must be on the Linear start tag; it is left on its end tag.
	 */
	static VASTLinear fromParser(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
		parser.require(XmlPullParser.START_TAG, null, "Linear");
		VASTLinear linear = new VASTLinear();
		String skipOffset = parser.getAttributeValue(null, "skipoffset");
		if (skipOffset != null) {
			// Without a skipoffset attribute the offset stays 0.
			linear.skipOffset = parseTime(skipOffset);
		}
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			// Both containers share one inner loop, so a Tracking under MediaFiles, or a MediaFile
			// under TrackingEvents, is still read.
			if (name.equals("TrackingEvents") || name.equals("MediaFiles")) {
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG)
						continue;
					if (parser.getName().equals("Tracking")) {
						String event = parser.getAttributeValue(null, "event");
						// Repeated Tracking elements for one event collect into one list in
						// document order.
						if (!linear.trackingEvents.containsKey(event)) {
							linear.trackingEvents.put(event, new ArrayList<String>());
						}
						linear.trackingEvents.get(event).add(ParseUtils.getText(parser));
					} else if (parser.getName().equals("MediaFile")) {
						linear.mediaFiles.add(new VASTMediaFile(ParseUtils.getText(parser)));
					} else {
						ParseUtils.skipTag(parser);
					}
				}
			} else if (name.equals("VideoClicks")) {
				linear.clicks = VASTVideoClicks.fromParser(parser);
			} else {
				ParseUtils.skipTag(parser);
			}
		}
		return linear;
	}

	/**
	 * Reads HH:MM:SS or HH:MM:SS.mmm as milliseconds.
	 */
	private static long parseTime(String time) throws ParseException {
		// For 00:01:30 this gives (0 + 60) times 1000 plus 30000, which is 90000, and 00:00:05.5
		// gives 5500; any shape but three colon-separated parts, or a part that is not a number,
		// throws ParseException.
		String[] parts = time.trim().split(":");
		try {
			if (parts.length == 3) {
				return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60) * 1000
						+ Math.round(Double.parseDouble(parts[2]) * 1000);
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new ParseException("Invalid VAST time " + time, 0);
	}

	void trackEvent(String event) {
		TrackingManager.getInstance().trackAll(trackingEvents.get(event));
	}

	long getSkipOffset() {
		return skipOffset;
	}

	List<VASTMediaFile> getMediaFiles() {
		return mediaFiles;
	}

	VASTVideoClicks getClicks() {
		return clicks;
	}
}
