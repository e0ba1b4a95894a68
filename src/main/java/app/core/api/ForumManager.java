/*
 * Turns the app's requests for a forum module into XML-RPC calls, and turns the answers into the
 * app's forum types. Every request goes through call. It looks up the module, which reads its
 * settings from the database and preferences when first used, and picks BaseUrl, or AuthUrl for a
 * sign-in. It then runs the one shared client with a new ModuleConfig holding the module's cookie
 * jar and the current codes. ModuleTransport reads that config to add the Cookie and code headers,
 * and stores the reply's cookies back into the same jar, so each module keeps its own server
 * session. Subscribed topic pages and subscribed forums are cached per module under the instance
 * lock, and are dropped on sign-in, on subscription changes and by clearModuleData.
 */
package app.core.api;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.wellaren.data.Module;
import com.wellaren.db.Database;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumEntry;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicData;

/**
 * The forum modules' data, over the forum's XML-RPC API at the module's address. Each module
 * keeps its own session cookie; the app's codes go with every request as HTTP headers.
 */
public class ForumManager {
    /** The HTTP headers that carry the app's codes. */
    public static final String HEADER_TEMP_CODE = "X-Temp-Code";
    public static final String HEADER_CODE = "X-Code";

    /**
     * Source of each module's JSON settings, read by readSettings when the module is first created
     * and again by loadModule.
     */
    public final Database database;
    /** Where the credentials of a successful sign-in are kept, so later starts sign in again. */
    public final SharedPreferences preferences;

    /**
     * Per-module state keyed by module id; every read and write of these four maps happens while
     * holding this instance's lock, in a synchronized method or block.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /**
     * One cookie jar per module, so one module's session cookies are not sent with another
     * module's requests.
     */
    private final Map<Long, CookieManager> cookies = new HashMap<>();
    /**
     * Cached subscribed-topic pages: module id to a map keyed by "page:pageSize", e.g. page 2 with
     * 20 per page is stored under "2:20".
     */
    private final Map<Long, Map<String, List<TopicData>>> subscribedTopics = new HashMap<>();
    private final Map<Long, List<ForumEntry>> subscribedForums = new HashMap<>();
    /**
     * Created lazily by client() and shared by all modules; only the per-request config differs
     * between them.
     */
    private XmlRpcClient client;
    /**
     * Copied into each request's config by call; a code that is still null is not sent as a
     * header.
     */
    private String tempCode;
    private String code;

    public ForumManager(Database database, SharedPreferences preferences) {
        this.database = database;
        this.preferences = preferences;
    }

    /**
     * The module's forum data, created with its settings on the first call.
     */
    public synchronized ForumModule getForumModule(long moduleId) {
        // Lookup and creation happen under one lock, so two threads asking for a new module get
        // the same instance and its settings are read once.
        ForumModule forum = modules.get(moduleId);
        if (forum == null) {
            forum = new ForumModule();
            forum.moduleId = moduleId;
            // Settings are read before the module goes into the map, since call and signIn read
            // forum.settings straight away.
            readSettings(forum);
            modules.put(moduleId, forum);
        }
        return forum;
    }

