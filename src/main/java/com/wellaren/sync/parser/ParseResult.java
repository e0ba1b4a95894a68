package com.wellaren.sync.parser;

import com.wellaren.data.Feed;

/**
 * What a parser made of a feed's document: Success with the feed and its items, Failed when the
 * document is not in the parser's format or cannot be fetched, NoChange when the server reports it
 * unchanged since the last fetch.
 */
public class ParseResult {
    public enum Status {
        Success, Failed, NoChange
    }

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
