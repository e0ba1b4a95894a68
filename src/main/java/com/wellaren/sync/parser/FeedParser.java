package com.wellaren.sync.parser;

import android.content.Context;
import android.util.Xml;

import com.gospel.music.tza.R;
import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;
import com.wellaren.helper.ErrorLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fetches a feed's link over HTTP, asking only for a change since the last fetch (If-None-Match /
 * If-Modified-Since from the feed's stored ETag and Last-Modified), and reads the document with a
 * subclass for one format.
 */
public abstract class FeedParser {
    public final Context context;

    public FeedParser(Context context) {
        this.context = context;
    }

    /**
     * On Success the feed holds the document's items (getFeedItems), its title if it had none, and
     * the server's new ETag and Last-Modified.
     */
    public ParseResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", context.getString(R.string.app_name));
            if (feed.getEtag() != null) {
                connection.setRequestProperty("If-None-Match", feed.getEtag());
            }
            if (feed.getLastModified() != null) {
                connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ParseResult(ParseResult.Status.NoChange, feed);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new ParseResult(ParseResult.Status.Failed, feed);
            }
            List<FeedItem> items = new ArrayList<>();
            String title;
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                parser.nextTag();
                if (!isRoot(parser)) {
                    return new ParseResult(ParseResult.Status.Failed, feed);
                }
                title = readDocument(parser, items);
            }
            if (feed.getTitle() == null || feed.getTitle().isEmpty()) {
                feed.setTitle(title);
            }
            feed.setFeedItems(items);
            feed.setEtag(connection.getHeaderField("ETag"));
            feed.setLastModified(connection.getHeaderField("Last-Modified"));
            return new ParseResult(ParseResult.Status.Success, feed);
        } catch (IOException | XmlPullParserException | RuntimeException ex) {
            ErrorLogger.debug("Feed not read: " + feed.getLink() + ": " + ex);
            return new ParseResult(ParseResult.Status.Failed, feed);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Whether the document's root element (the parser stands on it) is of this format.
     */
    protected abstract boolean isRoot(XmlPullParser parser);

    /**
     * Reads the document from its root: adds its items and returns the feed's title.
     */
    protected abstract String readDocument(XmlPullParser parser, List<FeedItem> items)
            throws IOException, XmlPullParserException;

    /**
     * The text inside the current element, nested elements' text included; ends on its end tag.
     */
    protected static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString().trim();
    }

    protected static boolean is(XmlPullParser parser, String namespace, String name) {
        return name.equals(parser.getName()) && namespace.equals(parser.getNamespace());
    }

    /**
     * A date in RFC 822 (RSS) or ISO 8601 (Atom, Dublin Core) form; null when it is neither.
     */
    protected static Date parseDate(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        String[] patterns;
        if (Character.isDigit(value.charAt(0))) {
            // ISO 8601: drop fractions of a second and write the zone as +hhmm
            value = value.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            patterns = new String[]{"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd"};
        } else {
            patterns = new String[]{"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm Z"};
        }
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return null;
    }

    protected static Long parseLong(String value) {
        try {
            return value == null || value.isEmpty() ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
