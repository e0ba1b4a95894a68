package com.wellaren.model;

import java.util.List;

/**
 * A FeedGroup module's JSON data: the Guids of the feeds it shows together.
 */
public class ModuleFeedGroup {
    public List<String> feeds;
}
