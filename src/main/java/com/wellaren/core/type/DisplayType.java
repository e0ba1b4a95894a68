package com.wellaren.core.type;

/**
 * What an article list shows: a module's feeds, search results, a query or group of feeds, a
 * feed link not subscribed to, downloaded items, a media module, or every feed.
 */
public enum DisplayType {
    Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All
}
