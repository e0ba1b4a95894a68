/*
 * Plain data holder for a subscribed feed: its id and owning module, guid, title, link, image and
 * format, the caching headers for the next conditional fetch, and the items its last parse found.
 * Getters and setters only store and return values, with no checks.
 */
package com.wellaren.data;

import java.util.List;

/**
 * A subscribed feed (RSS, Atom or RDF) of a module, with the items its last parse found.
 */
public class Feed {
    public enum FeedTypeEnum {
        RSS, ATOM, RDF
    }

    /**
     * Boxed, so it can be null, unlike moduleId, which defaults to 0.
     */
    private Long feedId;
    private long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    /**
     * Which of RSS, Atom or RDF the feed holds; null until set.
     */
    private FeedTypeEnum feedType;
    /** The Last-Modified and ETag the feed's server sent, for the next conditional fetch. */
    private String lastModified;
    private String etag;
    /**
     * Held by reference: setFeedItems keeps the caller's list, so later changes to that list show
     * through getFeedItems.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public FeedTypeEnum getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