    /**
     * Linear search over the flat list built by loadForums, so nested forums are found too; null
     * when the forums are not loaded or no id matches.
     */
    public ForumEntry getForum(long moduleId, String forumId) {
        List<ForumEntry> forums = getForumModule(moduleId).forums;
        if (forums != null) {
            for (ForumEntry entry : forums) {
                if (entry.id.equals(forumId)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Reads the module's settings from the database again.
     */
    public void loadModule(long moduleId) {
        // Replaces the settings map as a whole, merging stored credentials in again, while
        // session, config and forums are kept.
        readSettings(getForumModule(moduleId));
    }

    public boolean isInitialized() {
        return client != null;
    }

    /**
     * Sets up the client. The addresses are the module's own settings, which each call reads.
     */
    public void initialize(String baseUrl, String authUrl) {
        // Creating the shared client is what makes isInitialized return true.
        client();
    }

    /**
     * Signs in with the credentials stored for the module, or stays a guest when none are.
     */
    public void signIn(long moduleId) {
        ForumModule forum = getForumModule(moduleId);
        // Both values come from readSettings, which prefers credentials saved by an earlier
        // successful sign-in over those in the module JSON.
        String userName = forum.settings.get("UserName");
        String password = forum.settings.get("Password");
        if (userName == null || password == null) {
            // With either value missing the module is treated as a guest: any earlier session is
            // dropped and no request is sent.
            forum.session = null;
            return;
        }
        signIn(moduleId, userName, password);
    }

    /**
     * Signs in and, on success, keeps the session and stores the credentials.
     */
    public ApiResponse.ActionResult signIn(long moduleId, String userName, String password) {
        ForumModule forum = getForumModule(moduleId);
        // Credentials go as UTF-8 byte arrays, which the XML-RPC library sends as base64; auth
        // true makes call use AuthUrl when the module has one.
        Map<String, Object> answer = map(call(moduleId, true, "login", bytes(userName), bytes(password)));
        // actionResult needs result to be exactly Boolean true, so an answer without a result
        // field counts as a failed sign-in.
        ApiResponse.ActionResult result = actionResult(answer);
        if (result.success) {
            // The whole answer map is kept as the session; userName and userId later read its
            // username and user_id fields as defaults.
            forum.session = answer;
            forum.settings.put("UserName", userName);
            forum.settings.put("Password", password);
            // Per-module preference keys let readSettings restore these credentials when the
            // module is next created, such as on a later start.
            preferences.edit()
                    .putString(preferenceKey(moduleId, "UserName"), userName)
                    .putString(preferenceKey(moduleId, "Password"), password)
                    .apply();
            // Cached subscribed pages belong to the previous user or to the guest, so they are
            // dropped.
            clearSubscribedTopics(moduleId);
        }
        return result;
    }

    /**
     * Fetches the forum tree and keeps it as a flat list, each entry naming its parent.
     */
    public void loadForums(long moduleId) {
        // The answer is taken to be an array of forum structs, whose nested forums sit in each
        // struct's child array.
        Object[] tree = (Object[]) call(moduleId, false, "get_forum", true);
        List<ForumEntry> forums = new ArrayList<>();
        // Top-level forums get parent id "-1" unless their struct names a parent_id; a child
        // nested in forum 3 gets parentId "3".
        flatten(tree, "-1", forums);
        // The module's list is replaced only once it is fully built.
        getForumModule(moduleId).forums = forums;
    }

    /**
     * Forgets the server's config and board info, so they are fetched again.
     */
    public void clearModuleCache(long moduleId) {
        ForumModule forum = getForumModule(moduleId);
        // Both are filled again only by loadForumConfig and loadForumInfo; until then checks such
        // as canGuestSearch return false.
        forum.config = null;
        forum.forumInfo = null;
    }

    /**
     * Forgets the forums and subscriptions, so they are fetched again.
     */
    public void clearModuleData(long moduleId) {
        // Clearing the tree makes getForum return null and makes loadSubscribedForums fetch the
        // tree again.
        getForumModule(moduleId).forums = null;
        synchronized (this) {
            subscribedForums.remove(moduleId);
        }
        clearSubscribedTopics(moduleId);
    }

    public synchronized void clearSubscribedTopics(long moduleId) {
        subscribedTopics.remove(moduleId);
    }

    public void loadForumConfig(long moduleId) {
        // Stored without checking result; the whole config struct is kept for the ForumModule
        // flags to read.
        getForumModule(moduleId).config = map(call(moduleId, false, "get_config"));
    }

    public boolean hasCodes() {
        // True only once setCodes has been given two non-null codes.
        return tempCode != null && code != null;
    }

    /**
     * The codes sent with every request from now on.
     */
    public void setCodes(String tempCode, String code) {
        // Not tied to a module: each later call copies these into its config, so requests for all
        // modules carry the same codes.
        this.tempCode = tempCode;
        this.code = code;
    }

    public void loadForumInfo(long moduleId) {
        // checked throws on a result of false before the assignment, so a failed fetch leaves the
        // previous forumInfo in place.
        getForumModule(moduleId).forumInfo = checked(call(moduleId, false, "get_board_stat"));
    }

    /**
     * One page of a forum's topics: mode "TOP" the sticky ones, "ANN" the announcements, "" the others.
     */
    public List<TopicData> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) {
        // first and last give an inclusive index range: page 2 with pageSize 20 asks for items 40
        // to 59.
        return topics(checked(call(moduleId, false, "get_topic", forumId, first(page, pageSize), last(page, pageSize), mode)));
    }

    public List<TopicData> getSubscribedTopics(long moduleId, int page, int pageSize) {
        // Pages are cached by page and size, so the same page asked with another size is fetched
        // separately.
        String key = page + ":" + pageSize;
        synchronized (this) {
            Map<String, List<TopicData>> pages = subscribedTopics.get(moduleId);
            if (pages != null && pages.containsKey(key)) {
                // A copy is returned, so callers can change their list without touching the cache.
                return new ArrayList<>(pages.get(key));
            }
        }
        // The request runs outside the lock; two threads that miss the same page both fetch it,
        // and the later result is the one kept.
        List<TopicData> topics = topics(checked(call(moduleId, false, "get_subscribed_topic", first(page, pageSize), last(page, pageSize))));
        synchronized (this) {
            Map<String, List<TopicData>> pages = subscribedTopics.get(moduleId);
            // The module's page map may have been removed by clearSubscribedTopics while the
            // request ran, so it is looked up again.
            if (pages == null) {
                pages = new HashMap<>();
                subscribedTopics.put(moduleId, pages);
            }
            // A copy is cached, so the list returned to this caller is separate from the cached
            // one.
            pages.put(key, new ArrayList<>(topics));
        }
        return topics;
    }

    public void loadSubscribedForums(long moduleId) {
        // Opening a subscribed forum looks it up in the tree.
        if (getForumModule(moduleId).forums == null) {
            loadForums(moduleId);
        }
        // The forums come from the answer's forums array; a missing array gives an empty list.
        Map<String, Object> answer = checked(call(moduleId, false, "get_subscribed_forum"));
        List<ForumEntry> forums = new ArrayList<>();
        for (Object item : array(answer.get("forums"))) {
            ForumEntry entry = forumEntry(map(item));
            // Marked subscribed even when the struct omits is_subscribed, since every entry here
            // comes from the subscription list.
            entry.subscribed = true;
            forums.add(entry);
        }
        synchronized (this) {
            // Replaces the module's list as a whole; getSubscribedForums returns null before the
            // first load and after clearModuleData.
            subscribedForums.put(moduleId, forums);
        }
    }

    public synchronized List<ForumEntry> getSubscribedForums(long moduleId) {
        return subscribedForums.get(moduleId);
    }

    /**
     * Topics the user posted in; the signed-in user when no user is given.
     */
    public List<TopicData> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) {
        ForumModule forum = getForumModule(moduleId);
        // With no user name given, both name and id fall back to the signed-in session; a value
        // still missing is sent as an empty string, and the fourth parameter is always empty.
        return topics(checked(call(moduleId, false, "get_participated_topic", bytes(userName(forum, userName)),
                first(page, pageSize), last(page, pageSize), "", userId(forum, userName, userId))));
    }

    public List<TopicData> getUnreadTopics(long moduleId, int page, int pageSize) {
        return topics(checked(call(moduleId, false, "get_unread_topic", first(page, pageSize), last(page, pageSize))));
    }

    /**
     * The latest topics of the whole forum.
     */
    public List<TopicData> getTimelineTopics(long moduleId, int page, int pageSize) {
        return topics(checked(call(moduleId, false, "get_latest_topic", first(page, pageSize), last(page, pageSize))));
    }

    public ApiResponse.PagedResult<List<TopicData>> getTopicsStartedBy(long moduleId, String userName, String userId) {
        ForumModule forum = getForumModule(moduleId);
        // This answer may be a bare array rather than a struct, so topicsResult works out its
        // shape instead of checked.
        return topicsResult(call(moduleId, false, "get_user_topic", bytes(userName(forum, userName)), userId(forum, userName, userId)));
    }

    public ApiResponse.PagedResult<List<TopicData>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
        ForumModule forum = getForumModule(moduleId);
        return topicsResult(call(moduleId, false, "get_user_reply_post", bytes(userName(forum, userName)), userId(forum, userName, userId)));
    }

    public List<TopicData> searchTopics(long moduleId, int page, int pageSize, String query) {
        // The query goes as UTF-8 bytes; a null query is sent as empty bytes.
        return topics(checked(call(moduleId, false, "search_topic", bytes(query), first(page, pageSize), last(page, pageSize))));
    }

    public ApiResponse.ActionResult subscribeTopic(long moduleId, String topicId) {
        // The cache is dropped before the request, even if it then fails, so the next subscribed
        // list is fetched fresh.
        clearSubscribedTopics(moduleId);
        return actionResult(map(call(moduleId, false, "subscribe_topic", topicId)));
    }

    public ApiResponse.ActionResult unsubscribeTopic(long moduleId, String topicId) {
        clearSubscribedTopics(moduleId);
        return actionResult(map(call(moduleId, false, "unsubscribe_topic", topicId)));
    }

    public ApiResponse.ActionResult newTopic(long moduleId, String forumId, String subject, String body) {
        return actionResult(map(call(moduleId, false, "new_topic", forumId, bytes(subject), bytes(body))));
    }

    /**
     * One page of the signed-in user's conversations; participants are left as the server sent them.
     */
    public ApiResponse.PagedResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        // Not passed through checked: a failed answer is reported in the result instead of thrown.
        Map<String, Object> answer = map(call(moduleId, false, "get_conversations", first(page, pageSize), last(page, pageSize)));
        ApiResponse.PagedResult<ConversationPage> result = new ApiResponse.PagedResult<>();
        // Only an explicit false fails; an answer without a result field counts as success, unlike
        // in actionResult.
        result.success = !Boolean.FALSE.equals(answer.get("result"));
        result.message = text(answer.get("result_text"));
        if (result.success) {
            ConversationPage conversationPage = new ConversationPage();
            conversationPage.conversations = new ArrayList<>();
            for (Object item : array(answer.get("list"))) {
                Map<String, Object> fields = map(item);
                Conversation conversation = new Conversation();
                conversation.id = string(fields.get("conv_id"));
                conversation.title = text(fields.get("conv_subject"));
                conversation.lastUserId = string(fields.get("last_user_id"));
                // Cast directly, so last_conv_time must arrive as an XML-RPC dateTime, which the
                // library gives as a Date, or be absent.
                conversation.date = (Date) fields.get("last_conv_time");
                conversation.participants = (HashMap<String, Object>) fields.get("participants");
                conversationPage.conversations.add(conversation);
            }
            result.data = conversationPage;
        }
        return result;
    }

