/*
 * Eight constants naming kinds of topic list; they carry no data.
 */
package app.core.constants.enums;

public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
