package com.wellaren.sync;

import android.content.Intent;
import android.text.TextUtils;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.sync.parser.AtomParser;
import com.wellaren.sync.parser.ParseResult;
import com.wellaren.sync.parser.RdfParser;
import com.wellaren.sync.parser.RssParser;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches the active feeds in the background, one sync after another, stores their new articles
 * (stored ones keep their state) and then tells the screens through the update broadcast.
 */
public class SyncManager {
    public final ApplicationContext appContext;
    /** Syncs asked for and not finished yet. */
    public final AtomicInteger syncCount = new AtomicInteger();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Syncs the feeds of every active module; notify sends the update broadcast when done. The
     * future gives the number of new articles.
     */
    public Future<Integer> syncAll(boolean notify) {
        return submit(null, notify);
    }

    /**
     * Syncs the feeds of one module, as syncAll does.
     */
    public Future<Integer> syncModule(long moduleId, boolean notify) {
        return submit(moduleId, notify);
    }

    private Future<Integer> submit(final Long moduleId, final boolean notify) {
        syncCount.incrementAndGet();
        return executor.submit(() -> {
            int added = 0;
            try {
                for (Feed feed : appContext.database.getFeeds()) {
                    if (moduleId == null || feed.getModuleId() == moduleId) {
                        added += syncFeed(feed);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            } finally {
                syncCount.decrementAndGet();
            }
            if (notify) {
                appContext.sendBroadcast(new Intent(appContext.updateAction).setPackage(appContext.getPackageName()));
            }
            return added;
        });
    }

    /**
     * Fetches the feed as RSS, then Atom, then RDF until one reads it, and stores its new articles.
     */
    private int syncFeed(Feed feed) {
        ParseResult result = new RssParser(appContext).parse(feed);
        Feed.FeedTypeEnum type = Feed.FeedTypeEnum.RSS;
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new AtomParser(appContext).parse(feed);
            type = Feed.FeedTypeEnum.ATOM;
        }
        if (result.getStatus() == ParseResult.Status.Failed) {
            result = new RdfParser(appContext).parse(feed);
            type = Feed.FeedTypeEnum.RDF;
        }
        if (result.getStatus() != ParseResult.Status.Success) {
            return 0;
        }
        feed.setFeedType(type);
        appContext.database.updateFeed(feed);
        List<FeedItem> items = feed.getFeedItems();
        for (FeedItem item : items) {
            processFeedItem(feed, item);
        }
        return processFeedItems(items, true);
    }

    /**
     * Completes a parsed article for its feed: it takes the feed, its link (else its title and
     * date) as guid when it has none, the fetch time when it has no date, and its text's start
     * as title when it has none.
     */
    public void processFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getPubDate() == null) {
            item.setPubDate(new Date());
        }
        if (TextUtils.isEmpty(item.getTitle()) && !TextUtils.isEmpty(item.getDescription())) {
            String text = item.getDescription().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            item.setTitle(text.length() > 80 ? text.substring(0, 80) + "…" : text);
        }
        if (TextUtils.isEmpty(item.getGuid())) {
            item.setGuid(!TextUtils.isEmpty(item.getLink()) ? item.getLink() : item.getTitle() + "|" + item.getPubDate().getTime());
        }
    }

    /**
     * Readies a fetched batch of processed articles for the list: an article repeating an earlier
     * one's feed and guid is dropped, and the rest take the chosen sort order. With store, the
     * ones not yet stored are stored; returns how many were stored.
     */
    public int processFeedItems(List<FeedItem> items, boolean store) {
        Set<String> seen = new HashSet<>();
        for (Iterator<FeedItem> it = items.iterator(); it.hasNext(); ) {
            FeedItem item = it.next();
            if (!seen.add(item.getFeed().getFeedId() + "|" + item.getGuid())) {
                it.remove();
            }
        }
        final int direction = appContext.settings.getSortOrder() == 1 ? 1 : -1;
        Collections.sort(items, new Comparator<FeedItem>() {
            @Override
            public int compare(FeedItem a, FeedItem b) {
                return direction * a.getPubDate().compareTo(b.getPubDate());
            }
        });
        return store ? appContext.database.insertNewItems(items) : 0;
    }

    public int getSyncCount() {
        return syncCount.get();
    }
}
