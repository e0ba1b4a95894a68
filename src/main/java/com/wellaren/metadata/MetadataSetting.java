package com.wellaren.metadata;

/**
 * What the shipped app lets the reader do with its articles.
 */
public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
}
