package com.wellaren.metadata;

/**
 * A FeedQuery module's SQL: a SELECT of the FeedItemId of the items the module lists.
 */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
