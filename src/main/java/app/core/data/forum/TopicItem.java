package app.core.data.forum;

/**
 * A row of a topic list: a topic, or a forum listed above the topics.
 */
public class TopicItem extends TopicData {
    public enum ItemType { Topic, Forum }

    public ItemType type;
    public String forumName;
}
