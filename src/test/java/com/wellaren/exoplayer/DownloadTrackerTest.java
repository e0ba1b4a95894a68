/*
 * Drives a real download through the app's download tracker against a local HTTP server that
 * trickles out a fixed payload. A test starts the download, pauses it once bytes arrive, and
 * checks that the cache stops growing. It then resumes and compares the finished cache with the
 * payload. The manager is a singleton shared across tests, so tearDown releases its download
 * manager and cache and stops the server.
 */
package com.wellaren.exoplayer;

import static com.wellaren.AppTestSupport.validateNetwork;
import static com.wellaren.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.Random;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DownloadTrackerTest {
    /**
     * 64 KB is 16 chunks of 4096 bytes, so the handler takes about 1.6 s in all.
     */
    private static final byte[] SLOW = payload(64 * 1024);

    private HttpServer server;
    private ApplicationContext app;
    private ExoDownLoadManger manager;
    private DownloadTracker tracker;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port; item reads the real one back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets a resumed request be served while an earlier handler is still in its sleep
        // loop.
        server.setExecutor(Executors.newCachedThreadPool());
        // 4 KB every 100 ms, so a pause lands mid-download.
        server.createContext("/slow.mp3", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                // The header declares the full size. 65536 is an exact multiple of 4096, so the
                // last write never runs past the array.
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
        server.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        validateNetwork();
        manager = ExoDownLoadManger.getSingle();
        tracker = manager.getExoDownloadTracker();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for handlers still sleeping
        // mid-payload.
        manager.downloadManager.release();
        manager.downloadCache.release();
        server.stop(0);
    }

    @Test
    public void pauseStopsTheDownloadAndResumeFinishesIt() throws Exception {
        FeedItem item = item(12L, "/slow.mp3");
        download(item);
        // Waiting for bytes, not just the state, makes the pause land on a download that has
        // really started.
        waitUntil(() -> state(item) == Download.STATE_DOWNLOADING && tracker.getDownload(item.getMediaUrl()).getBytesDownloaded() > 0);

        app.mediaManager.pauseDownload(item);
        // Idle: the cancelled task has ended and written its last bytes.
        waitUntil(() -> state(item) == Download.STATE_STOPPED && manager.downloadManager.isIdle());
        long cachedAtPause = manager.downloadCache.getCachedBytes(item.getMediaUrl(), 0, SLOW.length);
        // Half a second is five chunk intervals, so any stream still running would have added
        // cached bytes.
        Thread.sleep(500);
        assertEquals(cachedAtPause, manager.downloadCache.getCachedBytes(item.getMediaUrl(), 0, SLOW.length));
        assertTrue(cachedAtPause < SLOW.length);

        app.mediaManager.resumeDownload(item);
        waitUntil(() -> state(item) == Download.STATE_COMPLETED);
        // Only an exact match of all bytes proves the resume continued the payload correctly.
        assertArrayEquals(SLOW, cached(item));
    }

    private FeedItem item(long id, String path) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(id);
        // getMediaUrl serves below as both the tracker's download key and the cache key.
        item.setEnclosureLink("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return item;
    }

    /** As the article list starts one. */
    private void download(FeedItem item) {
        tracker.download(null, item.getFeedItemId().toString(), "Episode", item.getMediaUrl(), "mp4", new DefaultRenderersFactory(app));
    }

    private int state(FeedItem item) {
        Download download = tracker.getDownload(item.getMediaUrl());
        // -1 matches no Download state, so waitUntil keeps polling until the tracker knows the
        // download.
        return download == null ? -1 : download.state;
    }

    private byte[] cached(FeedItem item) throws IOException {
        // The placeholder upstream cannot read anything, so the read succeeds only if the whole
        // file is already cached.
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
        // Seeding with the length gives the same payload on every run.
        new Random(length).nextBytes(bytes);
        return bytes;
    }
}
