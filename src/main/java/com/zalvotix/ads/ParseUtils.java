/*
 * XmlPullParser helpers for the VAST readers; each one leaves the parser on the end tag of the
 * element it handled, so the caller's loop can go on with next().
 */
package com.zalvotix.ads;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ParseUtils {

	/**
	 * Reads the text of the element the parser is on and leaves the parser on its end tag.
	 */
	static String getText(XmlPullParser parser) throws XmlPullParserException, IOException {
		String text = "";
		// An empty element reports END_TAG here, so the parser already sits on its end tag and the
		// text stays empty.
		if (parser.next() == XmlPullParser.TEXT) {
			text = parser.getText().trim();
			parser.nextTag();
		}
		return text;
	}

	/**
	 * Skips the element the parser is on, with all its children, and leaves the parser on its end
	 * tag.
	 */
	static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, null);
		int depth = 1;
		// Depth counts open elements: for an element with one empty child, depth goes 2, then 1,
		// then 0 on the element's own end tag.
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.START_TAG:
				depth++;
				break;
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.END_DOCUMENT:
				throw new XmlPullParserException("Unexpected end of document in " + parser.getName());
			default:
				break;
			}
		}
	}

	/**
	 * True for a Boolean true and for the texts "true" and "1".
	 */
	static boolean objToBoolean(Object value) {
		// String.valueOf turns null into the text null, which gives false; Integer 1 and a padded
		// TRUE give true.
		String text = String.valueOf(value).trim();
		return text.equalsIgnoreCase("true") || text.equals("1");
	}
}
