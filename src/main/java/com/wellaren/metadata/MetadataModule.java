package com.wellaren.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public int Layout;
    /** The module's own settings as JSON: a forum's address, a group's feeds. */
    public String JsonData;
}
