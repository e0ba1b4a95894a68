package com.wellaren.exoplayer;

import static com.wellaren.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.upstream.DataSourceUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.PlaceholderDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.FeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTrackerTest {
    private static final byte[] SMALL = payload(3000);
    private static final byte[] SLOW = payload(64 * 1024);

    private HttpServer server;
    private ApplicationContext app;
    private ExoDownLoadManger manager;
    private DownloadTracker tracker;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/small.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SMALL.length);
            exchange.getResponseBody().write(SMALL);
            exchange.close();
        });
        // 4 KB every 100 ms, so a pause lands mid-download.
        server.createContext("/slow.mp3", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                exchange.sendResponseHeaders(200, SLOW.length);
                for (int i = 0; i < SLOW.length; i += 4096) {
                    out.write(SLOW, i, 4096);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up: paused
            }
        });
        // Fails the first time, then serves the file.
        AtomicInteger calls = new AtomicInteger();
        server.createContext("/flaky.mp3", exchange -> {
            if (calls.getAndIncrement() == 0) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.sendResponseHeaders(200, SMALL.length);
                exchange.getResponseBody().write(SMALL);
            }
            exchange.close();
        });
        server.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Downloads wait for a network with validated internet; Robolectric's network has none.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        manager = ExoDownLoadManger.getSingle();
        tracker = manager.getExoDownloadTracker();
    }

    @After
    public void tearDown() {
        manager.downloadManager.release();
        manager.downloadCache.release();
        server.stop(0);
    }

    @Test
    public void downloadCompletesIntoTheCacheAndRemoveForgetsIt() throws IOException {
        FeedItem item = item(11L, "/small.mp3");
        download(item);
        waitUntil(() -> state(item) == Download.STATE_COMPLETED);
        assertEquals(100f, tracker.getDownload(item.getMediaUrl()).getPercentDownloaded(), 0f);
        assertArrayEquals(SMALL, cached(item));
        List<Long> ids = new ArrayList<>();
        for (Download download : tracker.getDownloads().values()) {
            ids.add(Long.valueOf(download.request.id));
        }
        assertEquals(List.of(11L), ids);

        app.mediaManager.removeDownload(item);
        waitUntil(() -> tracker.getDownload(item.getMediaUrl()) == null);
        assertTrue(tracker.getDownloads().isEmpty());
        assertEquals(0, manager.downloadCache.getCachedBytes(item.getMediaUrl(), 0, SMALL.length));
    }

    @Test
    public void pauseStopsTheDownloadAndResumeFinishesIt() throws Exception {
        FeedItem item = item(12L, "/slow.mp3");
        download(item);
        waitUntil(() -> state(item) == Download.STATE_DOWNLOADING && tracker.getDownload(item.getMediaUrl()).getBytesDownloaded() > 0);

        app.mediaManager.pauseDownload(item);
        // Idle: the cancelled task has ended and written its last bytes.
        waitUntil(() -> state(item) == Download.STATE_STOPPED && manager.downloadManager.isIdle());
        long cachedAtPause = manager.downloadCache.getCachedBytes(item.getMediaUrl(), 0, SLOW.length);
        Thread.sleep(500);
        assertEquals(cachedAtPause, manager.downloadCache.getCachedBytes(item.getMediaUrl(), 0, SLOW.length));
        assertTrue(cachedAtPause < SLOW.length);

        app.mediaManager.resumeDownload(item);
        waitUntil(() -> state(item) == Download.STATE_COMPLETED);
        assertArrayEquals(SLOW, cached(item));
    }

    @Test
    public void failingUrlEndsFailedAndResumeTriesAgain() throws IOException {
        manager.downloadManager.setMinRetryCount(0);
        FeedItem item = item(13L, "/flaky.mp3");
        download(item);
        waitUntil(() -> state(item) == Download.STATE_FAILED);

        app.mediaManager.resumeDownload(item);
        waitUntil(() -> state(item) == Download.STATE_COMPLETED);
        assertArrayEquals(SMALL, cached(item));
    }

    private FeedItem item(long id, String path) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(id);
        item.setEnclosureLink("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return item;
    }

    /** As the article list starts one. */
    private void download(FeedItem item) {
        tracker.download(null, item.getFeedItemId().toString(), "Episode", item.getMediaUrl(), "mp4", new DefaultRenderersFactory(app));
    }

    private int state(FeedItem item) {
        Download download = tracker.getDownload(item.getMediaUrl());
        return download == null ? -1 : download.state;
    }

    private byte[] cached(FeedItem item) throws IOException {
        CacheDataSource source = new CacheDataSource(manager.downloadCache, PlaceholderDataSource.INSTANCE);
        source.open(new DataSpec(Uri.parse(item.getMediaUrl())));
        try {
            return DataSourceUtil.readToEnd(source);
        } finally {
            source.close();
        }
    }

    private static byte[] payload(int length) {
        byte[] bytes = new byte[length];
        new Random(length).nextBytes(bytes);
        return bytes;
    }
}
