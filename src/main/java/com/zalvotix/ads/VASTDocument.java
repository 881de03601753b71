/*
 * Parses a VAST XML string whose root must be a VAST element, keeping the InLine that the
 * VASTInline reader builds. When several InLine elements appear the last one read wins, and with
 * none the document holds null. The class is Serializable so that a Request can parcel it.
 */
package com.zalvotix.ads;

import android.util.Xml;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A VAST answer; only its InLine ad is kept.
 */
class VASTDocument implements Serializable {
	private static final long serialVersionUID = 1L;

	private VASTInline inline;

	static VASTDocument fromXml(String xml) throws XmlPullParserException, IOException, ParseException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "VAST");
		VASTDocument document = new VASTDocument();
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("InLine")) {
				document.inline = VASTInline.fromParser(parser);
			}
		}
		return document;
	}

	VASTInline getInline() {
		return inline;
	}
}
