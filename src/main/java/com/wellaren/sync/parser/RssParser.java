/*
 * Turns an RSS 2.0 document into feed items for FeedParser. It names "rss" in no namespace as the
 * root and reads each item by walking from its start tag to its matching end tag. Plain elements
 * are matched with the empty namespace and the duration with the iTunes namespace. The enclosure
 * is read from its attributes rather than from its text.
 */
package com.wellaren.sync.parser;

import android.content.Context;

import com.wellaren.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads RSS 2.0: channel title; item title, link, description, pubDate, guid, enclosure and the
 * iTunes duration.
 */
public class RssParser extends FeedParser {
    public static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    public RssParser(Context context) {
        super(context, "", "item", 3);
    }

    @Override
    protected boolean isRoot(XmlPullParser parser) {
        return is(parser, "", "rss");
    }

    @Override
    protected FeedItem readItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        FeedItem item = new FeedItem();
        int depth = parser.getDepth();
        // Ends at the end tag at the item's own depth; the end tags of nested elements sit deeper
        // and are passed over.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (is(parser, "", "title")) {
                item.setTitle(readText(parser));
            } else if (is(parser, "", "link")) {
                item.setLink(readText(parser));
            } else if (is(parser, "", "description")) {
                item.setDescription(readText(parser));
            } else if (is(parser, "", "pubDate")) {
                item.setPubDate(parseDate(readText(parser)));
            } else if (is(parser, "", "guid")) {
                // If an item holds several guid elements, the last one read wins.
                item.setGuid(readText(parser));
            } else if (is(parser, "", "enclosure")) {
                // The enclosure's attributes are read while the parser is on its start tag, and
                // its text is never consumed. The loop therefore next sees the enclosure's own end
                // tag, which is deeper than the item's and does not stop it.
                item.setEnclosureLink(parser.getAttributeValue(null, "url"));
                item.setEnclosureType(parser.getAttributeValue(null, "type"));
                item.setEnclosureLength(parseLong(parser.getAttributeValue(null, "length")));
            } else if (is(parser, ITUNES, "duration")) {
                item.setEnclosureDuration(parseDuration(readText(parser)));
            }
        }
        return item;
    }

    /**
     * An iTunes duration (seconds, MM:SS or HH:MM:SS) in seconds; null when unreadable.
     */
    static Integer parseDuration(String value) {
        int seconds = 0;
        try {
            // Each part shifts the total one place in base 60: "1:02:03" gives 1, then 62, then
            // 3723 seconds, and "90" gives 90. Any number of parts is taken, and spaces around
            // each part are trimmed.
            for (String part : value.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException ex) {
            // An empty or non-numeric part, as in "" or "1:xx", makes the whole duration null
            // rather than a partial count.
            return null;
        }
        return seconds;
    }
}
