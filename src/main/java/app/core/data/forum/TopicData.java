/*
 * One topic or post with its ids, title, counts, dates, flags and the user's permissions, as topic
 * lists fill it.
 */
package app.core.data.forum;

import java.util.Date;

public class TopicData {
    public String forumId;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public int replyCount;
    public boolean unread;
    public int viewCount;
    public String authorName;
    public String lastReplyAuthorName;
    public String authorDisplayName;
    public int likeCount;
    public Date postTime;
    public Date lastReplyTime;
    public String shortContent;
    public String avatarUrl;
    public boolean subscribed;
    public boolean canSubscribe;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    /**
     * Topic lists set this to true when the server leaves it out; every other flag defaults to
     * false.
     */
    public boolean approved;
    public boolean moved;
}
