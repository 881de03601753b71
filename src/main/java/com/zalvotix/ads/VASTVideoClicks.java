/*
 * Reads a VideoClicks element into one click-through URL and a list of click-tracking URLs. The
 * parser must start on the element's start tag and is left on its end tag. track sends every
 * tracking URL through TrackingManager.
 */
package com.zalvotix.ads;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class VASTVideoClicks implements Serializable {
	private static final long serialVersionUID = 1L;

	private String clickThrough;
	private ArrayList<String> clickTracking = new ArrayList<String>();

	/**
	 * The parser must be on the VideoClicks start tag; it is left on its end tag.
	 */
	static VASTVideoClicks fromParser(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "VideoClicks");
		VASTVideoClicks clicks = new VASTVideoClicks();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			if (parser.getName().equals("ClickThrough")) {
				// With several ClickThrough elements the last one wins; an empty one gives an
				// empty string.
				clicks.clickThrough = ParseUtils.getText(parser);
			} else if (parser.getName().equals("ClickTracking")) {
				clicks.clickTracking.add(ParseUtils.getText(parser));
			} else {
				ParseUtils.skipTag(parser);
			}
		}
		return clicks;
	}

	String getClickThrough() {
		return clickThrough;
	}

	void track() {
		TrackingManager.getInstance().trackAll(clickTracking);
	}
}
