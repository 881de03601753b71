/*
 * Builds an InLine ad from an XmlPullParser positioned on its start tag. AdSystem, AdTitle,
 * Impression and Error are read as text, Linear is taken from within Creatives/Creative, and any
 * other element is skipped.
 */
package com.zalvotix.ads;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class VASTInline implements Serializable {
  private static final long serialVersionUID = 7757740121695175084L;
  
  private String adSystem;
  private String adTitle;
  private String impression;
  private VASTLinear linear;
  private String error;

  static VASTInline fromParser(XmlPullParser parser) throws XmlPullParserException, IOException,
      ParseException {
    // Precondition: the current event must be the START_TAG of InLine, or the parser throws
    // XmlPullParserException.
    parser.require(XmlPullParser.START_TAG, null, "InLine");
    VASTInline inline = new VASTInline();
    // Each child is fully consumed by getText, skipTag or the nested loops, so the first END_TAG
    // seen here is the closing InLine tag.
    while (parser.next() != XmlPullParser.END_TAG) {
      if (parser.getEventType() != XmlPullParser.START_TAG)
        continue;
      String name = parser.getName();
      if (name.equals("AdSystem")) {
        inline.adSystem = ParseUtils.getText(parser);
      } else if (name.equals("AdTitle")) {
        inline.adTitle = ParseUtils.getText(parser);
      } else if (name.equals("Impression")) {
        inline.impression = ParseUtils.getText(parser);
      } else if (name.equals("Creatives")) {
        // The last Linear element found in the creatives wins
        while (parser.next() != XmlPullParser.END_TAG) {
          if (parser.getEventType() != XmlPullParser.START_TAG)
            continue;
          if (!parser.getName().equals("Creative")) {
            ParseUtils.skipTag(parser);
            continue;
          }
          while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
              continue;
            if (!parser.getName().equals("Linear")) {
              ParseUtils.skipTag(parser);
              continue;
            }
            // Each Linear found replaces any earlier one.
            inline.linear = VASTLinear.fromParser(parser);
          }
        }
      } else if (name.equals("Error")) {
        // If an element repeats, its later value overwrites the earlier one, as it does for the
        // other text fields.
        inline.error = ParseUtils.getText(parser);
      } else {
        ParseUtils.skipTag(parser);
      }
    }
    return inline;
  }

  String getAdSystem() {
    return adSystem;
  }

  String getAdTitle() {
    return adTitle;
  }

  String getImpressionURL() {
    return impression;
  }

  VASTLinear getLinear() {
    return linear;
  }

  String getErrorURL() {
    return error;
  }

  @Override
  public String toString() {
    // The error URL is not included in this text.
    return "VASTInline [adSystem=" + adSystem + ", adTitle=" + adTitle + ", impression="
        + impression + ", linear=" + linear + "]";
  }
}