    /**
     * Starts a conversation with the comma-separated recipients.
     */
    public ApiResponse.ActionResult newConversation(long moduleId, String recipients, String subject, String body) {
        List<Object> names = new ArrayList<>();
        // Blank names are skipped: "ann, ,bob" sends two names, ann and bob, each trimmed and
        // encoded as UTF-8 bytes.
        for (String name : recipients.split(",")) {
            if (name.trim().length() > 0) {
                names.add(bytes(name.trim()));
            }
        }
        // The names go as one array parameter, followed by the subject and body.
        return actionResult(map(call(moduleId, false, "new_conversation", names.toArray(), bytes(subject), bytes(body))));
    }

    private void readSettings(ForumModule forum) {
        // A module missing from the database, or with no JSON, gets an empty settings map apart
        // from any stored credentials.
        Map<String, String> settings = new HashMap<>();
        Module module = database.getModule(forum.moduleId);
        try {
            if (module != null && module.getJsonData() != null) {
                JSONObject json = new JSONObject(module.getJsonData());
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Settings are kept as strings, keyed by their JSON names such as BaseUrl.
                    settings.put(key, json.getString(key));
                }
            }
        } catch (Exception ex) {
            // Malformed JSON makes module creation fail, so getForumModule throws without caching
            // the module, and the next call tries again.
            throw new IllegalStateException("Bad settings for forum module " + forum.moduleId, ex);
        }
        String userName = preferences.getString(preferenceKey(forum.moduleId, "UserName"), null);
        String password = preferences.getString(preferenceKey(forum.moduleId, "Password"), null);
        // Stored credentials replace the JSON ones only as a pair; one without the other leaves
        // the JSON values.
        if (userName != null && password != null) {
            settings.put("UserName", userName);
            settings.put("Password", password);
        }
        forum.settings = settings;
    }

    private static String preferenceKey(long moduleId, String name) {
        // Module 7's user name is stored under "Forum_7_UserName".
        return "Forum_" + moduleId + "_" + name;
    }

    private synchronized XmlRpcClient client() {
        if (client == null) {
            final XmlRpcClient newClient = new XmlRpcClient();
            // Each call to getTransport makes a new ModuleTransport, so the config that one keeps
            // from initHttpHeaders is not shared with another transport.
            newClient.setTransportFactory(new XmlRpcTransportFactory() {
                @Override
                public XmlRpcTransport getTransport() {
                    return new ModuleTransport(newClient);
                }
            });
            client = newClient;
        }
        return client;
    }

    private synchronized CookieManager cookies(long moduleId) {
        // Created under the lock on first use, so all requests of a module share one jar.
        CookieManager manager = cookies.get(moduleId);
        if (manager == null) {
            manager = new CookieManager();
            cookies.put(moduleId, manager);
        }
        return manager;
    }

    /**
     * Calls a method at the module's address (its AuthUrl for a sign-in).
     */
    private Object call(long moduleId, boolean auth, String method, Object... params) {
        ForumModule forum = getForumModule(moduleId);
        // A module without BaseUrl gives a null url; new URL then throws MalformedURLException, an
        // IOException that is wrapped below.
        String url = forum.settings.get("BaseUrl");
        if (auth && forum.settings.get("AuthUrl") != null) {
            url = forum.settings.get("AuthUrl");
        }
        try {
            // A new config per call holds this module's jar and the codes as they are now, so a
            // later setCodes affects only later requests.
            ModuleConfig config = new ModuleConfig(cookies(moduleId), tempCode, code);
            config.setServerURL(new URL(url));
            // Waits up to 30 seconds to connect and 60 seconds for the reply; both values are in
            // milliseconds.
            config.setConnectionTimeout(30000);
            config.setReplyTimeout(60000);
            return client().execute(config, method, params);
        } catch (IOException | XmlRpcException ex) {
            // Network and protocol errors, including server faults, are rethrown unchecked with
            // the method name, e.g. "login failed: ...".
            throw new IllegalStateException(method + " failed: " + ex.getMessage(), ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    private static Object[] array(Object value) {
        // A missing array counts as empty, so loops over optional fields need no null check.
        return value == null ? new Object[0] : (Object[]) value;
    }

    /**
     * The answer as a map; an answer with result false throws with the server's message.
     */
    private static Map<String, Object> checked(Object answer) {
        Map<String, Object> map = map(answer);
        // Only an explicit false fails; a struct without a result field passes.
        if (Boolean.FALSE.equals(map.get("result"))) {
            throw new IllegalStateException(text(map.get("result_text")));
        }
        return map;
    }

    private static ApiResponse.ActionResult actionResult(Map<String, Object> answer) {
        ApiResponse.ActionResult result = new ApiResponse.ActionResult();
        // Success needs an explicit true; a missing or non-Boolean result is reported as failure.
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = text(answer.get("result_text"));
        return result;
    }

    /**
     * An answer that is either a list of topics or posts, or a struct with result false.
     */
    private static ApiResponse.PagedResult<List<TopicData>> topicsResult(Object answer) {
        ApiResponse.PagedResult<List<TopicData>> result = new ApiResponse.PagedResult<>();
        // A bare array means success: its items are the topics and there is no message.
        if (answer instanceof Object[]) {
            result.success = true;
            result.data = topicList((Object[]) answer);
        } else {
            Map<String, Object> map = map(answer);
            result.success = !Boolean.FALSE.equals(map.get("result"));
            result.message = text(map.get("result_text"));
            if (result.success) {
                // A struct that did not fail is read through its topics array, and a missing array
                // gives an empty list.
                result.data = topics(map);
            }
        }
        return result;
    }

    private static List<TopicData> topics(Map<String, Object> answer) {
        return topicList(array(answer.get("topics")));
    }

    private static List<TopicData> topicList(Object[] items) {
        List<TopicData> topics = new ArrayList<>();
        for (Object item : items) {
            Map<String, Object> fields = map(item);
            TopicData topic = new TopicData();
            topic.forumId = string(fields.get("forum_id"));
            topic.topicId = string(fields.get("topic_id"));
            // A struct with the topic_title key uses it even when its value is null; otherwise
            // post_title is used, so post lists fill the same fields.
            topic.title = text(fields.containsKey("topic_title") ? fields.get("topic_title") : fields.get("post_title"));
            topic.sticky = bool(fields.get("is_sticky"), false);
            topic.closed = bool(fields.get("is_closed"), false);
            topic.deleted = bool(fields.get("is_deleted"), false);
            // Missing counts become 0, and a count sent as text is parsed: "12" gives 12.
            topic.replyCount = number(fields.get("reply_number"));
            topic.unread = bool(fields.get("new_post"), false);
            topic.viewCount = number(fields.get("view_number"));
            topic.authorName = text(fields.containsKey("topic_author_name") ? fields.get("topic_author_name") : fields.get("post_author_name"));
            topic.lastReplyAuthorName = text(fields.get("last_reply_author_name"));
            topic.authorDisplayName = text(fields.get("topic_author_display_name"));
            topic.likeCount = number(fields.get("like_count"));
            // Dates are cast as sent, so they must arrive as dateTime values or be absent.
            topic.postTime = (Date) fields.get("post_time");
            topic.lastReplyTime = (Date) fields.get("last_reply_time");
            topic.shortContent = text(fields.get("short_content"));
            topic.avatarUrl = string(fields.get("icon_url"));
            topic.subscribed = bool(fields.get("is_subscribed"), false);
            topic.canSubscribe = bool(fields.get("can_subscribe"), false);
            topic.canClose = bool(fields.get("can_close"), false);
            topic.canDelete = bool(fields.get("can_delete"), false);
            topic.canStick = bool(fields.get("can_stick"), false);
            topic.canMove = bool(fields.get("can_move"), false);
            topic.canApprove = bool(fields.get("can_approve"), false);
            // Unlike the other flags, approval defaults to true when the server leaves is_approved
            // out.
            topic.approved = bool(fields.get("is_approved"), true);
            topic.moved = bool(fields.get("is_moved"), false);
            topics.add(topic);
        }
        return topics;
    }

    private static void flatten(Object[] items, String parentId, List<ForumEntry> forums) {
        for (Object item : items) {
            Map<String, Object> fields = map(item);
            ForumEntry entry = forumEntry(fields);
            // A parent_id sent by the server takes precedence over the nesting.
            entry.parentId = fields.containsKey("parent_id") ? string(fields.get("parent_id")) : parentId;
            forums.add(entry);
            // Depth-first, so each forum is followed in the list by all its descendants before its
            // next sibling.
            flatten(array(fields.get("child")), entry.id, forums);
        }
    }

    private static ForumEntry forumEntry(Map<String, Object> fields) {
        ForumEntry entry = new ForumEntry();
        entry.id = string(fields.get("forum_id"));
        entry.name = text(fields.get("forum_name"));
        entry.description = text(fields.get("description"));
        entry.url = string(fields.get("url"));
        entry.category = bool(fields.get("sub_only"), false);
        // is_protected is inverted, so an entry is accessible unless the server marks it
        // protected.
        entry.accessible = !bool(fields.get("is_protected"), false);
        entry.unread = bool(fields.get("new_post"), false);
        entry.subscribed = bool(fields.get("is_subscribed"), false);
        return entry;
    }

    private static String userName(ForumModule forum, String userName) {
        // With no name given the signed-in user's name is used; a guest sends an empty name.
        if (userName == null && forum.session != null) {
            return text(forum.session.get("username"));
        }
        return userName == null ? "" : userName;
    }

    private static String userId(ForumModule forum, String userName, String userId) {
        // The session's id is used only when neither a name nor an id is given; with a name, the
        // id sent is the one passed, or empty.
        if (userName == null && userId == null && forum.session != null) {
            return string(forum.session.get("user_id"));
        }
        return userId == null ? "" : userId;
    }

    private static int first(int page, int pageSize) {
        return page * pageSize;
    }

    private static int last(int page, int pageSize) {
        // Inclusive end, with pages counted from 0: page 0 of 20 covers items 0 to 19.
        return page * pageSize + pageSize - 1;
    }

    private static byte[] bytes(String text) {
        // Null becomes empty bytes, so the parameter is still sent in its position.
        return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A string the API may send base64-encoded (as byte[]) or plain.
     */
    private static String text(Object value) {
        if (value instanceof byte[]) {
            // Decoded as UTF-8, the same encoding bytes uses for outgoing text.
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? null : value.toString();
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    private static boolean bool(Object value, boolean otherwise) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            // Flags may come as Boolean, number or text: 1, "1" and "true" in any case are true,
            // any other present value is false, and only absence uses the default.
            return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        return otherwise;
    }

    private static int number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Text such as "12" is parsed, and text that is not a whole number throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * A request's config: the module's cookies and the app's codes.
     */
    private static class ModuleConfig extends XmlRpcClientConfigImpl {
        /**
         * The module's own jar, shared by all of that module's requests.
         */
        final CookieManager cookies;
        final String tempCode;
        final String code;

        ModuleConfig(CookieManager cookies, String tempCode, String code) {
            this.cookies = cookies;
            this.tempCode = tempCode;
            this.code = code;
        }
    }

    /**
     * Sends the module's cookies and the codes, and keeps the cookies the server sets.
     */
    private static class ModuleTransport extends XmlRpcSunHttpTransport {
        /**
         * Set by initHttpHeaders and read by getInputStream and uri, so the headers must be
         * prepared before the response is read.
         */
        private ModuleConfig config;

        ModuleTransport(XmlRpcClient client) {
            super(client);
        }

        @Override
        protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
            super.initHttpHeaders(request);
            // call always passes a ModuleConfig, and the client is only used through call, so this
            // cast holds.
            config = (ModuleConfig) request.getConfig();
            try {
                // The jar returns the cookies for the server URI under the Cookie key; they are
                // joined with "; " into one header.
                Map<String, List<String>> headers = config.cookies.get(uri(), Collections.<String, List<String>>emptyMap());
                List<String> values = headers.get("Cookie");
                if (values != null && !values.isEmpty()) {
                    setRequestHeader("Cookie", TextUtils.join("; ", values));
                }
            } catch (IOException ex) {
                throw new XmlRpcClientException("Cookies: " + ex.getMessage(), ex);
            }
            // A code that is not yet set is left out rather than sent empty.
            if (config.tempCode != null) {
                setRequestHeader(HEADER_TEMP_CODE, config.tempCode);
            }
            if (config.code != null) {
                setRequestHeader(HEADER_CODE, config.code);
            }
        }

        @Override
        protected InputStream getInputStream() throws XmlRpcException {
            // Once super has opened the response, the connection's header fields, including any
            // Set-Cookie, are stored in the module's jar.
            InputStream stream = super.getInputStream();
            try {
                config.cookies.put(uri(), getURLConnection().getHeaderFields());
            } catch (IOException ex) {
                throw new XmlRpcClientException("Cookies: " + ex.getMessage(), ex);
            }
            return stream;
        }

        private URI uri() throws IOException {
            try {
                // CookieManager keys cookies by URI; a URL that is not a valid URI fails as an
                // IOException and is then wrapped as an XmlRpcClientException.
                return config.getServerURL().toURI();
            } catch (java.net.URISyntaxException ex) {
                throw new IOException(ex);
            }
        }
    }
}
