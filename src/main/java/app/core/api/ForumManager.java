package app.core.api;

import com.wellaren.db.Database;

import java.util.List;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumEntry;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicData;

/**
 * The forum modules' data, over the forum's XML-RPC API at the module's address.
 */
public class ForumManager {
    public final Database database;

    public ForumManager(Database database) {
        this.database = database;
    }

    public ForumModule getForumModule(long moduleId) { throw new UnsupportedOperationException(); }
    public ForumEntry getForum(long moduleId, String forumId) { throw new UnsupportedOperationException(); }
    public void loadModule(long moduleId) { throw new UnsupportedOperationException(); }
    public boolean isInitialized() { throw new UnsupportedOperationException(); }
    public void initialize(String baseUrl, String authUrl) { throw new UnsupportedOperationException(); }
    public void signIn(long moduleId) { throw new UnsupportedOperationException(); }
    public ApiResponse.ActionResult signIn(long moduleId, String userName, String password) { throw new UnsupportedOperationException(); }
    public void loadForums(long moduleId) { throw new UnsupportedOperationException(); }
    public void clearModuleCache(long moduleId) { throw new UnsupportedOperationException(); }
    public void clearModuleData(long moduleId) { throw new UnsupportedOperationException(); }
    public void clearSubscribedTopics(long moduleId) { throw new UnsupportedOperationException(); }
    public void loadForumConfig(long moduleId) { throw new UnsupportedOperationException(); }
    public boolean hasCodes() { throw new UnsupportedOperationException(); }
    public void setCodes(String tempCode, String code) { throw new UnsupportedOperationException(); }
    public void loadForumInfo(long moduleId) { throw new UnsupportedOperationException(); }
    public List<TopicData> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) { throw new UnsupportedOperationException(); }
    public List<TopicData> getSubscribedTopics(long moduleId, int page, int pageSize) { throw new UnsupportedOperationException(); }
    public void loadSubscribedForums(long moduleId) { throw new UnsupportedOperationException(); }
    public List<ForumEntry> getSubscribedForums(long moduleId) { throw new UnsupportedOperationException(); }
    public List<TopicData> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) { throw new UnsupportedOperationException(); }
    public List<TopicData> getUnreadTopics(long moduleId, int page, int pageSize) { throw new UnsupportedOperationException(); }
    public List<TopicData> getTimelineTopics(long moduleId, int page, int pageSize) { throw new UnsupportedOperationException(); }
    public ApiResponse.PagedResult<List<TopicData>> getTopicsStartedBy(long moduleId, String userName, String userId) { throw new UnsupportedOperationException(); }
    public ApiResponse.PagedResult<List<TopicData>> getTopicsRepliedBy(long moduleId, String userName, String userId) { throw new UnsupportedOperationException(); }
    public List<TopicData> searchTopics(long moduleId, int page, int pageSize, String query) { throw new UnsupportedOperationException(); }
    public ApiResponse.ActionResult subscribeTopic(long moduleId, String topicId) { throw new UnsupportedOperationException(); }
    public ApiResponse.ActionResult unsubscribeTopic(long moduleId, String topicId) { throw new UnsupportedOperationException(); }
    public ApiResponse.ActionResult newTopic(long moduleId, String forumId, String subject, String body) { throw new UnsupportedOperationException(); }
    public ApiResponse.PagedResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) { throw new UnsupportedOperationException(); }
    public ApiResponse.ActionResult newConversation(long moduleId, String recipients, String subject, String body) { throw new UnsupportedOperationException(); }
}
