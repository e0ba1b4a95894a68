/*
 * Exercises the forum screens as a user would. Each test builds MainActivity with intent extras
 * that pick the module, display mode, forum or user, then waits for the shown list's rows. The
 * helpers find the visible list fragment by walking the fragment managers, tap rows by title, read
 * started intents from the application's or the activity's queue, and page by calling the list's
 * scroll listener. The stub forum is reseeded before every test. A few tests stop it to check
 * failed loads and restart it within the same test.
 */
package app.forum.browse;

import static com.wellaren.AppTestSupport.rows;
import static com.wellaren.AppTestSupport.shownList;
import static com.wellaren.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.gospel.music.tza.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import app.core.constants.enums.DisplayMode;
import stubs.forum.ForumStubServer;

/**
 * The forum screens' jobs, from MainActivity through the real fragments against the stub forum.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {
    /**
     * Both are set by launch and read by the helpers, so launch must run before any helper.
     */
    ApplicationContext app;
    MainActivity activity;

    /** A freshly seeded forum for each test. */
    @Before
    public void startServer() throws Exception {
        // The restart gives every test the stub's seeded data, whatever the previous test changed.
        ForumStubServer.stop();
        ForumStubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        ForumStubServer.stop();
    }

    MainActivity launch(Intent intent) {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its first fragment
        // exists when this returns.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    void openModule() {
        // The "ModuleId" extra, with no display mode, opens module 1 on its forum tree in
        // ForumBrowseFragment.
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ModuleId", 1L));
        waitForRows();
    }

    TopicFragment openTopics(DisplayMode mode, String forumId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_DISPLAY_MODE", mode);
        // Only browse mode takes a forum id; the user-based modes are opened with null.
        if (forumId != null) {
            intent.putExtra("ARG_FORUM_ID", forumId);
        }
        launch(intent);
        waitForRows();
        return shown(TopicFragment.class);
    }

    void signIn() {
        ApplicationContext context = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Signs in straight through the manager, skipping the sign-in screen. The assertion makes
        // a failed sign-in show here rather than as a later empty list.
        assertTrue(context.forumManager.signIn(1L, "alice", "alice-pass").success);
    }

    void waitForRows() {
        // list() is asked again on each check because the shown fragment can change. The wait
        // needs a list with an adapter and at least one row.
        waitUntil(() -> list() != null && list().getAdapter() != null && !rows(list()).isEmpty());
    }

    ListView list() {
        Fragment fragment = shown(Fragment.class);
        // Null while no list fragment is shown or while its view is not yet created.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.list);
    }

    /** The last shown fragment of the class, searched through the child fragment managers. */
    <T extends Fragment> T shown(Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        T found = null;
        // Later fragments in the manager's list overwrite earlier finds, so the last visible match
        // wins.
        for (Fragment fragment : manager.getFragments()) {
            if (!fragment.isVisible()) {
                continue;
            }
            // Children are searched first and win over their parent, so a list fragment shown
            // inside another fragment is found rather than its host.
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                found = child;
            } else if (type.isInstance(fragment) && (fragment instanceof ForumBrowseFragment
                    || fragment instanceof TopicFragment || type != Fragment.class)) {
                found = type.cast(fragment);
            }
        }
        return found;
    }

    /** Taps the row with the title (the header takes list position 0). */
    void tap(String title) {
        List<String> rows = rows(list());
        int index = -1;
        for (int i = 0; i < rows.size(); i++) {
            // Takes the first row that contains the title, so a title that is part of a longer one
            // picks whichever row comes first.
            if (rows.get(i).contains(title)) {
                index = i;
                break;
            }
        }
        assertTrue(title + " in " + rows, index >= 0);
        // Row index i is list position i + 1; for example, the third row is clicked at position 3.
        list().performItemClick(null, index + 1, 0);
        waitUntil(() -> true);
    }

    String startedUrl() {
        // Takes the intent off the application's queue, so each call sees the next started intent,
        // and a second call does not see the same one again.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    Class<?> startedActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            // Screens started from the activity land in the activity's own queue, so that queue is
            // checked when the application's is empty.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // The class name is loaded back into a Class, so callers compare classes.
        return ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName());
    }

    /** Runs the list's scroll listener as a scroll to its end does. */
    void scrollToEnd() {
        ListView list = list();
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        // The list's adapter includes any header and footer, so the total counts them.
        int total = list.getAdapter().getCount();
        // Reports the last five positions as visible, which triggers the next page. With 25 in
        // total, the first visible is 20, and 20 + 5 reaches the end.
        listener.onScroll(list, total - 5, 5, total);
    }

    @Test
    public void browseOpensLevelsTopicListsAndGoesBack() {
        openModule();
        // Top-level entries sit under "0", which no entry has: that is the root.
        assertEquals(List.of("Community", "Forum rules"), rows(list()));
        tap("Community");
        waitForRows();
        // A category is not its own first row.
        assertEquals(List.of("Music", "Help"), rows(list()));
        tap("Music");
        waitForRows();
        // A board lists itself first, then its children.
        assertEquals(List.of("Music", "Songs", "Choirs"), rows(list()));
        tap("Songs");
        // Songs is forum 3; tapping it replaces the level with its topic list.
        waitUntil(() -> shown(TopicFragment.class) != null && "3".equals(shown(TopicFragment.class).forumId));
        activity.onBackPressed();
        // Back pops the topic list and returns to the Music level as it was.
        waitUntil(() -> shown(TopicFragment.class) == null);
        assertEquals(List.of("Music", "Songs", "Choirs"), rows(list()));
        // The level's own first row opens its topics.
        tap("Music");
        // Tapping the level's own first row opens that level's topics, forum 2.
        waitUntil(() -> shown(TopicFragment.class) != null && "2".equals(shown(TopicFragment.class).forumId));
        activity.onBackPressed();
        // The first back leaves the topic list and the second leaves the Music level, which leaves
        // Community's children.
        activity.onBackPressed();
        waitUntil(() -> rows(list()).equals(List.of("Music", "Help")));
    }

    @Test
    public void linkEntryOpensItsUrl() {
        openModule();
        tap("Forum rules");
        // A link entry starts a view intent for its address on the stub's port rather than opening
        // a level.
        assertEquals("http://127.0.0.1:" + ForumStubServer.port() + "/rules", startedUrl());
    }

    @Test
    public void refreshReloadsTheTreeFromTheServer() throws Exception {
        openModule();
        ForumBrowseFragment browse = shown(ForumBrowseFragment.class);
        ForumStubServer.stop();
        try {
            // With the stub down, a menu refresh ends with the empty view and the standard error
            // toast.
            browse.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
            waitUntil(() -> browse.emptyView.getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarted in finally, so the stub is back even if a check above fails.
            ForumStubServer.start();
        }
        // The swipe path reloads the same tree once the stub is back.
        browse.onRefresh();
        waitUntil(() -> browse.listView.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Community", "Forum rules"), rows(list()));
        // A load that fails after the screen is left ends quietly.
        ForumStubServer.stop();
        browse.onRefresh();
        // commitNow removes the fragment at once, before the failing load can come back to it.
        browse.getParentFragmentManager().beginTransaction().remove(browse).commitNow();
        // Passing means the load's failure reached a removed fragment without throwing.
        waitUntil(() -> browse.loadTask.getStatus() == BaseTask.TaskStatus.FINISHED);
    }

    @Test
    public void browseTopicListPutsAnnouncementsAndStickiesFirstAndPages() throws Exception {
        TopicFragment topics = openTopics(DisplayMode.Browse, "3");
        List<String> rows = rows(list());
        // 23 rows: the announcement, two stickies and a first page of 20 topics.
        assertEquals(rows.toString(), 23, rows.size());
        // The server sends the stickies newest first; each is put on top in turn, so they end
        // reversed, under the announcement.
        assertTrue(rows.get(0).contains("New forum rules"));
        assertTrue(rows.get(1).contains("Welcome to Songs"));
        assertTrue(rows.get(2).contains("How to post lyrics"));
        // The ordinary topics follow, newest first.
        assertTrue(rows.toString(), rows.get(3).contains("Choir topic 25"));
        // One footer shows while more pages may follow.
        assertEquals(1, list().getFooterViewsCount());
        // The loading footer takes no taps.
        assertFalse(list().getAdapter().isEnabled(list().getCount() - 1));
        // A page that fails keeps the topics listed, and the next scroll asks for it again.
        ForumStubServer.stop();
        scrollToEnd();
        // The toast is awaited because the failure arrives after the scroll call returns.
        waitUntil(() -> activity.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, list().getVisibility());
        ForumStubServer.start();
        scrollToEnd();
        // The retry after the restart reaches page 1.
        waitUntil(() -> topics.page == 1);
        // The second page is short: paging ends and the footer goes.
        assertEquals(28, rows(list()).size());
        assertFalse(topics.canLoadMore);
        assertEquals(0, list().getFooterViewsCount());
        // Each reload from the first page (swipe, posted topic, menu) shows the footer and pages again.
        for (Runnable reload : new Runnable[]{topics::onRefresh, () -> topics.onActivityResult(4, 1, null),
                () -> topics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh))}) {
            reload.run();
            // Each reload resets the page to 0 and brings the footer back before paging resumes.
            waitUntil(() -> topics.page == 0);
            assertEquals(1, list().getFooterViewsCount());
            scrollToEnd();
            waitUntil(() -> topics.page == 1);
        }
    }

    @Test
    public void signedInModesListTheirTopics() {
        signIn();
        openTopics(DisplayMode.Subscribed, null);
        List<String> rows = rows(list());
        // The first row names the subscribed forum, followed by its subscribed topics, for 5 rows
        // in all.
        assertEquals("Songs", rows.get(0));
        assertTrue(rows.toString(), rows.size() == 5 && rows.get(1).contains("Choir topic 25"));
        // A subscribed forum's row opens its topic list, no forum tree browsed first.
        tap("Songs");
        // Songs is forum 3.
        waitUntil(() -> "3".equals(shown(TopicFragment.class).forumId));
        for (DisplayMode mode : new DisplayMode[]{DisplayMode.Participated, DisplayMode.Unread,
                DisplayMode.Timeline, DisplayMode.StartedBy, DisplayMode.RepliedBy}) {
            // Each mode relaunches MainActivity; a non-empty list shows the server answered that
            // mode for alice.
            openTopics(mode, null);
            assertFalse(mode.name(), rows(list()).isEmpty());
        }
        // Given only a user name, these list that user's topics: bob started 25 and replied in 24 last.
        for (DisplayMode mode : new DisplayMode[]{DisplayMode.StartedBy, DisplayMode.RepliedBy}) {
            launch(new Intent(app, MainActivity.class).putExtra("ARG_MODULE_ID", 1L)
                    .putExtra("ARG_DISPLAY_MODE", mode).putExtra("ARG_USER_NAME", "bob"));
            waitForRows();
            assertTrue(rows(list()).get(0).contains(mode == DisplayMode.StartedBy ? "Choir topic 25" : "Concert topic 24"));
        }
    }

    @Test
    public void signedOutUserListShowsTheServersMessage() {
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_DISPLAY_MODE", DisplayMode.StartedBy));
        // Without a session the user-based mode fails, and the server's message is toasted.
        waitUntil(() -> "Please sign in first".equals(ShadowToast.getTextOfLatestToast()));
        // The topic fragment shows its empty view for the failed load.
        assertEquals(View.VISIBLE, shown(TopicFragment.class).emptyView.getVisibility());
    }

    @Test
    public void searchFromBrowseOrTopicsOpensTheMatchingTopics() {
        openModule();
        // Targets from Android 9 on start no screen from the application context without a new task.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        // Submitting a query on the forum tree starts the search screen from the application
        // context.
        shown(ForumBrowseFragment.class).onQueryTextSubmit("piano");
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        // Switches the shown screen to the topic list of forum 3 for the second search.
        shown(ForumBrowseFragment.class).openForum(1L, "3", "-1");
        waitForRows();
        shown(TopicFragment.class).onQueryTextSubmit("piano");
        Intent fromTopics = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The query reaches the search screen in ARG_SEARCH_QUERY.
        assertEquals("piano", fromTopics.getStringExtra("ARG_SEARCH_QUERY"));
        ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, fromTopics).setup().get();
        // The search screen loads on its own. The wait ends when its list has 5 rows, and each row
        // is checked below to be a piano topic.
        waitUntil(() -> shownList(results) != null
                && rows(shownList(results)).size() == 5);
        for (String row : rows(shownList(results))) {
            assertTrue(row, row.contains("Piano topic"));
        }
    }

    @Test
    public void tappingATopicStoresItAndOpensItsAddress() {
        TopicFragment topics = openTopics(DisplayMode.Browse, "3");
        tap("Choir topic 25");
        // The tapped topic is kept in the shared forum session.
        assertEquals("Choir topic 25", app.forumSession.selectedTopic.title);
        // It is the very adapter object. Row 3, where Choir topic 25 sits, is adapter item 3,
        // because the header is outside the fragment's adapter.
        assertSame(topics.adapter.getItem(3), app.forumSession.selectedTopic);
        // The address names forum 3 and the topic's id.
        assertTrue(startedUrl().endsWith("f=3&t=" + app.forumSession.selectedTopic.topicId));
    }

    @Test
    public void newTopicAsksToSignInThenPostsAndReloads() {
        TopicFragment topics = openTopics(DisplayMode.Browse, "3");
        // Targets from Android 9 on start no screen from the application context without a new task.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        topics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_thread));
        // Signed out, both the menu action and the button open sign-in instead of the new-topic
        // screen.
        assertEquals(ForumSignInActivity.class, startedActivity());
        topics.fab.performClick();
        assertEquals(ForumSignInActivity.class, startedActivity());

        signIn();
        topics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_thread));
        // Signed in, the activity starts the new-topic screen for a result, with the forum's id.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("3", intent.getStringExtra("ARG_FORUM_ID"));
        ForumNewTopicActivity post = Robolectric.buildActivity(ForumNewTopicActivity.class, intent).setup().get();
        ((EditText) post.findViewById(R.id.forum_subject)).setText("Harvest hymns");
        ((EditText) post.findViewById(R.id.forum_body)).setText("Which ones do you sing?");
        post.findViewById(R.id.forum_send).performClick();
        waitUntil(post::isFinishing);
        assertEquals(1, shadowOf(post).getResultCode());
        // The result is handed to the fragment directly, with request code 4 and result 1.
        topics.onActivityResult(4, 1, null);
        // The new topic comes first among the ordinary topics, at row 3 under the announcement and
        // the two stickies.
        waitUntil(() -> topics.page == 0 && rows(list()).get(3).contains("Harvest hymns"));
    }

    @Test
    public void longPressMenuSubscribesUnsubscribesAndShares() throws Exception {
        signIn();
        TopicFragment topics = openTopics(DisplayMode.Browse, "3");
        // Runs the main-looper work queued for the next 100 ms, so the list has laid out its row
        // views for getChildAt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int position = 1; // under the header: the announcement "New forum rules"
        // Child views are numbered from the first visible position, so the position is shifted by
        // it.
        View row = list().getChildAt(position - list().getFirstVisiblePosition());
        RoboMenuItem subscribe = menuItem(R.id.menu_toggle_subscribe, row, position);
        // The same item toggles: the first call subscribes and the second unsubscribes.
        topics.onContextItemSelected(subscribe);
        // Position 1, under the header, is adapter item 0.
        waitUntil(() -> topics.adapter.getItem(0).subscribed);
        assertEquals(View.VISIBLE, row.findViewById(R.id.subscribe_icon).getVisibility());
        // The seed has 4 subscribed topics, so subscribing makes 5 and unsubscribing brings it
        // back to 4.
        waitUntil(() -> app.forumManager.getSubscribedTopics(1L, 0, 20).size() == 5);
        topics.onContextItemSelected(subscribe);
        waitUntil(() -> app.forumManager.getSubscribedTopics(1L, 0, 20).size() == 4);

        topics.onContextItemSelected(menuItem(R.id.menu_share, row, position));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent sits inside the chooser's EXTRA_INTENT. Its text is the title, a blank
        // line, then the topic's address.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("New forum rules\n\nhttp://"));

        // A request that fails after the list is left still says so.
        ForumStubServer.stop();
        topics.onContextItemSelected(subscribe);
        // The list is removed before the failing request answers, and the error toast must still
        // appear.
        topics.getParentFragmentManager().beginTransaction().remove(topics).commitNow();
        waitUntil(() -> activity.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    static RoboMenuItem menuItem(int id, View row, int position) {
        // Holds the row and its list position, with id 0, as a long press on that row would give
        // the menu.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, 0);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void signInTakesAGoodPasswordAndShowsTheServersMessageForABadOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumSignInActivity.class)
                .putExtra("ARG_MODULE_ID", 1L);
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((EditText) signIn.findViewById(R.id.forum_user_name)).setText("alice");
        ((EditText) signIn.findViewById(R.id.forum_password)).setText("wrong");
        signIn.findViewById(R.id.forum_sign_in_button).performClick();
        // A wrong password leaves the screen open and toasts the server's message.
        waitUntil(() -> "Wrong password for alice".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signIn.isFinishing());
        ((EditText) signIn.findViewById(R.id.forum_password)).setText("alice-pass");
        signIn.findViewById(R.id.forum_sign_in_button).performClick();
        waitUntil(signIn::isFinishing);
        ApplicationContext context = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The right password closes the screen and leaves module 1 signed in.
        assertTrue(context.forumManager.getForumModule(1L).isSignedIn());
    }

    @Test
    public void scrollingUpHidesTheBarsAndTheButtonAndDownShowsThem() {
        TopicFragment topics = openTopics(DisplayMode.Browse, "3");
        View bottomBar = activity.findViewById(R.id.bottom_sheet_frame);
        // A gesture ending UP hides the toolbar, the bottom sheet frame and the button; DOWN
        // brings all three back.
        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, bottomBar.getVisibility());
        assertTrue(topics.fab.isHidden());
        topics.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        assertFalse(topics.fab.isHidden());
        // The button sits above the bottom bar.
        int[] button = new int[2], bar = new int[2];
        topics.fab.getLocationInWindow(button);
        bottomBar.getLocationInWindow(bar);
        // In window coordinates, the button's bottom edge must not pass the bar's top.
        assertTrue(button[1] + " " + bar[1], button[1] + topics.fab.getHeight() <= bar[1]);
    }
}
