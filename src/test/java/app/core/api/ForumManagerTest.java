package app.core.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellaren.context.ApplicationContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumEntry;
import app.core.data.forum.TopicData;
import stubs.forum.ForumStubServer;

@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest {
    private static final long MODULE = 1;
    private ApplicationContext app;
    private ForumManager manager;

    @BeforeClass
    public static void startStub() throws Exception {
        ForumStubServer.start();
    }

    @AfterClass
    public static void stopStub() {
        ForumStubServer.stop();
    }

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        manager = app.forumManager;
    }

    @Test
    public void wrongPasswordKeepsGuestAndGivesServerMessage() {
        ApiResponse.ActionResult result = manager.signIn(MODULE, "alice", "nope");

        assertFalse(result.success);
        assertEquals("Wrong password for alice", result.message);
        assertNull(manager.getForumModule(MODULE).session);
    }

    @Test
    public void signInKeepsSessionAndLaterStartsSignInAgain() {
        manager.signIn(MODULE);
        assertNull(manager.getForumModule(MODULE).session);

        assertTrue(manager.signIn(MODULE, "alice", "alice-pass").success);
        // The session cookie goes with later calls that need the user.
        assertEquals(4, manager.getSubscribedTopics(MODULE, 0, 20).size());

        ForumManager later = new ForumManager(app.database, app.settings.preferences);
        later.signIn(MODULE);
        assertNotNull(later.getForumModule(MODULE).session);
    }

    @Test
    public void loadForumsFlattensTreeWithParentIds() {
        manager.loadForums(MODULE);

        assertEquals(6, manager.getForumModule(MODULE).forums.size());
        ForumEntry category = manager.getForum(MODULE, "1");
        assertTrue(category.category);
        assertEquals("0", category.parentId);
        assertEquals("1", manager.getForum(MODULE, "2").parentId);
        ForumEntry leaf = manager.getForum(MODULE, "3");
        assertEquals("2", leaf.parentId);
        assertEquals("Songs", leaf.name);
        assertTrue(manager.getForum(MODULE, "6").url.endsWith("/rules"));
    }

    @Test
    public void topicPagesEndShortAndModesSelectStickyAndAnnouncements() {
        List<TopicData> first = manager.getTopics(MODULE, "3", 0, 20, "");
        List<TopicData> second = manager.getTopics(MODULE, "3", 1, 20, "");

        assertEquals(20, first.size());
        assertEquals("Choir topic 25", first.get(0).title);
        assertEquals(5, second.size());
        assertEquals("Piano topic 2", second.get(3).title);
        assertEquals(2, manager.getTopics(MODULE, "3", 0, 20, "TOP").size());
        List<TopicData> announcements = manager.getTopics(MODULE, "3", 0, 20, "ANN");
        assertEquals(1, announcements.size());
        assertEquals("New forum rules", announcements.get(0).title);
    }

    @Test
    public void forumInfoNeedsCodes() {
        try {
            manager.loadForumInfo(MODULE);
            fail("board info without codes");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("codes"));
        }

        manager.setCodes("guest-temp", "app-code");
        manager.loadForumInfo(MODULE);
        assertNotNull(manager.getForumModule(MODULE).forumInfo);
    }

    @Test
    public void conversationsNeedUserAndComeInPagesWithRawUsernames() {
        ApiResponse.PagedResult<ConversationPage> guest = manager.getConversations(MODULE, 0, 20);
        assertFalse(guest.success);
        assertEquals("Please sign in first", guest.message);

        manager.signIn(MODULE, "alice", "alice-pass");
        List<Conversation> first = manager.getConversations(MODULE, 0, 20).data.conversations;
        assertEquals(20, first.size());
        assertEquals(5, manager.getConversations(MODULE, 1, 20).data.conversations.size());

        Conversation newest = first.get(0);
        assertEquals("Conversation 1", newest.title);
        HashMap<String, Object> last = (HashMap<String, Object>) newest.participants.get(newest.lastUserId);
        assertArrayEquals("carol".getBytes(StandardCharsets.UTF_8), (byte[]) last.get("username"));
    }
}
