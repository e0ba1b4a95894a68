/*
 * Holds one row of the modules table as Database reads it back: its id, Guid, name, type, layout
 * and JSON text, each set through a plain setter. The layout can be changed later through
 * Database.updateModuleLayout.
 */
package com.wellaren.data;

/**
 * A module of the app's home: a feed, a media feed, a query or group of feeds, or a forum.
 */
public class Module {
    /**
     * The same id as the shipped metadata module's Id, because Database.onCreate copies that Id
     * into the row.
     */
    private long moduleId;
    /**
     * FeedManager finds a query module's SQL by matching this Guid against the metadata modules.
     */
    private String guid;
    private String name;
    private String type;
    private String layout;
    private String jsonData;

    public long getModuleId() {
        return moduleId;
    }

    public void setModuleId(long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
