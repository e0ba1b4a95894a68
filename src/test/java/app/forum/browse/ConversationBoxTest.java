/*
 * Drives ConversationBoxFragment inside MainActivity against the stub forum, which is reseeded
 * before every test. Each test opens the box signed in or out, waits for the fragment's load task
 * to finish, then checks rows, paging, taps, the new-conversation flow or error handling. Paging
 * is driven by calling the list's own scroll listener. Each wait keys on the fragment's current
 * loadTask reaching FINISHED.
 */
package app.forum.browse;

import static com.wellaren.AppTestSupport.rows;
import static com.wellaren.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AbsListView;

import com.gospel.music.tza.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.util.BaseTask;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubs.forum.ForumStubServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationBoxTest {
    private ApplicationContext app;
    private MainActivity activity;

    /** Each test starts on a freshly seeded forum. */
    @Before
    public void reseed() throws Exception {
        ForumStubServer.stop();
        ForumStubServer.start();
        // The Robolectric application, whose forumManager and forumSession the fragment and these
        // checks share.
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @AfterClass
    public static void stopStub() {
        ForumStubServer.stop();
    }

    private ConversationBoxFragment open(boolean signedIn) {
        if (signedIn) {
            // Signing in before the activity is built means the first page is already loaded with
            // alice's session.
            app.forumManager.signIn(1L, "alice", "alice-pass");
        }
        // ARG_MODULE_ID 1 makes MainActivity show the module's conversation box in
        // main_content_frame, which the cast below relies on.
        Intent intent = new Intent(app, MainActivity.class).putExtra("ARG_MODULE_ID", 1L);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ConversationBoxFragment box = (ConversationBoxFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_frame);
        loaded(box);
        return box;
    }

    private static void loaded(ConversationBoxFragment box) {
        // loadTask stays null until the first load starts, so the null check keeps the wait from
        // ending before any load has run.
        waitUntil(() -> box.loadTask != null && box.loadTask.getStatus() == BaseTask.TaskStatus.FINISHED);
    }

    /** Scrolls to the list's last row, as the list reports it to its scroll listener. */
    private static void scrollToEnd(ConversationBoxFragment box) {
        // The listener lives in AbsListView's private field and is read by reflection, so the
        // fragment's paging logic runs without a scroll gesture.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(box.listView, "mOnScrollListener");
        int count = box.listView.getCount();
        // First visible is 0, and both visible and total equal the row count, so every row counts
        // as on screen, the last one included.
        listener.onScroll(box.listView, 0, count, count);
        // When no new load starts, loadTask is still the finished one and this returns at once.
        loaded(box);
    }

    @Test
    public void listsConversationsPageByPageUntilShortPage() {
        ConversationBoxFragment box = open(true);

        List<String> rows = rows(box.listView);
        // A full first page is 20 conversations; the second page adds 5, for 25.
        assertEquals(20, rows.size());
        // Conversation 1: carol wrote last today; 3: alice today; 4: bob four days ago.
        assertEquals("carol | " + DateFormat.getTimeFormat(app).format(box.adapter.getItem(0).date)
                + " | Conversation 1", rows.get(0));
        assertTrue(rows.get(2).startsWith("alice | ") && rows.get(2).endsWith(" | Conversation 3"));
        assertEquals("bob | " + DateFormat.getDateFormat(app).format(box.adapter.getItem(3).date)
                + " | Conversation 4", rows.get(3));
        // The loading footer takes no taps.
        assertFalse(box.listView.getAdapter().isEnabled(box.listView.getCount() - 1));

        scrollToEnd(box);
        rows = rows(box.listView);
        assertEquals(25, rows.size());
        assertTrue(rows.get(24).endsWith(" | Conversation 25"));

        // The short second page ends paging: no footer, and scrolling asks for nothing more.
        assertEquals(0, box.listView.getFooterViewsCount());
        BaseTask<?, ?, ?> last = box.loadTask;
        scrollToEnd(box);
        // The same task object means the last scroll started no load.
        assertSame(last, box.loadTask);
    }

    @Test
    public void tapOpensConversationOnForumSite() {
        ConversationBoxFragment box = open(true);

        // Position 2 is the second conversation: the header takes position 0.
        box.listView.performItemClick(null, 2, 0);

        // The tapped conversation is stored in the shared session before the forum site is opened
        // for it.
        assertEquals("2", app.forumSession.currentConversation.id);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The address carries the conversation's id as c, on the stub's local address.
        assertEquals("http://127.0.0.1:18090/conversation?c=2", started.getDataString());
    }

    @Test
    public void refreshReloadsFromFirstPage() {
        ConversationBoxFragment box = open(true);
        scrollToEnd(box);

        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        loaded(box);

        // The refresh starts over: the page goes back to 0 and only the first 20 rows are shown.
        assertEquals(0, box.page);
        List<String> rows = rows(box.listView);
        assertEquals(20, rows.size());
        assertTrue(rows.get(0).endsWith(" | Conversation 1"));
        // Paging goes on after the refresh, and after the reload that a sent conversation starts.
        assertEquals(1, box.listView.getFooterViewsCount());
        scrollToEnd(box);
        assertEquals(25, rows(box.listView).size());
        // 8 is the request code the new-conversation screen is opened with, and 1 the result it
        // sends on success, as the send test asserts. This reload also starts from the first page.
        box.onActivityResult(8, 1, null);
        loaded(box);
        scrollToEnd(box);
        // Another scroll after that reload reaches 25 rows again, so paging restarted and no rows
        // were doubled.
        assertEquals(25, rows(box.listView).size());
    }

    @Test
    public void newConversationSignedOutOpensSignIn() {
        ConversationBoxFragment box = open(false);
        // Targets from Android 9 on start no screen from the application context without a new task.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;

        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));

        // Signed out, the new-conversation action opens sign-in from the application context
        // instead of the new-conversation screen.
        assertEquals(ForumSignInActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newConversationIsSentAndBoxReloadsWithItOnTop() {
        ConversationBoxFragment box = open(true);

        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, request.requestCode);
        assertEquals(ForumNewConversationActivity.class.getName(), request.intent.getComponent().getClassName());

        // Built from the intent the box sent, so the screen gets the same extras a real start
        // would give it.
        ActivityController<ForumNewConversationActivity> screen =
                Robolectric.buildActivity(ForumNewConversationActivity.class, request.intent).setup();
        ForumNewConversationActivity send = screen.get();
        ((EditText) send.findViewById(R.id.forum_recipients)).setText("bob, carol");
        ((EditText) send.findViewById(R.id.forum_subject)).setText("Choir on Sunday");
        ((EditText) send.findViewById(R.id.forum_body)).setText("Who comes?");
        send.findViewById(R.id.forum_send).performClick();
        waitUntil(send::isFinishing);
        assertEquals(1, shadowOf(send).getResultCode());
        // The seed holds 25 conversations, so the new one is number 26, and the server lists it
        // first.
        assertEquals("26", app.forumManager.getConversations(1L, 0, 20).data.conversations.get(0).id);

        // Delivered through the activity, which passes the result on to the fragment that asked
        // for it.
        shadowOf(activity).receiveResult(request.intent, 1, null);
        loaded(box);

        assertEquals("26", box.adapter.getItem(0).id);
        assertTrue(rows(box.listView).get(0).startsWith("alice | "));
        assertTrue(rows(box.listView).get(0).endsWith(" | Choir on Sunday"));
    }

    @Test
    public void signedOutShowsEmptyViewAndServerMessage() {
        ConversationBoxFragment box = open(false);

        // With no session the load fails, the box shows its empty view in place of the list, and
        // the server's own text is toasted.
        assertEquals(View.VISIBLE, box.emptyView.getVisibility());
        assertEquals(View.GONE, box.listView.getVisibility());
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPageIsAskedForAgain() throws Exception {
        ConversationBoxFragment box = open(true);

        ForumStubServer.stop();
        scrollToEnd(box);
        // The failed page left the page at 0, so the next scroll asks for page 1 again.
        assertEquals(0, box.page);
        // The conversations already listed stay.
        assertEquals(View.VISIBLE, box.listView.getVisibility());
        assertEquals(View.GONE, box.emptyView.getVisibility());
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());

        // The restarted stub has forgotten the session.
        ForumStubServer.start();
        app.forumManager.signIn(1L, "alice", "alice-pass");
        scrollToEnd(box);

        // The retried page arrived: the page is 1 and all 25 rows are listed.
        assertEquals(1, box.page);
        assertEquals(25, rows(box.listView).size());
    }
}
