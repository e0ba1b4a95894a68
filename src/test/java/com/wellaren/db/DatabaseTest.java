/*
 * Tests the app's Database in Robolectric against the feeds it already holds. setUp indexes those
 * feeds by guid, so store can attach new articles to them. One test marks articles read in three
 * ways: by module, by SQL query and by list. With hide-read on, it checks what getAllItems still
 * returns. The other test deactivates a module, then cleans up and reactivates it, and checks
 * which modules, feeds and articles remain.
 */
package com.wellaren.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;
import com.wellaren.data.Module;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private ApplicationContext app;
    private Database db;
    private final Map<String, Feed> feeds = new HashMap<>();

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        db = app.database;
        for (Feed feed : db.getFeeds()) {
            feeds.put(feed.getGuid(), feed);
        }
    }

    /** Stores count articles named prefix1.. in the feed, one day apart, oldest first. */
    private List<FeedItem> store(String feedGuid, int count, String prefix) {
        List<FeedItem> items = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            FeedItem item = new FeedItem();
            item.setFeed(feeds.get(feedGuid));
            item.setGuid(prefix + i);
            item.setTitle(prefix + i);
            // items.size() is i - 1 before the add, so article i gets i days. Adding the prefix's
            // hash keeps two prefixes' dates apart.
            item.setPubDate(new Date(86400000L * (items.size() + 1) + prefix.hashCode()));
            items.add(item);
        }
        db.insertNewItems(items);
        return items;
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        // Sorted so the assertions don't depend on the order getAllItems returns.
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void marksModuleQueryAndListRead() {
        store("feed-news", 2, "n");
        List<FeedItem> podcast = store("feed-podcast", 3, "p");
        // With read articles hidden, each later assertion shows only what is still unread.
        app.settings.setHideRead(true);

        // The assertion expects module 2 to hold the news feed, leaving just the three podcast
        // articles.
        db.markModuleRead(2);
        assertEquals(Arrays.asList("p1", "p2", "p3"), titles(db.getAllItems(50, 0)));

        db.updateStar(podcast.get(0).getFeedItemId(), true);
        // Only p1 is starred, so the query returns its ID alone and only p1 is marked.
        db.markQueryRead("SELECT FeedItemId FROM FeedItems WHERE IsStar = 1");
        assertEquals(Arrays.asList("p2", "p3"), titles(db.getAllItems(50, 0)));

        // The list carries nulls; the test expects them passed over and only p2 marked.
        db.markItemsRead(Arrays.asList(null, podcast.get(1), null));
        assertEquals(Arrays.asList("p3"), titles(db.getAllItems(50, 0)));
    }

    @Test
    public void unsubscribedModuleIsHiddenAndCleanedUp() {
        store("feed-news", 2, "n");
        store("feed-podcast", 1, "p");
        db.updateModuleActive(2, false);
        for (Module module : db.getModules()) {
            assertTrue(module.getModuleId() != 2);
        }
        // The deactivated module drops out of getModules, but its feeds still count among the
        // three.
        assertEquals(3, db.getFeeds().size());
        assertEquals(Arrays.asList("p1"), titles(db.getAllItems(50, 0)));

        // After cleanUp and reactivation, module 2 lists nothing, while p1 from the other module
        // is kept.
        db.cleanUp();
        db.updateModuleActive(2, true);
        assertTrue(db.getModuleItems(2, 50, 0).isEmpty());
        assertEquals(1, db.getAllItems(50, 0).size());
    }
}
