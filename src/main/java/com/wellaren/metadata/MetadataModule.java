package com.wellaren.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    /** The article layout (LIST, CARD_FLAT, GRID...); empty takes the settings' default. */
    public String Layout;
    /** The module's own settings as JSON: a forum's address, a group's feeds. */
    public String JsonData;
}
