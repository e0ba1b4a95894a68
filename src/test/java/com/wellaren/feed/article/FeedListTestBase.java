/*
 * Base class for the article list tests. open() builds MainActivity from extras and keeps its
 * controller, and shown() returns the list fragment once it has loaded. The view helpers find
 * rows, menu texts and dialog entries by walking view trees. Each helper moves the main looper's
 * clock with idle() after it acts, and await() does so before each check, so delayed work gets to
 * run. The stub feed server is started once per class, and news.rss is restored after each test.
 */
package com.wellaren.feed.article;

import static com.wellaren.AppTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gospel.music.tza.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.FeedItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.feed.FeedStubServer;

/**
 * Opens article lists through MainActivity on the shipped metadata, fed by the stub feed server.
 */
public abstract class FeedListTestBase {
    /**
     * The Robolectric application, cast to the app's own class to reach its database, sync manager
     * and metadata.
     */
    public ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    /**
     * Replaced by each open(); shown(), click() and the tests' menu clicks all use the latest one.
     */
    public ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        FeedStubServer.start();
    }

    @After
    public void restoreNews() throws Exception {
        // Tests may replace news.rss with rss(n). Reading the file back makes the feed count as
        // changed, so the next test's sync gets its three articles again.
        FeedStubServer.setFeed("news.rss", new String(Files.readAllBytes(Paths.get("stubs/feeds/news.rss")), "UTF-8"));
    }

    /** An RSS feed of count items, Item 1 the oldest. */
    public static String rss(int count) {
        // Dates rise by one minute per item from a fixed start, so Item count is the newest. Links
        // keep {base}, which setFeed replaces, and the guids g1, g2 and so on are unique.
        StringBuilder sb = new StringBuilder("<rss version=\"2.0\"><channel><title>Many</title>");
        for (int i = 1; i <= count; i++) {
            sb.append(String.format("<item><title>Item %d</title><link>{base}/n/%d</link><guid>g%d</guid>"
                    + "<pubDate>%s</pubDate></item>", i, i, i, new java.util.Date(1700000000000L + i * 60000L).toGMTString()));
        }
        return sb.append("</channel></rss>").toString();
    }

    public void sync(long... moduleIds) throws Exception {
        for (long id : moduleIds) {
            // get() blocks until each module's sync has finished, one module after another in the
            // given order.
            app.syncManager.syncModule(id, false).get();
        }
    }

    /** Launches MainActivity with the extras (name, value pairs) and waits for its list. */
    public FeedArticleListFragment open(Object... extras) {
        Intent intent = new Intent(app, MainActivity.class);
        // Extras come as name, value pairs. A Long goes in as a long extra and any other value is
        // cast to String, so passing an Integer would throw.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) {
                intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        // setup() takes the activity through create, start, resume and visible before the first
        // layout.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(50);
        return shown();
    }

    /** The list in the content frame, once it has loaded. */
    public FeedArticleListFragment shown() {
        waitUntil(() -> {
            Fragment f = controller.get().getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
            // The list counts as loaded once its adapter exists and no refresh task is running.
            return f instanceof FeedArticleListFragment && ((FeedArticleListFragment) f).adapter != null
                    && ((FeedArticleListFragment) f).refreshTask == null;
        });
        // Looked up again rather than carried out of the lambda, so it returns whatever fragment
        // the frame holds now.
        return (FeedArticleListFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    public static List<String> titles(FeedArticleListFragment f) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : f.adapter.getItems()) {
            if (item != null) {
                // Null slots, meaning the header and placeholders, are skipped, so the result
                // holds only articles.
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    /** The adapter position of the article titled title. */
    public static int position(FeedArticleListFragment f, String title) {
        List<String> all = new ArrayList<>();
        for (FeedItem item : f.adapter.getItems()) {
            // Nulls are kept so that each index matches the adapter position; a title that is not
            // present gives -1.
            all.add(item == null ? null : item.getTitle());
        }
        return all.indexOf(title);
    }

    public FeedItem stored(FeedItem item) {
        // Reads the item back from the database, so tests see the stored state rather than the
        // adapter's copy.
        return app.database.reloadItems(Collections.singletonList(item)).get(0);
    }

    /** Waits for the condition while the clock moves on (delayed posts, animations, the 1 s row refresh). */
    public static void await(BooleanSupplier condition) {
        waitUntil(() -> {
            // Idles before each check, so even a condition that is already true lets 100 ms of
            // queued work run first.
            idle(100);
            return condition.getAsBoolean();
        });
    }

    /** Lays the list out and runs what is due within the next ms milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static View row(FeedArticleListFragment f, int position) {
        // Scrolls first because findViewHolderForAdapterPosition gives null for a row that is not
        // laid out, and reading itemView would then fail.
        f.recyclerView.scrollToPosition(position);
        idle(50);
        return f.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and lists the item menu's entries. */
    public static List<String> itemMenu(FeedArticleListFragment f, int position) {
        row(f, position).performLongClick();
        idle(50);
        List<String> texts = new ArrayList<>();
        // With no text to match, collect gathers every shown text in the dialog, so the menu
        // entries come back in order.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts, null);
        return texts;
    }

    /** Clicks the shown view whose text is text, in the latest dialog or else the activity. */
    public void click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> found = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            // The dialog is searched before the activity, so a dialog view comes first and wins
            // over a view with the same text behind it; matching ignores case.
            collect(dialog.getWindow().getDecorView(), found, text);
        }
        collect(controller.get().getWindow().getDecorView(), found, text);
        if (found.isEmpty()) {
            // Fails at once when nothing matches, rather than silently clicking nothing.
            throw new AssertionError("no " + text);
        }
        found.get(0).performClick();
        idle(50);
    }

    /** Chooses the entry of the latest dialog's list. */
    public static void chooseInDialog(int index) {
        idle(50);
        List<View> lists = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), lists, ListView.class);
        ((ListView) lists.get(0)).performItemClick(null, index, index);
        idle(50);
    }

    @SuppressWarnings("unchecked")
    private static void collect(View view, List<?> out, Object text) {
        // The third argument selects the mode. A Class collects views of that type, null collects
        // the texts of shown TextViews, and a String collects shown TextViews whose text equals
        // it, ignoring case.
        if (text instanceof Class && ((Class<?>) text).isInstance(view)) {
            ((List<View>) out).add(view);
        } else if (view instanceof TextView && view.isShown() && !(text instanceof Class)) {
            String t = ((TextView) view).getText().toString();
            if (text == null) {
                ((List<String>) out).add(t);
            } else if (t.equalsIgnoreCase((String) text)) {
                ((List<View>) out).add(view);
            }
        }
        // Children are searched even when their parent matched, depth first and in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out, text);
            }
        }
    }
}
