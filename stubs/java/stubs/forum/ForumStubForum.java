/**
 * A stand-in for the forum's server (not part of the product): the in-memory forum behind
 * {@link ForumStubServer}, answering the forum's mobile XML-RPC API methods. Seeded with:
 * users alice/alice-pass (id 1, avatar), bob/bob-pass (id 2, no avatar), carol/carol-pass
 * (id 3, avatar); forums 1 "Community" (category, parent 0) holding 2 "Music" (board, children
 * 3 "Songs" and 4 "Choirs") and 5 "Help"; 6 "Forum rules" (link to /rules, parent 0). Songs has
 * 2 sticky topics (100, 101), 1 announcement (102) and 25 normal ones (103..127, "Choir topic 25"
 * newest); alice has 25 conversations (ids 1..25, 1 newest, 1..3 today).
 */
package stubs.forum;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class ForumStubForum {
    static final List<String> METHODS = Arrays.asList("get_config", "get_forum", "login", "get_board_stat",
            "get_topic", "get_subscribed_topic", "get_subscribed_forum", "get_participated_topic",
            "get_unread_topic", "get_latest_topic", "get_user_topic", "get_user_reply_post", "search_topic",
            "subscribe_topic", "unsubscribe_topic", "new_topic", "get_conversations", "new_conversation");
    static final String[] WORDS = {"Choir", "Guitar", "Piano", "Lyrics", "Concert"};

    static class User {
        String id;
        String name;
        String password;
        String avatar;
        Set<Topic> read = new HashSet<>();
        Set<Topic> subscribedTopics = new HashSet<>();
        Set<Forum> subscribedForums = new HashSet<>();
    }

    static class Forum {
        String id;
        String parentId;
        String name;
        String description;
        String url;
        boolean subOnly;
        List<Forum> children = new ArrayList<>();

        boolean takesTopics() {
            return !subOnly && url == null;
        }
    }

    static class Post {
        User author;
        Date time;
        String body;
    }

    static class Topic {
        String id;
        Forum forum;
        String title;
        /** "TOP" sticky, "ANN" announcement, "" normal. */
        String mode;
        int views;
        List<Post> posts = new ArrayList<>();

        Date lastTime() {
            return posts.get(posts.size() - 1).time;
        }
    }

    static class Conversation {
        String id;
        String subject;
        List<User> participants = new ArrayList<>();
        List<Post> messages = new ArrayList<>();
    }

    final String siteUrl;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Forum> forums = new LinkedHashMap<>();
    final List<Topic> topics = new ArrayList<>();
    final List<Conversation> conversations = new ArrayList<>();
    final Map<String, User> sessions = new HashMap<>();
    int nextTopicId = 100;
    int nextConversationId = 1;

    ForumStubForum(String siteUrl) {
        this.siteUrl = siteUrl;
        seed();
    }

    boolean serves(String method) {
        return METHODS.contains(method);
    }

    synchronized Object call(String method, Object[] p, HttpExchange exchange) {
        User user = sessionUser(exchange);
        switch (method) {
            case "get_config":
                return struct("result", true, "guest_search", "1", "unread", "1");
            case "get_forum":
                return forumTree("0", user);
            case "login":
                return login(text(p, 0), text(p, 1), exchange);
            case "get_board_stat":
                return boardStat(exchange);
            case "get_topic":
                return getTopic(text(p, 0), number(p, 1), number(p, 2), text(p, 3), user);
            case "get_latest_topic":
                return topicPage(sorted(new ArrayList<>(topics)), number(p, 0), number(p, 1), user);
            case "search_topic":
                return search(text(p, 0), number(p, 1), number(p, 2), user);
        }
        if (user == null) {
            return failure("Please sign in first");
        }
        switch (method) {
            case "get_subscribed_topic":
                return topicPage(sorted(new ArrayList<>(user.subscribedTopics)), number(p, 0), number(p, 1), user);
            case "get_subscribed_forum": {
                List<Object> list = new ArrayList<>();
                for (Forum forum : forums.values()) {
                    if (user.subscribedForums.contains(forum)) {
                        list.add(forumStruct(forum, user));
                    }
                }
                return struct("result", true, "forums", list.toArray());
            }
            case "get_participated_topic": {
                User target = target(text(p, 0), text(p, 4), user);
                if (target == null) {
                    return failure("No such user");
                }
                List<Topic> list = new ArrayList<>();
                for (Topic topic : topics) {
                    for (Post post : topic.posts) {
                        if (post.author == target) {
                            list.add(topic);
                            break;
                        }
                    }
                }
                return topicPage(sorted(list), number(p, 1), number(p, 2), user);
            }
            case "get_unread_topic": {
                List<Topic> list = new ArrayList<>();
                for (Topic topic : topics) {
                    if (!user.read.contains(topic)) {
                        list.add(topic);
                    }
                }
                return topicPage(sorted(list), number(p, 0), number(p, 1), user);
            }
            case "get_user_topic":
            case "get_user_reply_post": {
                User target = target(text(p, 0), text(p, 1), user);
                if (target == null) {
                    return failure("No such user");
                }
                return "get_user_topic".equals(method) ? userTopics(target, user) : userReplies(target, user);
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                Topic topic = topic(text(p, 0));
                if (topic == null) {
                    return failure("No such topic");
                }
                if ("subscribe_topic".equals(method)) {
                    user.subscribedTopics.add(topic);
                } else {
                    user.subscribedTopics.remove(topic);
                }
                return struct("result", true, "result_text", bytes(""));
            }
            case "new_topic":
                return newTopic(text(p, 0), text(p, 1), text(p, 2), user);
            case "get_conversations":
                return getConversations(number(p, 0), number(p, 1), user);
            case "new_conversation":
                return newConversation((Object[]) p[0], text(p, 1), text(p, 2), user);
        }
        return failure("Not served: " + method);
    }

    Object login(String name, String password, HttpExchange exchange) {
        User user = userByName(name);
        if (user == null) {
            return failure("No user named " + name);
        }
        if (!user.password.equals(password)) {
            return failure("Wrong password for " + name);
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, user);
        exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        return struct("result", true, "result_text", bytes(""), "user_id", user.id, "username", bytes(user.name));
    }

    Object boardStat(HttpExchange exchange) {
        String tempCode = exchange.getRequestHeaders().getFirst("X-Temp-Code");
        String code = exchange.getRequestHeaders().getFirst("X-Code");
        if (tempCode == null || tempCode.isEmpty() || code == null || code.isEmpty()) {
            return failure("This app is not allowed: its codes are missing");
        }
        return struct("result", true);
    }

    Object getTopic(String forumId, int start, int last, String mode, User user) {
        Forum forum = forums.get(forumId);
        if (forum == null) {
            return failure("No such forum");
        }
        if (!forum.takesTopics()) {
            return failure("This forum holds no topics");
        }
        List<Topic> list = new ArrayList<>();
        for (Topic topic : topics) {
            if (topic.forum == forum && topic.mode.equals(mode == null ? "" : mode)) {
                list.add(topic);
            }
        }
        return topicPage(sorted(list), start, last, user);
    }

    /**
     * Topics whose title holds the words, ignoring case; guests may search too.
     */
    Object search(String query, int start, int last, User user) {
        if (query.trim().isEmpty()) {
            return failure("Please enter something to search for");
        }
        List<Topic> list = new ArrayList<>();
        for (Topic topic : topics) {
            if (topic.title.toLowerCase().contains(query.trim().toLowerCase())) {
                list.add(topic);
            }
        }
        return topicPage(sorted(list), start, last, user);
    }

    Object userTopics(User target, User user) {
        List<Object> list = new ArrayList<>();
        for (Topic topic : sorted(new ArrayList<>(topics))) {
            if (topic.posts.get(0).author == target) {
                list.add(topicStruct(topic, user));
            }
        }
        return list.toArray();
    }

    Object userReplies(User target, User user) {
        List<Object> list = new ArrayList<>();
        for (Topic topic : sorted(new ArrayList<>(topics))) {
            for (Post post : topic.posts.subList(1, topic.posts.size())) {
                if (post.author == target) {
                    Map<String, Object> struct = topicStruct(topic, user);
                    struct.put("post_time", post.time);
                    struct.put("short_content", bytes(shortContent(post.body)));
                    list.add(struct);
                }
            }
        }
        return list.toArray();
    }

    Object newTopic(String forumId, String subject, String body, User user) {
        Forum forum = forums.get(forumId);
        if (forum == null || !forum.takesTopics()) {
            return failure("You cannot post in this forum");
        }
        if (subject.trim().isEmpty()) {
            return failure("Please enter a subject");
        }
        if (body.trim().isEmpty()) {
            return failure("Please enter a message");
        }
        Topic topic = addTopic(forum, subject.trim(), "", user, new Date(), body);
        user.read.add(topic);
        return struct("result", true, "result_text", bytes(""));
    }

    Object getConversations(int start, int last, User user) {
        List<Conversation> mine = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (conversation.participants.contains(user)) {
                mine.add(conversation);
            }
        }
        Collections.sort(mine, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                return lastOf(b.messages).time.compareTo(lastOf(a.messages).time);
            }
        });
        List<Object> list = new ArrayList<>();
        for (Conversation conversation : page(mine, start, last)) {
            Map<String, Object> participants = new HashMap<>();
            for (User participant : conversation.participants) {
                Map<String, Object> fields = struct("username", bytes(participant.name));
                if (participant.avatar != null) {
                    fields.put("icon_url", participant.avatar);
                }
                participants.put(participant.id, fields);
            }
            Post lastMessage = lastOf(conversation.messages);
            list.add(struct("conv_id", conversation.id, "conv_subject", bytes(conversation.subject),
                    "last_user_id", lastMessage.author.id, "last_conv_time", lastMessage.time,
                    "participants", participants));
        }
        return struct("result", true, "list", list.toArray());
    }

    Object newConversation(Object[] recipients, String subject, String body, User user) {
        Conversation conversation = new Conversation();
        conversation.participants.add(user);
        for (Object recipient : recipients) {
            String name = recipient instanceof byte[]
                    ? new String((byte[]) recipient, StandardCharsets.UTF_8) : String.valueOf(recipient);
            User other = userByName(name.trim());
            if (other == null) {
                return failure("No user named " + name.trim());
            }
            if (!conversation.participants.contains(other)) {
                conversation.participants.add(other);
            }
        }
        if (conversation.participants.size() < 2) {
            return failure("Please name a recipient");
        }
        if (subject.trim().isEmpty()) {
            return failure("Please enter a subject");
        }
        conversation.id = String.valueOf(nextConversationId++);
        conversation.subject = subject.trim();
        conversation.messages.add(post(user, new Date(), body));
        conversations.add(conversation);
        return struct("result", true, "result_text", bytes(""));
    }

    Map<String, Object> topicPage(List<Topic> list, int start, int last, User user) {
        List<Object> page = new ArrayList<>();
        for (Topic topic : page(list, start, last)) {
            page.add(topicStruct(topic, user));
        }
        return struct("result", true, "topics", page.toArray());
    }

    Object[] forumTree(String parentId, User user) {
        List<Object> list = new ArrayList<>();
        for (Forum forum : forums.values()) {
            if (forum.parentId.equals(parentId)) {
                Map<String, Object> struct = forumStruct(forum, user);
                if (!forum.children.isEmpty()) {
                    struct.put("child", forumTree(forum.id, user));
                }
                list.add(struct);
            }
        }
        return list.toArray();
    }

    Map<String, Object> forumStruct(Forum forum, User user) {
        boolean unread = false;
        if (user != null) {
            for (Topic topic : topics) {
                if (topic.forum == forum && !user.read.contains(topic)) {
                    unread = true;
                }
            }
        }
        Map<String, Object> struct = struct("forum_id", forum.id, "forum_name", bytes(forum.name),
                "description", bytes(forum.description), "parent_id", forum.parentId, "sub_only", forum.subOnly,
                "is_protected", false, "new_post", unread,
                "is_subscribed", user != null && user.subscribedForums.contains(forum));
        if (forum.url != null) {
            struct.put("url", forum.url);
        }
        return struct;
    }

    Map<String, Object> topicStruct(Topic topic, User user) {
        Post first = topic.posts.get(0);
        Post lastPost = lastOf(topic.posts);
        Map<String, Object> struct = struct("forum_id", topic.forum.id, "topic_id", topic.id, "topic_title", bytes(topic.title),
                "topic_author_name", bytes(first.author.name), "post_time", first.time,
                "last_reply_time", lastPost.time, "last_reply_author_name", bytes(lastPost.author.name),
                "reply_number", topic.posts.size() - 1, "view_number", topic.views,
                "new_post", user != null && !user.read.contains(topic),
                "is_subscribed", user != null && user.subscribedTopics.contains(topic),
                "can_subscribe", user != null, "is_closed", false,
                "short_content", bytes(shortContent(first.body)));
        if (first.author.avatar != null) {
            struct.put("icon_url", first.author.avatar);
        }
        return struct;
    }

    User sessionUser(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("sid") && sessions.containsKey(pair[1])) {
                        return sessions.get(pair[1]);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The user named by id, else by name, else the signed-in user.
     */
    User target(String name, String id, User user) {
        if (!id.isEmpty()) {
            return users.get(id);
        }
        if (!name.isEmpty()) {
            return userByName(name);
        }
        return user;
    }

    User userByName(String name) {
        for (User user : users.values()) {
            if (user.name.equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    Topic topic(String id) {
        for (Topic topic : topics) {
            if (topic.id.equals(id)) {
                return topic;
            }
        }
        return null;
    }

    /**
     * Newest activity first.
     */
    static List<Topic> sorted(List<Topic> list) {
        Collections.sort(list, new Comparator<Topic>() {
            @Override
            public int compare(Topic a, Topic b) {
                return b.lastTime().compareTo(a.lastTime());
            }
        });
        return list;
    }

    /**
     * Items start..last (inclusive indexes), as the API pages.
     */
    static <T> List<T> page(List<T> list, int start, int last) {
        int from = Math.max(0, start);
        int to = Math.min(list.size(), last + 1);
        return from >= to ? new ArrayList<T>() : list.subList(from, to);
    }

    static <T> T lastOf(List<T> list) {
        return list.get(list.size() - 1);
    }

    static String shortContent(String body) {
        return body.length() > 100 ? body.substring(0, 100) : body;
    }

    static Map<String, Object> failure(String message) {
        return struct("result", false, "result_text", bytes(message));
    }

    static Map<String, Object> struct(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Parameter i as text, whether sent as base64 or as a string; "" when missing.
     */
    static String text(Object[] p, int i) {
        if (i >= p.length || p[i] == null) {
            return "";
        }
        return p[i] instanceof byte[] ? new String((byte[]) p[i], StandardCharsets.UTF_8) : p[i].toString();
    }

    static int number(Object[] p, int i) {
        if (i >= p.length) {
            return 0;
        }
        return p[i] instanceof Number ? ((Number) p[i]).intValue() : Integer.parseInt(p[i].toString());
    }

    User addUser(String id, String name, String password, boolean avatar) {
        User user = new User();
        user.id = id;
        user.name = name;
        user.password = password;
        user.avatar = avatar ? siteUrl + "/avatars/" + name + ".png" : null;
        users.put(id, user);
        return user;
    }

    Forum addForum(String id, String parentId, String name, String description, boolean subOnly, String url) {
        Forum forum = new Forum();
        forum.id = id;
        forum.parentId = parentId;
        forum.name = name;
        forum.description = description;
        forum.subOnly = subOnly;
        forum.url = url;
        forums.put(id, forum);
        if (forums.containsKey(parentId)) {
            forums.get(parentId).children.add(forum);
        }
        return forum;
    }

    Topic addTopic(Forum forum, String title, String mode, User author, Date time, String body) {
        Topic topic = new Topic();
        topic.id = String.valueOf(nextTopicId++);
        topic.forum = forum;
        topic.title = title;
        topic.mode = mode;
        topic.views = title.length() * 3;
        topic.posts.add(post(author, time, body));
        topics.add(topic);
        return topic;
    }

    Post post(User author, Date time, String body) {
        Post post = new Post();
        post.author = author;
        post.time = time;
        post.body = body;
        return post;
    }

    void seed() {
        User alice = addUser("1", "alice", "alice-pass", true);
        User bob = addUser("2", "bob", "bob-pass", false);
        User carol = addUser("3", "carol", "carol-pass", true);
        User[] authors = {alice, bob, carol};

        addForum("1", "0", "Community", "Everything about our community", true, null);
        Forum music = addForum("2", "1", "Music", "Talk about music", false, null);
        Forum songs = addForum("3", "2", "Songs", "Songs, hymns and lyrics", false, null);
        Forum choirs = addForum("4", "2", "Choirs", "Choirs and singing together", false, null);
        Forum help = addForum("5", "1", "Help", "Questions about the app", false, null);
        addForum("6", "0", "Forum rules", "Read before posting", false, siteUrl + "/rules");

        long hour = 3600_000L;
        long start = System.currentTimeMillis() - 40 * 24 * hour;
        Topic welcome = addTopic(songs, "Welcome to Songs", "TOP", alice, new Date(start), "Share the songs you love here.");
        addTopic(songs, "How to post lyrics", "TOP", carol, new Date(start + hour), "Put the lyrics in the first post.");
        addTopic(songs, "New forum rules", "ANN", alice, new Date(start + 2 * hour), "Please read the new rules.");
        List<Topic> normal = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            Date time = new Date(start + (24 + i * 24) * hour);
            Topic topic = addTopic(songs, WORDS[i % WORDS.length] + " topic " + i, "", authors[i % 3], time,
                    "Topic number " + i + " about " + WORDS[i % WORDS.length].toLowerCase() + ".");
            if (i % 4 == 0) {
                topic.posts.add(post(bob, new Date(time.getTime() + hour), "Reply by bob to topic " + i));
            }
            if (i % 5 == 0) {
                topic.posts.add(post(alice, new Date(time.getTime() + 2 * hour), "Reply by alice to topic " + i));
            }
            normal.add(topic);
        }
        addTopic(music, "About the music forums", "", carol, new Date(start + 3 * hour), "Pick the forum that fits.");
        for (int i = 1; i <= 3; i++) {
            addTopic(choirs, "Choir practice " + i, "", bob, new Date(start + (10 + i) * hour), "Practice number " + i);
        }
        addTopic(help, "Cannot play a song", "", carol, new Date(start + 20 * hour), "The player stops.");
        addTopic(help, "How do I sign in?", "", bob, new Date(start + 21 * hour), "Where is the button?");

        // alice has read everything but the five newest song topics; bob and carol have read nothing.
        alice.read.addAll(topics);
        alice.read.removeAll(normal.subList(20, 25));
        alice.subscribedTopics.addAll(Arrays.asList(welcome, normal.get(4), normal.get(23), normal.get(24)));
        alice.subscribedForums.add(songs);

        // alice's conversations: 1..3 today, the rest one more day back each.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        for (int k = 1; k <= 25; k++) {
            Conversation conversation = new Conversation();
            conversation.id = String.valueOf(nextConversationId++);
            conversation.subject = "Conversation " + k;
            conversation.participants.add(alice);
            conversation.participants.add(k % 2 == 0 ? bob : carol);
            if (k % 5 == 0) {
                conversation.participants.add(k % 2 == 0 ? carol : bob);
            }
            long time = k <= 3 ? Math.max(today.getTimeInMillis(), now - k * 60_000L) : now - k * 24 * hour;
            User other = conversation.participants.get(1);
            conversation.messages.add(post(alice, new Date(time - 60_000L), "Hello " + other.name));
            conversation.messages.add(post(k % 3 == 0 ? alice : other, new Date(time), "Message " + k));
            conversations.add(conversation);
        }
    }
}
