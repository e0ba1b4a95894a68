package com.wellaren.metadata;

/**
 * A feed the app ships in a module; the database is seeded with it on first start.
 */
public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
