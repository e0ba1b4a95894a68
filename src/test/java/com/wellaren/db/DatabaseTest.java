package com.wellaren.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;
import com.wellaren.data.Module;
import com.wellaren.model.ModuleFeedGroup;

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
    private static final String DOWNLOAD_WHERE = "EnclosureLink is not null AND IsDeleted = 0";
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
    private List<FeedItem> store(String feedGuid, int count, String prefix, boolean enclosure) {
        List<FeedItem> items = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            FeedItem item = new FeedItem();
            item.setFeed(feeds.get(feedGuid));
            item.setGuid(prefix + i);
            item.setTitle(prefix + i);
            item.setPubDate(new Date(86400000L * (items.size() + 1) + prefix.hashCode()));
            if (enclosure) {
                item.setEnclosureLink("http://127.0.0.1/" + prefix + i + ".mp3");
            }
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
        Collections.sort(titles);
        return titles;
    }

    private static List<String> ordered(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void seedsFromMetadataAndPagesInTheChosenOrder() {
        assertEquals(6, db.getModules().size());
        assertEquals(4, feeds.size());
        store("feed-news", 5, "n", false);
        store("feed-podcast", 1, "p", true);

        assertEquals(Arrays.asList("n5", "n4"), ordered(db.getModuleItems(2, 2, 0)));
        assertEquals(Arrays.asList("n3", "n2"), ordered(db.getModuleItems(2, 2, 2)));
        assertEquals(Arrays.asList("n1"), ordered(db.getModuleItems(2, 50, 4)));
        assertEquals(6, db.getAllItems(50, 0).size());

        app.settings.setSortOrder(1);
        assertEquals(Arrays.asList("n1", "n2"), ordered(db.getModuleItems(2, 2, 0)));
    }

    @Test
    public void hideReadLeavesReadItemsOutAndSearchMatchesTitles() {
        List<FeedItem> items = store("feed-news", 3, "n", false);
        db.updateRead(items.get(0), true);
        app.settings.setHideRead(true);
        assertEquals(Arrays.asList("n2", "n3"), titles(db.getAllItems(50, 0)));
        assertEquals(Arrays.asList("n3"), titles(db.searchItems("3", 50, 0)));
        app.settings.resetFilter();
        assertEquals(3, db.getAllItems(50, 0).size());
    }

    @Test
    public void downloadItemsTakeTheGivenWhereClauseAndTheDownloadedIds() {
        List<FeedItem> podcast = store("feed-podcast", 2, "p", true);
        List<FeedItem> news = store("feed-news", 1, "n", false);
        List<Long> ids = Arrays.asList(podcast.get(0).getFeedItemId(), news.get(0).getFeedItemId());
        assertEquals(Arrays.asList("p1"), titles(db.getDownloadItems(DOWNLOAD_WHERE, ids, 50, 0)));
        assertTrue(db.getDownloadItems(DOWNLOAD_WHERE, new ArrayList<Long>(), 50, 0).isEmpty());
    }

    @Test
    public void deletedItemsAreNotListedUntilUndone() {
        List<FeedItem> items = store("feed-news", 3, "n", false);
        List<FeedItem> list = Arrays.asList(null, items.get(0), items.get(1));
        assertEquals(2, db.updateDeletedItems(list, true));
        assertEquals(Arrays.asList("n3"), titles(db.getAllItems(50, 0)));
        assertTrue(db.reloadItems(list).get(0).getIsDeleted());

        db.updateDeleted(items.get(2), true);
        assertTrue(db.getAllItems(50, 0).isEmpty());

        db.updateDeletedItems(list, false);
        db.updateDeleted(items.get(2), false);
        assertFalse(items.get(2).getIsDeleted());
        assertEquals(3, db.getAllItems(50, 0).size());
    }

    @Test
    public void marksModuleQueryAndListRead() {
        store("feed-news", 2, "n", false);
        List<FeedItem> podcast = store("feed-podcast", 3, "p", true);
        app.settings.setHideRead(true);

        db.markModuleRead(2);
        assertEquals(Arrays.asList("p1", "p2", "p3"), titles(db.getAllItems(50, 0)));

        db.updateStar(podcast.get(0).getFeedItemId(), true);
        db.markQueryRead("SELECT FeedItemId FROM FeedItems WHERE IsStar = 1");
        assertEquals(Arrays.asList("p2", "p3"), titles(db.getAllItems(50, 0)));

        db.markItemsRead(Arrays.asList(null, podcast.get(1), null));
        assertEquals(Arrays.asList("p3"), titles(db.getAllItems(50, 0)));
    }

    @Test
    public void feedQueryRunsTheMetadataSqlAndGroupsListTheirFeeds() {
        List<FeedItem> news = store("feed-news", 2, "n", false);
        store("feed-blog", 1, "b", false);
        store("feed-science", 1, "s", false);
        db.updateStar(news.get(1).getFeedItemId(), true);

        assertEquals(Arrays.asList("n2"), titles(app.feedManager.getFeedQueryItems(db.getModule(4), 50, 0)));
        Module group = db.getModule(6);
        ModuleFeedGroup feedGroup = new Gson().fromJson(group.getJsonData(), ModuleFeedGroup.class);
        assertEquals(Arrays.asList("b1", "s1"), titles(db.getFeedGroupItems(feedGroup, 50, 0)));
    }

    @Test
    public void unsubscribedModuleIsHiddenAndCleanedUp() {
        store("feed-news", 2, "n", false);
        store("feed-podcast", 1, "p", true);
        db.updateModuleActive(2, false);
        for (Module module : db.getModules()) {
            assertTrue(module.getModuleId() != 2);
        }
        assertEquals(3, db.getFeeds().size());
        assertEquals(Arrays.asList("p1"), titles(db.getAllItems(50, 0)));

        db.cleanUp();
        db.updateModuleActive(2, true);
        assertTrue(db.getModuleItems(2, 50, 0).isEmpty());
        assertEquals(1, db.getAllItems(50, 0).size());
    }
}
