/*
 * Builds article lists by passing each public query's where fragment to queryItems. queryItems
 * joins it onto ITEM_SELECT, adds the fixed filters, the sort and paging, then lets readItems turn
 * the rows into FeedItem objects. Batch writes first collect the stored ids with storedIds, then
 * bind them into an IN list built by placeholders. reloadItems and the mark and update methods
 * work by id and skip the list filters. The settings are read again on each queryItems call, so a
 * changed filter or order shows on the next page loaded.
 */
package com.wellaren.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellaren.context.Settings;
import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;
import com.wellaren.data.Module;
import com.wellaren.metadata.Metadata;
import com.wellaren.metadata.MetadataModule;
import com.wellaren.metadata.MetadataModuleFeed;
import com.wellaren.model.ModuleFeedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's SQLite database, seeded from the shipped metadata when first created: modules, their
 * feeds and the feeds' articles. Article lists leave out deleted articles and inactive modules,
 * and follow the settings' hide-read filter and sort order.
 */
public class Database extends SQLiteOpenHelper {
    public static final String NAME = "app.db";
    public final Metadata metadata;
    public final Settings settings;

    public Database(Context context, Metadata metadata) {
        // Schema version 1 with no cursor factory; SQLiteOpenHelper runs onCreate only when the
        // database file is first opened.
        super(context, NAME, null, 1);
        this.metadata = metadata;
        // Queried on every list load, not cached, so the hide-read and sort choices always match
        // the current settings.
        this.settings = new Settings(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id is copied from the metadata rather than generated, so the ModuleId values seeded
        // into Feeds below point at these rows. The active default of 1 starts every shipped
        // module subscribed.
        db.execSQL("CREATE TABLE modules (id INTEGER PRIMARY KEY, guid TEXT, name TEXT, type TEXT,"
                + " layout TEXT, json_data TEXT, active INTEGER NOT NULL DEFAULT 1, sort INTEGER)");
        // Counts up in metadata order, and queryModules sorts by it; for example the third
        // metadata module gets sort 2 and is listed third.
        int sort = 0;
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("id", m.Id);
            values.put("guid", m.Guid);
            values.put("name", m.Name);
            values.put("type", m.Type);
            values.put("layout", m.Layout);
            values.put("json_data", m.JsonData);
            values.put("sort", sort++);
            db.insert("modules", null, values);
        }
        // FeedType, LastModified and ETag stay null until updateFeed stores what a fetch found.
        db.execSQL("CREATE TABLE Feeds (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER NOT NULL,"
                + " Guid TEXT, Title TEXT, Link TEXT, FeedType TEXT, LastModified TEXT, ETag TEXT)");
        // On the new table AUTOINCREMENT hands out FeedId 1, 2, 3 in metadata order, the order
        // getFeeds returns them in.
        for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", f.ModuleId);
            values.put("Guid", f.Guid);
            values.put("Title", f.Title);
            values.put("Link", f.Link);
            db.insert("Feeds", null, values);
        }
        // UNIQUE (FeedId, Guid) lets insertNewItems skip an article the feed already holds, while
        // the same Guid under another feed is a separate row. PubDate holds epoch milliseconds,
        // and the flags hold 0 or 1.
        db.execSQL("CREATE TABLE FeedItems (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL,"
                + " Guid TEXT NOT NULL, Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER,"
                + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0,"
                + " EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER,"
                + " EnclosureCurrentPosition INTEGER, UNIQUE (FeedId, Guid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Module getModule(long moduleId) {
        // Not limited to active modules, so an unsubscribed module is still found; null only when
        // no row has this id.
        List<Module> modules = queryModules("id = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    /**
     * The active modules in their shipped order.
     */
    public List<Module> getModules() {
        return queryModules("active = 1", null);
    }

    /**
     * A null where returns every row; rows always come back in the seeded sort order.
     */
    private List<Module> queryModules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("modules",
                new String[]{"id", "guid", "name", "type", "layout", "json_data"}, where, args, null, null, "sort")) {
            while (c.moveToNext()) {
                Module module = new Module();
                module.setModuleId(c.getLong(0));
                module.setGuid(c.getString(1));
                module.setName(c.getString(2));
                module.setType(c.getString(3));
                module.setLayout(c.getString(4));
                module.setJsonData(c.getString(5));
                modules.add(module);
            }
        }
        return modules;
    }

