package com.wellaren.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;
import com.wellaren.receiver.UpdateReceiver;
import com.wellaren.sync.parser.AtomParser;
import com.wellaren.sync.parser.ParseResult;
import com.wellaren.sync.parser.RdfParser;
import com.wellaren.sync.parser.RssParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubs.feed.FeedStubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        FeedStubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        FeedStubServer.stop();
    }

    private static Feed feed(String file) {
        Feed feed = new Feed();
        feed.setLink(FeedStubServer.baseUrl() + "/feeds/" + file);
        return feed;
    }

    private static String original(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/feeds", file)), StandardCharsets.UTF_8);
    }

    @Test
    public void rssParserReadsItemsAndEnclosuresButNotAtom() {
        ParseResult result = new RssParser(app).parse(feed("podcast.rss"));
        assertEquals(ParseResult.Status.Success, result.getStatus());
        assertEquals("Stub Weekly Podcast", result.getFeed().getTitle());
        List<FeedItem> items = result.getFeed().getFeedItems();
        assertEquals(3, items.size());
        FeedItem first = items.get(0);
        assertEquals("Episode 1", first.getTitle());
        assertEquals(FeedStubServer.baseUrl() + "/podcast/1", first.getLink());
        assertEquals("podcast-1", first.getGuid());
        assertEquals(1772388000000L, first.getPubDate().getTime());
        assertEquals(FeedStubServer.baseUrl() + "/media/episode1.mp3", first.getMediaUrl());
        assertEquals("audio/mpeg", first.getEnclosureType());
        assertEquals(Long.valueOf(4096), first.getEnclosureLength());
        assertEquals(Integer.valueOf(300), first.getEnclosureDuration());
        assertEquals(Integer.valueOf(3723), items.get(1).getEnclosureDuration());
        assertNull(items.get(2).getEnclosureDuration());

        assertEquals(ParseResult.Status.Failed, new RssParser(app).parse(feed("blog.atom")).getStatus());
        assertEquals(ParseResult.Status.Failed, new RssParser(app).parse(feed("missing.rss")).getStatus());
    }

    @Test
    public void atomParserReadsEntriesButNotRdf() {
        ParseResult result = new AtomParser(app).parse(feed("blog.atom"));
        assertEquals(ParseResult.Status.Success, result.getStatus());
        List<FeedItem> items = result.getFeed().getFeedItems();
        assertEquals("urn:stub:blog:1", items.get(0).getGuid());
        assertEquals(1772614800000L, items.get(0).getPubDate().getTime());
        assertEquals("Notes from the first lessons.", items.get(0).getDescription());
        FeedItem second = items.get(1);
        assertEquals(FeedStubServer.baseUrl() + "/blog/2", second.getLink());
        assertEquals(1772713815000L, second.getPubDate().getTime());
        assertEquals("<p>Microphones and rooms.</p>", second.getDescription());
        assertEquals(FeedStubServer.baseUrl() + "/media/episode3.mp3", second.getEnclosureLink());

        assertEquals(ParseResult.Status.Failed, new AtomParser(app).parse(feed("science.rdf")).getStatus());
    }

    @Test
    public void rdfParserReadsItemsButNotRss() {
        ParseResult result = new RdfParser(app).parse(feed("science.rdf"));
        assertEquals(ParseResult.Status.Success, result.getStatus());
        assertEquals("Stub Science", result.getFeed().getTitle());
        FeedItem first = result.getFeed().getFeedItems().get(0);
        assertEquals(FeedStubServer.baseUrl() + "/science/1", first.getGuid());
        assertEquals("How halls carry sound", first.getTitle());
        assertEquals(1772352000000L, first.getPubDate().getTime());

        assertEquals(ParseResult.Status.Failed, new RdfParser(app).parse(feed("news.rss")).getStatus());
    }

    @Test
    public void conditionalFetchGivesNoChangeUntilTheFeedChanges() throws Exception {
        Feed feed = feed("science.rdf");
        assertEquals(ParseResult.Status.Success, new RdfParser(app).parse(feed).getStatus());
        assertEquals(ParseResult.Status.NoChange, new RdfParser(app).parse(feed).getStatus());
        feed.setEtag(null);
        assertEquals(ParseResult.Status.NoChange, new RdfParser(app).parse(feed).getStatus());
        try {
            FeedStubServer.setFeed("science.rdf", original("science.rdf").replace("Why choirs", "How choirs"));
            assertEquals(ParseResult.Status.Success, new RdfParser(app).parse(feed).getStatus());
        } finally {
            FeedStubServer.setFeed("science.rdf", original("science.rdf"));
        }
    }

    @Test
    public void syncStoresNewItemsOnceKeepsTheirStateAndBroadcasts() throws Exception {
        List<Intent> received = new ArrayList<>();
        app.registerReceiver(new UpdateReceiver(received::add), new IntentFilter(app.updateAction));

        assertEquals(Integer.valueOf(10), app.syncManager.syncAll(true).get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        FeedItem news1 = app.database.getModuleItems(2, 50, 2).get(0);
        assertEquals("news-1", news1.getGuid());
        app.database.updateRead(news1, true);

        try {
            FeedStubServer.setFeed("news.rss", original("news.rss").replace("</channel>",
                    "<item><title>Late news</title><guid>news-4</guid></item></channel>"));
            assertEquals(Integer.valueOf(1), app.syncManager.syncModule(2, true).get());
        } finally {
            FeedStubServer.setFeed("news.rss", original("news.rss"));
        }
        assertEquals(Integer.valueOf(0), app.syncManager.syncAll(false).get());
        assertEquals(0, app.getSyncCount());
        assertEquals(4, app.database.getModuleItems(2, 50, 0).size());
        assertTrue(app.database.reloadItems(Arrays.asList(news1)).get(0).getIsRead());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
    }

    @Test
    public void previewItemsAreCompletedDedupedAndSortedWithoutStoring() {
        Feed feed = new Feed();
        feed.setFeedId(-1L);
        List<FeedItem> items = new ArrayList<>();
        for (String link : new String[]{"http://a/1", "http://a/2", "http://a/1"}) {
            FeedItem item = new FeedItem();
            item.setLink(link);
            item.setDescription("<p>Text of " + link + "</p>");
            item.setPubDate(link.endsWith("2") ? new Date(2000) : new Date(1000));
            app.syncManager.processFeedItem(feed, item);
            items.add(item);
        }
        assertEquals("Text of http://a/1", items.get(0).getTitle());
        assertEquals(0, app.syncManager.processFeedItems(items, false));
        assertEquals(Arrays.asList("http://a/2", "http://a/1"), Arrays.asList(items.get(0).getGuid(), items.get(1).getGuid()));
        assertTrue(app.database.getAllItems(50, 0).isEmpty());
    }
}
