package com.wellaren.feed;

import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;
import com.wellaren.data.Module;
import com.wellaren.db.Database;
import com.wellaren.metadata.Metadata;
import com.wellaren.metadata.MetadataModule;
import com.wellaren.metadata.MetadataModuleFeed;
import com.wellaren.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The feeds the article lists last loaded, shared between screens, and the query modules' articles.
 */
public class FeedManager {
    public final Metadata metadata;
    public final Database database;
    /** The feeds of the active modules, as last loaded. */
    public List<Feed> feedList = new ArrayList<>();
    /** The same feeds by id; a preview adds its unsaved feed under id -1. */
    public Hashtable<Long, Feed> feeds = new Hashtable<>();
    /** The shipped metadata of each feed by feed id; feeds without metadata have no entry. */
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds = new Hashtable<>();

    public FeedManager(Metadata metadata, Database database) {
        this.metadata = metadata;
        this.database = database;
    }

    /**
     * The articles of a FeedQuery module: those its metadata SQL selects. The SQL is found through
     * the metadata module with the module's Guid; a module without SQL has no articles.
     */
    public List<FeedItem> getFeedQueryItems(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql sql : metadata.MetadataModuleFeedSqls) {
            for (MetadataModule m : metadata.MetadataModules) {
                if (m.Id == sql.ModuleId && m.Guid.equals(module.getGuid())) {
                    return database.getQueryItems(sql.Query, limit, offset);
                }
            }
        }
        return new ArrayList<>();
    }
}
