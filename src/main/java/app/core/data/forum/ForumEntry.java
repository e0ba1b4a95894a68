package app.core.data.forum;

/**
 * One forum of a module's tree. A category holds only forums; url makes the entry a link.
 */
public class ForumEntry {
    public String id;
    public String parentId;
    public String name;
    public String description;
    public String url;
    public boolean category;
    public boolean accessible = true;
    public boolean unread;
    public boolean subscribed;
}
