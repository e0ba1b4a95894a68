package app.core.data.forum;

/**
 * What the forum screens hand on to the screen that opens next.
 */
public class ForumSession {
    public TopicItem selectedTopic;
    public Conversation currentConversation;
}
