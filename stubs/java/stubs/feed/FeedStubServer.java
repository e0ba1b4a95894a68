/*
 * Stand-in for the outside feed hosts (not part of the product): a small HTTP server on 127.0.0.1
 * that serves the feed files of stubs/feeds/ (RSS, Atom, RDF) at /feeds/<file>, answering 304 to a
 * conditional GET (If-None-Match / If-Modified-Since) while a feed is unchanged, and small audio
 * payloads at /media/episode1.mp3, episode2.mp3, episode3.mp3 (4096, 8192, 2048 bytes, with
 * Content-Length); /media/broken.mp3 answers 500 and any other path 404. "{base}" in a feed file
 * becomes the server's address. Port: system property feed.stub.port (default 18091).
 */
package stubs.feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FeedStubServer {
    private static final Map<String, byte[]> FEEDS = new HashMap<>();
    private static final Map<String, Long> MODIFIED = new HashMap<>();
    private static final Map<String, Integer> MEDIA_SIZES = new HashMap<>();
    private static HttpServer server;

    static {
        MEDIA_SIZES.put("episode1.mp3", 4096);
        MEDIA_SIZES.put("episode2.mp3", 8192);
        MEDIA_SIZES.put("episode3.mp3", 2048);
    }

    public static int port() {
        return Integer.getInteger("feed.stub.port", 18091);
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * Starts the server (once) with the feed files of stubs/feeds/ (system property feed.stub.dir).
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        File[] files = new File(System.getProperty("feed.stub.dir", "stubs/feeds")).listFiles();
        if (files == null) {
            throw new IOException("no feed files in stubs/feeds");
        }
        for (File file : files) {
            setFeed(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port()), 0);
        server.createContext("/", FeedStubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Replaces (or adds) a feed file's content; the feed then counts as changed.
     */
    public static synchronized void setFeed(String name, String content) {
        FEEDS.put(name, content.replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8));
        // Last-Modified has whole seconds: each change moves it on by one
        long now = System.currentTimeMillis() / 1000 * 1000;
        Long before = MODIFIED.get(name);
        MODIFIED.put(name, before != null && before >= now ? before + 1000 : now);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/feeds/") && FEEDS.containsKey(path.substring(7))) {
            serveFeed(exchange, path.substring(7));
        } else if (path.startsWith("/media/") && MEDIA_SIZES.containsKey(path.substring(7))) {
            byte[] body = new byte[MEDIA_SIZES.get(path.substring(7))];
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) (i * 31);
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            send(exchange, HttpURLConnection.HTTP_OK, body);
        } else if (path.equals("/media/broken.mp3")) {
            send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, "server error".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void serveFeed(HttpExchange exchange, String name) throws IOException {
        long modified = MODIFIED.get(name);
        String etag = "\"" + name + "-" + modified + "-" + FEEDS.get(name).length + "\"";
        String lastModified = httpDate().format(new Date(modified));
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        boolean unchanged;
        if (ifNoneMatch != null) {
            // Compares the whole If-None-Match header to the single tag as one string. A list of
            // tags, a weak tag or "*" therefore counts as changed here, whereas HTTP's
            // conditional-request rules let a server match those forms.
            unchanged = ifNoneMatch.equals(etag);
        } else if (ifModifiedSince != null) {
            try {
                unchanged = httpDate().parse(ifModifiedSince).getTime() >= modified;
            } catch (java.text.ParseException ex) {
                unchanged = false;
            }
        } else {
            unchanged = false;
        }
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        if (unchanged) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_MODIFIED, -1);
            exchange.close();
            return;
        }
        String type = name.endsWith(".atom") ? "application/atom+xml" : name.endsWith(".rdf") ? "application/rdf+xml" : "application/rss+xml";
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        send(exchange, HttpURLConnection.HTTP_OK, FEEDS.get(name));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
