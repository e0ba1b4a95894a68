/*
 * Checks a sign-in against the stub forum server, which is started once for the class. Signing in
 * with credentials stores a session, and the manager uses that session for calls that need the
 * user. A second ForumManager on the same database and preferences picks the session up again.
 */
package app.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellaren.context.ApplicationContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.forum.ForumStubServer;

@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest {
    private static final long MODULE = 1;

    @BeforeClass
    public static void startStub() throws Exception {
        ForumStubServer.start();
    }

    @AfterClass
    public static void stopStub() {
        ForumStubServer.stop();
    }

    @Test
    public void signInKeepsSessionAndLaterStartsSignInAgain() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        ForumManager manager = app.forumManager;
        manager.signIn(MODULE);
        // With no credentials given and nothing stored yet, sign-in leaves the module without a
        // session.
        assertNull(manager.getForumModule(MODULE).session);

        assertTrue(manager.signIn(MODULE, "alice", "alice-pass").success);
        // The session cookie goes with later calls that need the user.
        assertEquals(4, manager.getSubscribedTopics(MODULE, 0, 20).size());

        // Shares only the database and preferences with the first manager, so the session it finds
        // must have been stored there.
        ForumManager later = new ForumManager(app.database, app.settings.preferences);
        later.signIn(MODULE);
        assertNotNull(later.getForumModule(MODULE).session);
    }
}
