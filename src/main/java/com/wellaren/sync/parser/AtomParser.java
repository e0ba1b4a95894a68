/*
 * Gives FeedParser the Atom namespace, the entry element and title depth 2, and reads each entry
 * field by field. Summary wins over content and published wins over updated. Both choices are
 * settled only after the whole entry is read, since the elements may come in any order.
 */
package com.wellaren.sync.parser;

import android.content.Context;

import com.wellaren.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads Atom 1.0: feed title; entry title, alternate link, summary (else content), published (else
 * updated), id and the enclosure link.
 */
public class AtomParser extends FeedParser {
    public static final String ATOM = "http://www.w3.org/2005/Atom";

    public AtomParser(Context context) {
        // Depth 2 matches a title directly inside feed, not the entry titles one level deeper.
        super(context, ATOM, "entry", 2);
    }

    @Override
    protected boolean isRoot(XmlPullParser parser) {
        return is(parser, ATOM, "feed");
    }

    @Override
    protected FeedItem readItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        FeedItem item = new FeedItem();
        String content = null;
        String updated = null;
        int depth = parser.getDepth();
        // Stops only at the end tag on the entry's own depth, so the end tags of nested elements
        // do not end the loop.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (is(parser, ATOM, "title")) {
                item.setTitle(readText(parser));
            } else if (is(parser, ATOM, "link")) {
                String rel = parser.getAttributeValue(null, "rel");
                String href = parser.getAttributeValue(null, "href");
                // A link without rel counts as alternate; when there are several alternates, the
                // last one read wins, and other rel values are ignored.
                if (rel == null || rel.equals("alternate")) {
                    item.setLink(href);
                } else if (rel.equals("enclosure")) {
                    item.setEnclosureLink(href);
                    item.setEnclosureType(parser.getAttributeValue(null, "type"));
                    // A missing or non-numeric length becomes null.
                    item.setEnclosureLength(parseLong(parser.getAttributeValue(null, "length")));
                }
            } else if (is(parser, ATOM, "summary")) {
                item.setDescription(readText(parser));
            } else if (is(parser, ATOM, "content")) {
                content = readText(parser);
            } else if (is(parser, ATOM, "published")) {
                // An unparsable date gives null here, so the updated fallback below applies.
                item.setPubDate(parseDate(readText(parser)));
            } else if (is(parser, ATOM, "updated")) {
                updated = readText(parser);
            } else if (is(parser, ATOM, "id")) {
                item.setGuid(readText(parser));
            }
        }
        if (item.getDescription() == null) {
            item.setDescription(content);
        }
        // When updated is also absent or unparsable, the date stays null.
        if (item.getPubDate() == null) {
            item.setPubDate(parseDate(updated));
        }
        return item;
    }
}
