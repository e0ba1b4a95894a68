package com.wellaren.sync.parser;

import android.content.Context;
import android.util.Xml;

import com.gospel.music.tza.R;
import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;
import com.wellaren.helper.ErrorLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Fetches a feed's link over HTTP, asking only for a change since the last fetch (If-None-Match /
 * If-Modified-Since from the feed's stored ETag and Last-Modified), and reads the document with a
 * subclass for one format. Parsers tried in turn on one feed fetch its link once.
 */
public abstract class FeedParser {
    public final Context context;
    private final String namespace;
    private final String item;
    private final int titleDepth;

    /**
     * The last answer fetched on this thread and the parsers that have read it: another parser
     * tried on the same feed reads it instead of fetching the link again.
     */
    private static final ThreadLocal<Fetch> lastFetch = new ThreadLocal<>();

    private static class Fetch {
        Feed feed;
        int code;
        byte[] body;
        String etag;
        String lastModified;
        final Set<Class<?>> readBy = new HashSet<>();
    }

    /**
     * For a format whose items are the elements item of namespace, and whose feed title is the
     * first title of namespace at titleDepth.
     */
    protected FeedParser(Context context, String namespace, String item, int titleDepth) {
        this.context = context;
        this.namespace = namespace;
        this.item = item;
        this.titleDepth = titleDepth;
    }

    /**
     * On Success the feed holds the document's items (getFeedItems), its title if it had none, and
     * the server's new ETag and Last-Modified.
     */
    public ParseResult parse(Feed feed) {
        try {
            Fetch fetch = lastFetch.get();
            if (fetch == null || fetch.feed != feed || !fetch.readBy.add(getClass())) {
                lastFetch.remove();
                fetch = fetch(feed);
                fetch.readBy.add(getClass());
                lastFetch.set(fetch);
            }
            if (fetch.code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ParseResult(ParseResult.Status.NoChange, feed);
            }
            if (fetch.code != HttpURLConnection.HTTP_OK) {
                return new ParseResult(ParseResult.Status.Failed, feed);
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(fetch.body), null);
            parser.nextTag();
            if (!isRoot(parser)) {
                return new ParseResult(ParseResult.Status.Failed, feed);
            }
            lastFetch.remove();
            List<FeedItem> items = new ArrayList<>();
            String title = null;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (is(parser, namespace, item)) {
                    items.add(readItem(parser));
                } else if (is(parser, namespace, "title") && parser.getDepth() == titleDepth && title == null) {
                    title = readText(parser);
                }
            }
            if (feed.getTitle() == null || feed.getTitle().isEmpty()) {
                feed.setTitle(title);
            }
            feed.setFeedItems(items);
            feed.setEtag(fetch.etag);
            feed.setLastModified(fetch.lastModified);
            return new ParseResult(ParseResult.Status.Success, feed);
        } catch (IOException | XmlPullParserException | RuntimeException ex) {
            ErrorLogger.debug("Feed not read: " + feed.getLink() + ": " + ex);
            return new ParseResult(ParseResult.Status.Failed, feed);
        }
    }

    /**
     * The server's answer; code 0 when there is none.
     */
    private Fetch fetch(Feed feed) {
        Fetch fetch = new Fetch();
        fetch.feed = feed;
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
            if (code == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    fetch.body = body.toByteArray();
                }
                fetch.etag = connection.getHeaderField("ETag");
                fetch.lastModified = connection.getHeaderField("Last-Modified");
            }
            fetch.code = code;
        } catch (IOException ex) {
            ErrorLogger.debug("Feed not fetched: " + feed.getLink() + ": " + ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return fetch;
    }

    /**
     * Whether the document's root element (the parser stands on it) is of this format.
     */
    protected abstract boolean isRoot(XmlPullParser parser);

    /**
     * Reads one item from its start tag to its end tag.
     */
    protected abstract FeedItem readItem(XmlPullParser parser) throws IOException, XmlPullParserException;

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