    /**
     * The feeds of the active modules.
     */
    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        // The join drops the feeds of unsubscribed modules. Columns 0 to 5 follow readFeed's
        // layout, and 6 and 7 are read separately below.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT f.FeedId, f.ModuleId, f.Guid, f.Title, f.Link,"
                + " f.FeedType, f.LastModified, f.ETag FROM Feeds f JOIN modules m ON m.id = f.ModuleId"
                + " WHERE m.active = 1 ORDER BY f.FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = readFeed(c, 0);
                feed.setLastModified(c.getString(6));
                feed.setEtag(c.getString(7));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /**
     * Stores what a fetch learnt about the feed: title, type and the server's validators.
     */
    public void updateFeed(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("Title", feed.getTitle());
        // The enum is stored by its name, which readFeed turns back into the enum with valueOf.
        values.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        values.put("LastModified", feed.getLastModified());
        values.put("ETag", feed.getEtag());
        // Only these four columns change; the feed's module, Guid and link stay as seeded.
        getWritableDatabase().update("Feeds", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    public List<FeedItem> getModuleItems(long moduleId, long limit, long offset) {
        return queryItems("f.ModuleId = ?", Collections.singletonList(String.valueOf(moduleId)), limit, offset);
    }

    public List<FeedItem> getAllItems(long limit, long offset) {
        // A null where leaves only queryItems' fixed filters, so every listed article of every
        // active module is returned.
        return queryItems(null, Collections.<String>emptyList(), limit, offset);
    }

    /**
     * The articles of the group's feeds, named by their Guids.
     */
    public List<FeedItem> getFeedGroupItems(ModuleFeedGroup group, long limit, long offset) {
        // The group's feed Guids are bound as arguments, one placeholder each.
        return queryItems("f.Guid IN (" + placeholders(group.feeds.size()) + ")", group.feeds, limit, offset);
    }

    /**
     * The articles whose title or text contains the term.
     */
    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // Wildcards on both sides match the term anywhere: "rain" becomes "%rain%". SQLite's LIKE
        // ignores case for ASCII letters.
        String pattern = "%" + term + "%";
        return queryItems("(i.Title LIKE ? OR i.Description LIKE ?)", Arrays.asList(pattern, pattern), limit, offset);
    }

    /**
     * The articles matching the given where clause whose ids are among the downloaded ones.
     */
    public List<FeedItem> getDownloadItems(String where, List<Long> downloadedIds, long limit, long offset) {
        // No downloads means no articles, returned without running a query.
        if (downloadedIds.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> args = new ArrayList<>();
        for (Long id : downloadedIds) {
            args.add(String.valueOf(id));
        }
        // The parentheses keep an OR inside the caller's clause apart from the AND. For example "a
        // OR b" with ids 5 and 9 becomes "(a OR b) AND i.FeedItemId IN (?, ?)".
        return queryItems("(" + where + ") AND i.FeedItemId IN (" + placeholders(args.size()) + ")", args, limit, offset);
    }

    /**
     * The articles a query module's SQL selects; the SQL is a SELECT of FeedItemId.
     */
    public List<FeedItem> getQueryItems(String query, long limit, long offset) {
        // The module's SQL becomes a subquery with no bound arguments.
        return queryItems("i.FeedItemId IN (" + query + ")", Collections.<String>emptyList(), limit, offset);
    }

    /**
     * The stored state of the given articles (null slots and unsaved ones are skipped), whatever
     * the filter.
     */
    public List<FeedItem> reloadItems(List<FeedItem> items) {
        List<String> ids = storedIds(items);
        List<FeedItem> result = new ArrayList<>();
        if (ids.isEmpty()) {
            return result;
        }
        // Built on ITEM_SELECT without queryItems, so deleted, read and inactive-module articles
        // come back too. There is no ORDER BY, so the rows need not follow the list's order, and a
        // row that no longer exists is simply absent.
        String sql = ITEM_SELECT + " WHERE i.FeedItemId IN (" + placeholders(ids.size()) + ")";
        try (Cursor c = getReadableDatabase().rawQuery(sql, ids.toArray(new String[0]))) {
            readItems(c, result);
        }
        return result;
    }

    /**
     * Stores the articles not yet stored for their feed (by Guid), leaving stored ones and their
     * state alone. The new ones get their id; returns how many were new.
     */
    public int insertNewItems(List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        // A single transaction commits the whole batch at once. If an insert throws,
        // endTransaction runs without setTransactionSuccessful and every insert of the batch is
        // rolled back.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues values = new ContentValues();
                // Each item needs a feed that already has a stored FeedId.
                values.put("FeedId", item.getFeed().getFeedId());
                values.put("Guid", item.getGuid());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                // Stored as epoch milliseconds; readItems turns them back into a Date.
                values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureLength", item.getEnclosureLength());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                // With CONFLICT_IGNORE, a clash with UNIQUE (FeedId, Guid) returns -1 and leaves
                // the stored row, with its read, star and position state, as it was. For example,
                // 10 parsed articles with 7 already stored return 3, and only those 3 get an id.
                long id = db.insertWithOnConflict("FeedItems", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (id != -1) {
                    item.setFeedItemId(id);
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void updateRead(FeedItem item, boolean read) {
        // The item's id is unboxed, so it must be set. Unlike updateDeleted, this leaves the
        // object's isRead as it was.
        updateItem("IsRead", read ? 1 : 0, item.getFeedItemId());
    }

    public void updateStar(long feedItemId, boolean star) {
        updateItem("IsStar", star ? 1 : 0, feedItemId);
    }

    /**
     * Stores how far the enclosure has been played, in seconds.
     */
    public void updateEnclosurePosition(long feedItemId, int position) {
        updateItem("EnclosureCurrentPosition", position, feedItemId);
    }

    /**
     * Stores the article as deleted or, with false, not deleted (undo).
     */
    public void updateDeleted(FeedItem item, boolean deleted) {
        // The object is updated after the row, so the list's copy matches what was stored.
        updateItem("IsDeleted", deleted ? 1 : 0, item.getFeedItemId());
        item.setIsDeleted(deleted);
    }

    /**
     * Stores the articles as deleted or, with false, not deleted; returns how many rows changed.
     */
    public int updateDeletedItems(List<FeedItem> items, boolean deleted) {
        List<String> ids = storedIds(items);
        if (ids.isEmpty()) {
            return 0;
        }
        List<String> args = new ArrayList<>();
        // Arguments bind in placeholder order, the flag first and then the ids: ids 5 and 9 being
        // deleted bind "1", "5", "9".
        args.add(deleted ? "1" : "0");
        args.addAll(ids);
        int count = execUpdate("UPDATE FeedItems SET IsDeleted = ? WHERE FeedItemId IN (" + placeholders(ids.size()) + ")", args);
        // Every non-null object takes the flag, including unsaved ones that had no row to change.
        for (FeedItem item : items) {
            if (item != null) {
                item.setIsDeleted(deleted);
            }
        }
        return count;
    }

    /**
     * Marks every article of the module's feeds read.
     */
    public void markModuleRead(long moduleId) {
        // Covers deleted articles as well, and does not depend on the hide-read setting.
        execUpdate("UPDATE FeedItems SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feeds WHERE ModuleId = ?)",
                Collections.singletonList(String.valueOf(moduleId)));
    }

    /**
     * Marks read the articles a query module's SQL selects (a SELECT of FeedItemId).
     */
    public void markQueryRead(String query) {
        // The module's SQL is inlined as a subquery, with no arguments.
        getWritableDatabase().execSQL("UPDATE FeedItems SET IsRead = 1 WHERE FeedItemId IN (" + query + ")");
    }

    /**
     * Marks the listed articles read; null slots are skipped.
     */
    public void markItemsRead(List<FeedItem> items) {
        List<String> ids = storedIds(items);
        if (!ids.isEmpty()) {
            // An empty list runs no statement at all.
            execUpdate("UPDATE FeedItems SET IsRead = 1 WHERE FeedItemId IN (" + placeholders(ids.size()) + ")", ids);
        }
    }

    /**
     * Subscribes (true) or unsubscribes (false) the module.
     */
    public void updateModuleActive(long moduleId, boolean active) {
        ContentValues values = new ContentValues();
        values.put("active", active ? 1 : 0);
        // The module's articles stay stored until cleanUp runs; the lists already hide them
        // through m.active.
        getWritableDatabase().update("modules", values, "id = ?", new String[]{String.valueOf(moduleId)});
    }

    /**
     * Removes the articles of unsubscribed modules; their feeds stay for a later subscription.
     */
    public void cleanUp() {
        // The Feeds rows stay, so a module subscribed again refills the same FeedIds. Articles
        // fetched again are new rows and so start unread and unstarred.
        getWritableDatabase().execSQL("DELETE FROM FeedItems WHERE FeedId IN (SELECT f.FeedId FROM Feeds f"
                + " JOIN modules m ON m.id = f.ModuleId WHERE m.active = 0)");
    }

    /**
     * Columns 0 to 13 are the article and 14 to 19 the feed, in readFeed's order; readItems reads
     * them by position, so both must change together. Joining modules makes m.active available to
     * filter on.
     */
    private static final String ITEM_SELECT = "SELECT i.FeedItemId, i.Guid, i.Title, i.Link, i.Description, i.PubDate,"
            + " i.IsRead, i.IsStar, i.IsDeleted, i.EnclosureLink, i.EnclosureType, i.EnclosureLength,"
            + " i.EnclosureDuration, i.EnclosureCurrentPosition,"
            + " f.FeedId, f.ModuleId, f.Guid, f.Title, f.Link, f.FeedType"
            + " FROM FeedItems i JOIN Feeds f ON f.FeedId = i.FeedId JOIN modules m ON m.id = f.ModuleId";

    /**
     * Listed articles: not deleted, of active modules, unread only when read ones are hidden, in
     * the chosen order, one page of limit rows from offset.
     */
    private List<FeedItem> queryItems(String where, List<String> whereArgs, long limit, long offset) {
        StringBuilder sql = new StringBuilder(ITEM_SELECT).append(" WHERE i.IsDeleted = 0 AND m.active = 1");
        if (settings.isHideRead()) {
            sql.append(" AND i.IsRead = 0");
        }
        if (where != null) {
            sql.append(" AND ").append(where);
        }
        // A sort order of 1 lists oldest first, and any other value newest first. The FeedItemId
        // tiebreak keeps equal or null dates in a fixed order, so pages taken by offset neither
        // repeat nor skip rows. SQLite puts null dates first when ascending and last when
        // descending.
        String direction = settings.getSortOrder() == 1 ? "ASC" : "DESC";
        sql.append(" ORDER BY i.PubDate ").append(direction).append(", i.FeedItemId ").append(direction);
        // The page arguments bind after the where arguments, matching the placeholder order: limit
        // 20 with offset 40 gives rows 41 to 60.
        sql.append(" LIMIT ? OFFSET ?");
        List<String> args = new ArrayList<>(whereArgs);
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]))) {
            readItems(c, items);
        }
        return items;
    }

    private void readItems(Cursor c, List<FeedItem> items) {
        // Articles of the same feed share one Feed object within a single result; separate calls
        // build separate objects.
        Map<Long, Feed> feeds = new HashMap<>();
        while (c.moveToNext()) {
            FeedItem item = new FeedItem();
            item.setFeedItemId(c.getLong(0));
            item.setGuid(c.getString(1));
            item.setTitle(c.getString(2));
            item.setLink(c.getString(3));
            item.setDescription(c.getString(4));
            item.setPubDate(c.isNull(5) ? null : new Date(c.getLong(5)));
            item.setIsRead(c.getInt(6) != 0);
            item.setIsStar(c.getInt(7) != 0);
            item.setIsDeleted(c.getInt(8) != 0);
            item.setEnclosureLink(c.getString(9));
            item.setEnclosureType(c.getString(10));
            // Checking isNull keeps a missing value as null instead of reading it as 0.
            item.setEnclosureLength(c.isNull(11) ? null : c.getLong(11));
            item.setEnclosureDuration(c.isNull(12) ? null : c.getInt(12));
            item.setEnclosureCurrentPosition(c.isNull(13) ? null : c.getInt(13));
            Feed feed = feeds.get(c.getLong(14));
            if (feed == null) {
                feed = readFeed(c, 14);
                feeds.put(feed.getFeedId(), feed);
            }
            item.setFeed(feed);
            items.add(item);
        }
    }

    /**
     * Reads FeedId, ModuleId, Guid, Title, Link, FeedType from the given column on.
     */
    private static Feed readFeed(Cursor c, int first) {
        // Shared by getFeeds, which starts at column 0, and readItems, which starts at 14. A
        // stored FeedType must be an enum name such as updateFeed writes, or valueOf throws.
        Feed feed = new Feed();
        feed.setFeedId(c.getLong(first));
        feed.setModuleId(c.getLong(first + 1));
        feed.setGuid(c.getString(first + 2));
        feed.setTitle(c.getString(first + 3));
        feed.setLink(c.getString(first + 4));
        feed.setFeedType(c.isNull(first + 5) ? null : Feed.FeedTypeEnum.valueOf(c.getString(first + 5)));
        return feed;
    }

    private void updateItem(String column, int value, long feedItemId) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update("FeedItems", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /**
     * Every argument is bound as text. Returns the number of rows changed, which
     * updateDeletedItems passes back to its caller.
     */
    private int execUpdate(String sql, List<String> args) {
        android.database.sqlite.SQLiteStatement statement = getWritableDatabase().compileStatement(sql);
        statement.bindAllArgsAsStrings(args.toArray(new String[0]));
        return statement.executeUpdateDelete();
    }

    /**
     * The ids of the stored articles in the list: null slots and unsaved (negative) ids left out.
     */
    private static List<String> storedIds(List<FeedItem> items) {
        List<String> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // Unsaved ids are left out, so an item whose id is -1 is skipped.
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(String.valueOf(item.getFeedItemId()));
            }
        }
        return ids;
    }

    /**
     * placeholders(3) gives "?, ?, ?" and placeholders(0) an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }

    /**
     * Stores the article layout chosen for the module.
     */
    public void updateModuleLayout(long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("layout", layout);
        getWritableDatabase().update("modules", values, "id = ?", new String[]{String.valueOf(moduleId)});
    }

    /**
     * The number of unread articles of the active modules, deleted ones left out.
     */
    public int getUnreadCount() {
        // Uses the same fixed filters as the lists but ignores the hide-read and sort settings.
        // COUNT always returns one row, so the 0 is only a fallback.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItems i JOIN Feeds f ON f.FeedId = i.FeedId"
                + " JOIN modules m ON m.id = f.ModuleId WHERE m.active = 1 AND i.IsRead = 0 AND i.IsDeleted = 0", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }
}
