/*
 * Drives the article list end to end: each test syncs modules from the stub feed server, launches
 * MainActivity with extras that name a view, and then checks titles, rows, menus and stored
 * states. The helpers in FeedListTestBase open lists, wait while moving the looper clock, and
 * click dialog entries by their text. Each open() replaces the controller, so menu clicks through
 * controller.get() go to the activity opened last. Tests that replace news.rss rely on the base
 * class restoring it after each test.
 */
package com.wellaren.feed.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;

import com.gospel.music.tza.R;
import com.wellaren.AppTestSupport;
import com.wellaren.data.FeedItem;
import com.wellaren.exoplayer.DownloadTracker;
import com.wellaren.exoplayer.ExoDownLoadManger;

import com.google.android.exoplayer2.offline.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.feed.FeedStubServer;

/**
 * The article list's jobs, from MainActivity's launch intent through the list on the shipped
 * metadata: News (2, Feed), Podcast (3, Media), Unread (5, FeedQuery), Reading (6, FeedGroup).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedArticleListJobsTest extends FeedListTestBase {
    /**
     * The News module's three articles, newest first; the sync, delete-all undo and
     * pull-to-refresh checks compare against this list.
     */
    static final List<String> NEWS = Arrays.asList("Concert tickets on sale", "New hymn book printed", "Choir festival opens");

    @Test
    public void everyViewListsItsArticlesNewestFirst() throws Exception {
        sync(2, 3, 6);
        assertEquals(NEWS, titles(open("ModuleId", 2L)));
        assertEquals(Arrays.asList("Episode 3 (broken audio)", "Episode 2", "Episode 1"), titles(open("DisplayType", "Media", "ModuleId", 3L)));
        assertEquals(Arrays.asList("Pitch and the voice", "Recording a choir", "Learning the organ", "How halls carry sound"),
                titles(open("DisplayType", "FeedGroup", "ModuleId", 6L)));
        // All counts every synced article: 3 News, 3 Podcast and 4 Reading make 10. The Unread
        // query also expects 10 because nothing has been marked read yet.
        assertEquals(10, titles(open("DisplayType", "All")).size());
        assertEquals(10, titles(open("DisplayType", "FeedQuery", "ModuleId", 5L)).size());
        // The search is opened with News's ModuleId, yet it expects Reading articles too. It also
        // expects "Pitch and the voice", which lacks the word in its title, so matches are not
        // limited to News titles.
        assertEquals(Arrays.asList("Pitch and the voice", "Recording a choir", "Choir festival opens"), titles(open("DisplayType", "Search", "ModuleId", 2L, "SearchTerm", "choir")));
    }

    @Test
    public void scrollingLoadsTheNext50UntilTheEnd() throws Exception {
        // 170 items make three full pages of 50 and a last page of 20; Item 170 is the newest, so
        // it heads the first page.
        FeedStubServer.setFeed("news.rss", rss(170));
        sync(2);
        FeedArticleListFragment f = open("ModuleId", 2L);
        assertEquals(50, titles(f).size());
        assertEquals("Item 170", titles(f).get(0));
        // Scrolling a huge distance reaches the bottom of the list, which is what must trigger
        // loading the next page.
        f.recyclerView.scrollBy(0, 1000000);
        await(() -> titles(f).size() == 100);
        // after a rotation the next page starts right after the articles shown
        rotateToLandscape();
        f.recyclerView.scrollBy(0, 1000000);
        await(() -> titles(f).size() == 150);
        // Index 149 of a newest-first list of 170 is Item 170 - 149 = Item 21, so no article was
        // skipped or repeated across the rotation.
        assertEquals("Item 21", titles(f).get(149));
        // a refresh keeps what was loaded, and paging goes on after it
        f.loadItems();
        // loadItems reloads from the first page. The test waits until that reload has ended and
        // pageIndex is back at 0, then checks that the earlier 150 remain.
        await(() -> f.refreshTask == null && f.pageIndex == 0);
        assertTrue(titles(f).size() >= 150);
        f.recyclerView.scrollBy(0, 1000000);
        // The last page holds only 20 items, after which reachedEnd is expected to be set, with
        // Item 1, the oldest, at index 169.
        await(() -> f.reachedEnd);
        assertEquals(170, titles(f).size());
        assertEquals("Item 1", titles(f).get(169));
    }

    @Test
    public void previewParsesRssAtomOrRdfWithoutStoring() {
        String[][] feeds = {{"news.rss", "Concert tickets on sale"}, {"blog.atom", "Recording a choir"}, {"science.rdf", "Pitch and the voice"}};
        for (String[] feed : feeds) {
            FeedArticleListFragment f = open("DisplayType", "Preview", "PreviewLink", FeedStubServer.baseUrl() + "/feeds/" + feed[0], "PreviewTitle", "Look");
            assertTrue(titles(f).contains(feed[1]));
        }
        // No sync runs in this test, so any stored article could only have come from the previews.
        assertTrue(app.database.getAllItems(100, 0).isEmpty());
    }

    @Test
    public void tapOpensTheItem() throws Exception {
        sync(2);
        FeedArticleListFragment f = open("ModuleId", 2L);
        // Row 0 is the header, so row 1 is the newest News article, whose link is expected to be
        // /news/3 on the stub server.
        row(f, 1).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(FeedStubServer.baseUrl() + "/news/3"), started.getData());
    }

    @Test
    public void itemMenuTogglesStarReadPlayedAndDeletesWithUndo() throws Exception {
        sync(3);
        FeedArticleListFragment f = open("DisplayType", "Media", "ModuleId", 3L);
        FeedItem item = f.adapter.getItem(1);
        // The menu is opened again before each entry, so the three toggles apply one after another
        // to the same item.
        for (String entry : new String[]{"Star / unstar", "Read / unread", "Played / not played"}) {
            itemMenu(f, 1);
            click(entry);
        }
        // Waits until the Played toggle has reached the database, which shows as a stored
        // enclosure position.
        await(() -> stored(item).getEnclosureCurrentPosition() != null);
        FeedItem state = stored(item);
        assertTrue(state.getIsStar() && state.getIsRead());
        assertTrue(AppTestSupport.rows(f.recyclerView).get(0).endsWith("★ · Played"));

        itemMenu(f, 1);
        click("Delete");
        // Delete removes the item from the list, while the stored copy is only flagged as deleted,
        // which is what lets Undo bring it back.
        await(() -> !titles(f).contains(item.getTitle()));
        assertTrue(stored(item).getIsDeleted());
        click("Undo");
        await(() -> titles(f).contains(item.getTitle()));
    }

    @Test
    public void downloadsShowTheirStateAndAreRemovedOrRetried() throws Exception {
        sync(3);
        AppTestSupport.validateNetwork();
        FeedArticleListFragment f = open("DisplayType", "Media", "ModuleId", 3L);
        DownloadTracker dt = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        int episode1 = position(f, "Episode 1");
        // The media URL is kept because the download tracker is looked up by it; after removal,
        // that lookup must give null.
        String url = f.adapter.getItem(episode1).getMediaUrl();
        itemMenu(f, episode1);
        click("Download");
        await(() -> f.adapter.getItem(episode1).DownloadState == Download.STATE_COMPLETED);
        assertTrue(AppTestSupport.rows(f.recyclerView).get(2).endsWith("Downloaded"));
        // With a completed download, the menu offers "Remove download" where the download entry
        // stood.
        assertEquals(Arrays.asList("Star / unstar", "Read / unread", "Played / not played", "Delete", "Remove download"), itemMenu(f, episode1));
        click("Remove download");
        await(() -> dt.getDownload(url) == null);

        // Item 1 is "Episode 3 (broken audio)", whose download is expected to end in STATE_FAILED.
        itemMenu(f, 1);
        click("Download");
        await(() -> f.adapter.getItem(1).DownloadState == Download.STATE_FAILED);
        // Recording when the failure was stored lets the later wait prove that resuming started a
        // new attempt rather than only relabelling the row.
        long failedAt = dt.getDownload(f.adapter.getItem(1).getMediaUrl()).updateTimeMs;
        assertTrue(itemMenu(f, 1).contains("Resume download"));
        click("Resume download");
        await(() -> f.adapter.getItem(1).DownloadState == Download.STATE_DOWNLOADING);
        assertTrue(AppTestSupport.rows(f.recyclerView).get(0).endsWith("| Downloading"));
        await(() -> dt.getDownload(f.adapter.getItem(1).getMediaUrl()).updateTimeMs > failedAt);
        // Episode 1's download was removed above, so only the failed and resumed Episode 3 is
        // expected in the Download view.
        assertEquals(Collections.singletonList("Episode 3 (broken audio)"), titles(open("DisplayType", "Download")));
    }

    @Test
    public void goToChannelOpensTheItemsModule() throws Exception {
        sync(3);
        // With only module 3 synced, the first article of the Unread query is a podcast episode,
        // so Go to channel is expected to open the Media view of module 3.
        FeedArticleListFragment f = open("DisplayType", "FeedQuery", "ModuleId", 5L);
        itemMenu(f, 1);
        click("Go to channel");
        // shown() waits for a loaded list, so comparing it to f waits until the frame holds a new
        // one.
        await(() -> shown() != f);
        assertEquals("Media", shown().getArguments().getString("DisplayType"));
        assertEquals(3L, shown().getArguments().getLong("ModuleId"));
    }

    @Test
    public void optionsMarkAllReadAndDeleteAllWithUndo() throws Exception {
        // News has 3 articles and Reading has 4, so 7 start unread.
        sync(2, 6);
        // Search results mark only themselves (Reading's "Learning the organ"), then News, then All the rest
        Object[][] lists = {{"DisplayType", "Search", "ModuleId", 2L, "SearchTerm", "organ"}, {"ModuleId", 2L}, {"DisplayType", "All"}};
        for (int i = 0; i < 3; i++) {
            open(lists[i]);
            shadowOf(controller.get()).clickMenuItem(R.id.menu_mark_all_read);
            click("OK");
            // Expected unread count after each step: 7 - 1 = 6 after the search, 6 - 3 = 3 after
            // News, then 0 after All, which is 6 - 3 * i for i = 0, 1, 2.
            int unread = 6 - 3 * i;
            await(() -> app.database.getUnreadCount() == unread);
        }
        FeedArticleListFragment f = open("ModuleId", 2L);

        shadowOf(controller.get()).clickMenuItem(R.id.menu_delete_all);
        // Deleting all empties the News list; Undo must then bring back all three articles in
        // their original order.
        click("Yes");
        await(() -> titles(f).isEmpty());
        click("Undo");
        await(() -> titles(f).equals(NEWS));
    }

    @Test
    public void optionsSortHideReadAndLayout() throws Exception {
        sync(2);
        FeedArticleListFragment f = open("ModuleId", 2L);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_sortby);
        // Entry 1 of the sort dialog is expected to put the oldest News article, "Choir festival
        // opens", first.
        chooseInDialog(1);
        await(() -> titles(shown()).get(0).equals("Choir festival opens"));

        // The list is fetched again after sorting because the frame may now hold another fragment;
        // the menu clicks below act on that one.
        FeedArticleListFragment g = shown();
        // One of the three articles is marked read directly in the database, so hiding read
        // articles leaves 2 and showing them brings back 3.
        app.database.updateRead(g.adapter.getItem(1), true);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_hide_read);
        await(() -> titles(g).size() == 2);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_show_read);
        await(() -> titles(g).size() == 3);

        shadowOf(controller.get()).clickMenuItem(R.id.menu_layout);
        chooseInDialog(Arrays.asList(LayoutSelectorFragment.LAYOUTS).indexOf("GRID"));
        assertEquals(3, ((GridLayoutManager) g.recyclerView.getLayoutManager()).getSpanCount());
        // The chosen layout is expected to be saved on module 2, not only applied to the list on
        // screen.
        assertEquals("GRID", app.database.getModule(2).getLayout());
    }

    @Test
    public void searchOpensResultsAndKeepsTheQueryAsSuggestion() throws Exception {
        sync(2);
        FeedArticleListFragment f = open("ModuleId", 2L);
        f.searchMenuItem.expandActionView();
        f.searchView.setQuery("hymn", true);
        FeedArticleListFragment results = shown();
        assertEquals(Collections.singletonList("New hymn book printed"), titles(results));
        // The suggestion provider's authority is the package name plus ".suggestion.provider"; the
        // wait expects exactly one stored query after the search.
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".suggestion.provider/search_suggest_query");
        await(() -> {
            Cursor c = app.getContentResolver().query(uri, null, " ?", new String[]{""}, null);
            return c != null && c.getCount() == 1;
        });

        // Robolectric's SearchManager has no searchable info, so the adapter the platform would build is set here
        results.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(app, android.R.layout.simple_list_item_1,
                app.getContentResolver().query(uri, null, " ?", new String[]{""}, null), new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        // Tapping the first suggestion is expected to open a new results list that searches "hymn"
        // again.
        results.onSuggestionClick(0);
        await(() -> shown() != results);
        assertEquals("hymn", shown().searchTerm);

        // Searching from All is expected to open a results list in the same way as searching from
        // a module.
        FeedArticleListFragment all = open("DisplayType", "All");
        all.searchMenuItem.expandActionView();
        all.searchView.setQuery("hymn", true);
        await(() -> shown() != all);
        assertEquals(Collections.singletonList("New hymn book printed"), titles(shown()));
    }

    @Test
    public void pullToRefreshSyncsAndTheBroadcastReloads() throws Exception {
        FeedArticleListFragment f = open("ModuleId", 2L);
        // Nothing is synced beforehand, so the News list starts empty and only the refresh can
        // fill it.
        assertTrue(titles(f).isEmpty());
        f.onRefresh();
        await(() -> titles(f).equals(NEWS));

        FeedArticleListFragment all = open("DisplayType", "All");
        all.onRefresh();
        // On All, the refresh reports the start of a sync at once. The list reaches 10 only once
        // Podcast and Reading have been synced as well.
        assertEquals(app.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        await(() -> titles(all).size() == 10);
    }

    @Test
    public void returningRereadsStatesAndRotatingKeepsTheItem() throws Exception {
        FeedStubServer.setFeed("news.rss", rss(60));
        sync(2);
        FeedArticleListFragment f = open("ModuleId", 2L);
        app.database.updateStar(f.adapter.getItem(1).getFeedItemId(), true);
        // The star is set directly in the database; pausing and resuming must reread it for the
        // adapter's item to show it.
        controller.pause().resume();
        await(() -> f.adapter.getItem(1).getIsStar());

        ((GridLayoutManager) f.recyclerView.getLayoutManager()).scrollToPositionWithOffset(30, 0);
        // Position 30 is well past the first screen, so finding the same top item after the
        // rotation shows that the scroll position is kept rather than reset.
        idle(50);
        FeedItem top = f.adapter.getItem(((GridLayoutManager) f.recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
        rotateToLandscape();
        GridLayoutManager lm = (GridLayoutManager) f.recyclerView.getLayoutManager();
        View first = lm.findViewByPosition(lm.findFirstVisibleItemPosition());
        // The first visible position must also have a laid-out view, which shows the list is
        // actually drawn after the rotation.
        assertFalse(first == null);
        assertEquals(top.getTitle(), f.adapter.getItem(lm.findFirstVisibleItemPosition()).getTitle());
    }

    private void rotateToLandscape() {
        // Copies the current configuration so that only the orientation changes, then runs 50 ms
        // of queued work so the new layout is in place.
        Configuration land = new Configuration(controller.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        idle(50);
    }
}
