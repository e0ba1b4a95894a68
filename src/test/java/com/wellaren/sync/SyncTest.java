/*
 * Checks that processFeedItems on the app's sync manager removes a repeated guid within one batch
 * for the same feed. It expects the passed list to be edited in place, keeping the first
 * occurrence and the original order.
 */
package com.wellaren.sync;

import static org.junit.Assert.assertEquals;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Test
    public void aBatchKeepsOneArticlePerFeedAndGuid() {
        Feed feed = new Feed();
        feed.setFeedId(-1L);
        List<FeedItem> items = new ArrayList<>();
        // The third item repeats the first guid with the same feed and date, so two of the three
        // should remain.
        for (String guid : new String[]{"http://a/1", "http://a/2", "http://a/1"}) {
            FeedItem item = new FeedItem();
            item.setFeed(feed);
            item.setGuid(guid);
            item.setPubDate(new Date(1000));
            items.add(item);
        }
        ((ApplicationContext) RuntimeEnvironment.getApplication()).syncManager.processFeedItems(items, false);
        assertEquals(List.of("http://a/1", "http://a/2"), items.stream().map(FeedItem::getGuid).toList());
    }
}
