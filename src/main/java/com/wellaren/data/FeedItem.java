package com.wellaren.data;

import com.wellaren.context.ApplicationContext;

import java.util.Date;

/**
 * An article of a feed, with the reader's state (read, starred, deleted, podcast position).
 */
public class FeedItem {
    /** A list row's mark; the article list clears it on every load and nothing sets one. */
    public enum FlagEnum {
        None
    }

    /** Download state of the enclosure as the download manager reports it; -1 none, -2 not known. */
    public int DownloadState = -2;
    public float PercentDownloaded;
    /** Whether the row shows this item as the one playing, and the play state it shows. */
    public boolean isPlaying;
    public int playState;

    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private Date pubDate;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private String enclosureLink;
    private String enclosureType;
    private Long enclosureLength;
    /** Length and listened position of the enclosure, in seconds. */
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;

    /**
     * True when the state the list shows is the same in both: read, star, deleted and enclosure
     * position.
     */
    public boolean compare(FeedItem other, ApplicationContext appContext) {
        if (isRead != other.isRead || isStar != other.isStar || isDeleted != other.isDeleted) {
            return false;
        }
        if (enclosureCurrentPosition == null ? other.enclosureCurrentPosition != null
                : !enclosureCurrentPosition.equals(other.enclosureCurrentPosition)) {
            return false;
        }
        return true;
    }

    /**
     * Takes the state compare looks at from the other copy of this item.
     */
    public void applyChange(FeedItem other) {
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
    }

    /**
     * The address the player and the downloader use: the enclosure link.
     */
    public String getMediaUrl() {
        return enclosureLink;
    }

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    public Long getEnclosureLength() {
        return enclosureLength;
    }

    public void setEnclosureLength(Long enclosureLength) {
        this.enclosureLength = enclosureLength;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public void setFlag(FlagEnum flag) {
    }
}
