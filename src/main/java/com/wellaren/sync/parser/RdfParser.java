/*
 * Turns an RSS 1.0 document into feed items for the shared FeedParser machinery. This class steers
 * that machinery by naming the root element and by reading one item at a time. Each item is read
 * by walking the pull parser from the item's start tag to its matching end tag. Only the RSS 1.0
 * title, link and description and the Dublin Core date are kept.
 */
package com.wellaren.sync.parser;

import android.content.Context;

import com.wellaren.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads RDF Site Summary (RSS 1.0): channel title; item title, link, description, dc:date, and its
 * rdf:about as the guid.
 */
public class RdfParser extends FeedParser {
    public static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String RSS1 = "http://purl.org/rss/1.0/";
    public static final String DC = "http://purl.org/dc/elements/1.1/";

    public RdfParser(Context context) {
        super(context, RSS1, "item", 3);
    }

    @Override
    protected boolean isRoot(XmlPullParser parser) {
        return is(parser, RDF, "RDF");
    }

    @Override
    protected FeedItem readItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        FeedItem item = new FeedItem();
        // The rdf:about attribute must be taken now, while the parser still sits on the item's
        // start tag; after next() the parser's attributes belong to other events.
        item.setGuid(parser.getAttributeValue(RDF, "about"));
        int depth = parser.getDepth();
        // Stops only at the end tag whose depth equals the item's own, so the closing tags of
        // nested elements don't end the item early.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Start tags at any depth inside the item are checked, and a name matches only in the
            // expected namespace, so a title element in another namespace is ignored.
            if (is(parser, RSS1, "title")) {
                item.setTitle(readText(parser));
            } else if (is(parser, RSS1, "link")) {
                item.setLink(readText(parser));
            } else if (is(parser, RSS1, "description")) {
                item.setDescription(readText(parser));
            } else if (is(parser, DC, "date")) {
                item.setPubDate(parseDate(readText(parser)));
            }
        }
        return item;
    }
}
