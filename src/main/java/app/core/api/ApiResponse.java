package app.core.api;

import app.core.data.forum.ForumModule;

/**
 * What the forum's API answers: a page of results or the outcome of an action.
 */
public class ApiResponse {
    public static class PagedResult<T> {
        public boolean success;
        public String message;
        public T data;
    }

    public static class ActionResult {
        public boolean success;
        public String message;
    }

    /**
     * The topic's web address on the forum's site.
     */
    public static String getShareUrl(ForumModule forum, String topicId, String title, String forumId, boolean announcement) {
        return forum.settings.get("SiteUrl") + "/viewtopic?f=" + forumId + "&t=" + topicId;
    }

    /**
     * The conversation's web address on the forum's site.
     */
    public static String getConversationUrl(ForumModule forum, String conversationId) {
        return forum.settings.get("SiteUrl") + "/conversation?c=" + conversationId;
    }
}
