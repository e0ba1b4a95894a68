/*
 * Checks the rules beneath the article list, using the same harness. It covers where
 * insertPlaceholders puts null slots for each layout, the span count and span sizes each layout
 * sets, which articles survive Delete all read, and which item and option menu entries the
 * metadata settings leave visible. Some tests change app.metadata settings or app.adsDisabled in
 * place before they open or query a list.
 */
package com.wellaren.feed.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.GridLayoutManager;

import com.gospel.music.tza.R;
import com.wellaren.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.feed.FeedStubServer;

/**
 * The rules the article list's jobs rest on: where the null slots go, columns and spans per
 * layout, what deleting spares, and which menu entries show.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedArticleListRulesTest extends FeedListTestBase {

    /**
     * Blank articles are enough here, since insertPlaceholders is only checked for where it puts
     * nulls.
     */
    static List<FeedItem> items(int count) {
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new FeedItem());
        }
        return items;
    }

    /**
     * Indices of the null slots, which are the header and the placeholders that titles() skips.
     */
    static List<Integer> nulls(List<FeedItem> items) {
        List<Integer> nulls = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null) {
                nulls.add(i);
            }
        }
        return nulls;
    }

    @Test
    public void slotsAreSpacedPerLayoutBehindTheHeader() throws Exception {
        sync(2);
        FeedArticleListFragment f = open("ModuleId", 2L);
        // CARD_FLAT: header, the first article on its own layout, a slot, then plain rows
        assertEquals(Arrays.asList(-1, 0, -2, 1), Arrays.asList(f.adapter.getItemViewType(0), f.adapter.getItemViewType(1), f.adapter.getItemViewType(2), f.adapter.getItemViewType(3)));
        // Expected slot indices among 25 articles. LIST puts a slot after the first article and
        // then after every 10 more (1, 12, 23). GRID and CARD_MAGAZINE_X3 put one after 3 and then
        // after every 15 (3, 19). TILE puts one after 2 and then after every 10 (2, 13, 24).
        Object[][] cases = {{"LIST", Arrays.asList(1, 12, 23)}, {"GRID", Arrays.asList(3, 19)}, {"TILE", Arrays.asList(2, 13, 24)}, {"CARD_MAGAZINE_X3", Arrays.asList(3, 19)}};
        for (Object[] c : cases) {
            f.module.setLayout((String) c[0]);
            List<FeedItem> list = items(25);
            f.insertPlaceholders(list, false, false);
            assertEquals(c[0].toString(), c[1], nulls(list));
        }
        // a next page goes on with the spacing of what the adapter holds
        f.module.setLayout("LIST");
        // 50 LIST articles get slots at 1, 12, 23, 34 and 45. The header null added at 0 shifts
        // them to 2 through 46, leaving 9 articles after the last slot.
        List<FeedItem> shown = items(50);
        f.insertPlaceholders(shown, false, false);
        shown.add(0, null);
        f.adapter.setItems(shown);
        List<FeedItem> page = items(50);
        // With the last flag set, the page continues the spacing of what the adapter holds. One
        // more article makes 10 since the slot at 46, so the page's first slot lands at 57, then
        // one every 11 positions up to 101.
        f.insertPlaceholders(page, false, true);
        shown.addAll(page);
        assertEquals(Arrays.asList(0, 2, 13, 24, 35, 46, 57, 68, 79, 90, 101), nulls(shown));

        // With app.adsDisabled set, a newly opened list keeps only the header slot.
        app.adsDisabled = true;
        assertEquals(Arrays.asList(0), nulls(open("ModuleId", 2L).adapter.getItems()));
    }

    @Test
    public void columnsAndSpansFollowTheLayout() throws Exception {
        sync(2);
        FeedArticleListFragment f = open("ModuleId", 2L);
        String[] layouts = {"LIST", "LIST_RICH", "CARD_FLAT", "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_FLAT_X3", "GRID", "GRID_COMPACT", "TILE"};
        int[] spans = {1, 1, 1, 1, 2, 3, 3, 3, 2};
        for (int i = 0; i < layouts.length; i++) {
            f.onLayoutSelected(layouts[i]);
            GridLayoutManager lm = (GridLayoutManager) f.recyclerView.getLayoutManager();
            assertEquals(layouts[i], spans[i], lm.getSpanCount());
            // Position 0, the header, spans the full width, while an article row takes one column.
            assertEquals(spans[i], lm.getSpanSizeLookup().getSpanSize(0));
            assertEquals(1, lm.getSpanSizeLookup().getSpanSize(position(f, "Choir festival opens")));
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void wideScreensDoubleTheColumns() throws Exception {
        sync(2);
        FeedArticleListFragment f = open("ModuleId", 2L);
        f.onLayoutSelected("LIST");
        // At 800dp wide, LIST goes from 1 column to 2, and GRID from 3 to 6.
        assertEquals(2, ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanCount());
        f.onLayoutSelected("GRID");
        assertEquals(6, ((GridLayoutManager) f.recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void deleteAllReadSparesUnreadStarredAndProtectedFeeds() throws Exception {
        sync(2, 6);
        FeedArticleListFragment f = open("DisplayType", "All");
        for (FeedItem item : f.adapter.getItems()) {
            // Four of the seven articles are marked read, and of those only "Recording a choir" is
            // starred; the other three are set to unstarred.
            if (item != null && Arrays.asList("Learning the organ", "Recording a choir", "Pitch and the voice", "Choir festival opens").contains(item.getTitle())) {
                app.database.updateRead(item, true);
                app.database.updateStar(item.getFeedItemId(), item.getTitle().equals("Recording a choir"));
            }
        }
        shadowOf(controller.get()).clickMenuItem(R.id.menu_deleteallread);
        click("Yes");
        await(() -> titles(f).size() == 5);
        // Of the read articles, "Learning the organ" and "Choir festival opens" are deleted.
        // "Pitch and the voice" stays although it is read and unstarred, so its feed is expected
        // to be protected. All the unread articles stay.
        assertEquals(Arrays.asList("Pitch and the voice", "Recording a choir", "Concert tickets on sale", "New hymn book printed", "How halls carry sound"), titles(f));
    }

    @Test
    public void menusHideWhatMetadataForbidsAndPreviewWrites() throws Exception {
        sync(3, 6);
        FeedArticleListFragment group = open("DisplayType", "FeedGroup", "ModuleId", 6L);
        List<String> blog = itemMenu(group, position(group, "Learning the organ"));
        // The Reading article offers Delete while item 1 of the group is expected not to, so
        // whether Delete shows depends on the item's feed.
        assertEquals(Arrays.asList("Star / unstar", "Read / unread", "Go to channel", "Delete"), blog);
        assertFalse(itemMenu(group, 1).contains("Delete"));

        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        FeedArticleListFragment media = open("DisplayType", "Media", "ModuleId", 3L);
        // With podcast downloads disallowed, "Offline" stands where the download entry would be.
        assertEquals(Arrays.asList("Star / unstar", "Read / unread", "Played / not played", "Delete", "Offline"), itemMenu(media, 1));

        app.metadata.MetadataSetting.IsAllowDelete = false;
        app.metadata.MetadataSetting.IsAllowHideRead = false;
        app.metadata.MetadataSetting.IsAllowSwitchLayout = false;
        assertEquals(Arrays.asList(R.id.menu_mark_all_read, R.id.menu_sortby), shownOptions(media));
        // The preview list is opened while IsAllowSwitchLayout is off, and the flag is turned on
        // before the menu is prepared. The check therefore rests on onPrepareOptionsMenu reading
        // the setting at that moment.
        FeedArticleListFragment preview = open("DisplayType", "Preview", "PreviewLink", FeedStubServer.baseUrl() + "/feeds/news.rss");
        app.metadata.MetadataSetting.IsAllowSwitchLayout = true;
        assertEquals(Arrays.asList(R.id.menu_layout), shownOptions(preview));
    }

    List<Integer> shownOptions(FeedArticleListFragment f) {
        // A PopupMenu only supplies an empty Menu to inflate into, so the fragment's preparation
        // can be checked apart from the activity's own menu.
        Menu menu = new PopupMenu(f.getActivity(), null).getMenu();
        f.getActivity().getMenuInflater().inflate(R.menu.feeditem_option_menu, menu);
        f.onPrepareOptionsMenu(menu);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Search is left out, so the expected lists name only the other options.
            if (menu.getItem(i).isVisible() && menu.getItem(i).getItemId() != R.id.menu_search) {
                shown.add(menu.getItem(i).getItemId());
            }
        }
        return shown;
    }
}
