/*
 * Shows a scrollable list or grid of feed articles for one view (a module, feed query, feed group,
 * search, downloads, media, every item, or a parsed preview of a feed link) and runs the
 * per-article actions on it. RefreshItemsTask rebuilds the module and feed lookup tables and
 * fetches the first page. LoadMoreTask appends 50-item pages from the scroll listener, and
 * SyncItemStatesTask re-reads the state of the items already loaded after a resume. Each fetched
 * list gets a null header slot at index 0, plus null placeholder slots when appContext.adsDisabled
 * is false, and applyLayout turns the module's layout string and the screen width into an adapter
 * and a GridLayoutManager whose span lookup widens those slots. Star, read, played, delete,
 * download and open-channel actions run as BaseTask subclasses that write through
 * appContext.database and then update the adapter, while beginRefreshCounted and
 * stopRefreshingState drive the pull-to-refresh spinner.
 */
package com.wellaren.feed.article;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.core.type.DisplayType;
import com.wellaren.core.type.ScreenType;
import com.wellaren.data.Feed;
import com.wellaren.data.FeedItem;
import com.wellaren.db.ConfigurationHelper;
import com.wellaren.exoplayer.DownloadTracker;
import com.wellaren.exoplayer.ExoDownLoadManger;
import com.wellaren.feed.article.adapter.FeedItemAdapter;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.metadata.MetadataModule;
import com.wellaren.metadata.MetadataModuleFeed;
import com.wellaren.metadata.MetadataModuleFeedSql;
import com.wellaren.model.ModuleFeedGroup;
import com.wellaren.receiver.UpdateListener;
import com.wellaren.receiver.UpdateReceiver;
import com.wellaren.sync.parser.AtomParser;
import com.wellaren.sync.parser.ParseResult;
import com.wellaren.sync.parser.RdfParser;
import com.wellaren.sync.parser.RssParser;
import com.wellaren.ui.FragmentCallbacks;
import com.wellaren.ui.MenuBottomSheetDialog;
import com.wellaren.util.BaseTask;
import com.wellaren.util.IconTinter;
import com.wellaren.util.StringResolver;
import com.wellaren.view.MenuSheetView;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.wellaren.view.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.gospel.music.tza.R;

import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The host activity must be a MainActivity that also implements OnHeadlineSelectedListener:
 * onCreate casts getActivity() to MainActivity and onAttach casts it to the listener. The fragment
 * is its own search, refresh, scroll, callback and layout-choice listener, so those events all
 * arrive at the methods below.
 */
public class FeedArticleListFragment extends Fragment implements UpdateListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, FragmentCallbacks, LayoutSelectorFragment.OnLayoutSelectedListener {

    public static final Uri PIXEL_IMAGE_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * Receives an opened article together with the list it came from and the paging state
     * (pageIndex, reachedEnd), so the receiver can page through the same items; notifyItemOpened
     * passes the adapter's live list with its null slots included.
     */
    public interface OnHeadlineSelectedListener {
        void onFeedItemSelected(List<FeedItem> items, com.wellaren.data.Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean reachedEnd, int position, Long moduleId);
    }

    /**
     * Used by onRefresh to stop the pull-to-refresh animation one second after the gesture.
     */
    public final Handler handler = new Handler();

    public ApplicationContext appContext;
    public OnHeadlineSelectedListener listener;
    public MainActivity mainActivity;
    public SearchView searchView;

    /**
     * refreshTask and updateTask each allow one run at a time: loadItems and loadUpdatedItems
     * start a new task only when the field is null or the task has FINISHED, and each field is set
     * back to null near the end of its task's onPostExecute.
     */
    public RefreshItemsTask refreshTask;
    /**
     * Replaced by the scroll listener only when it is null, PENDING or FINISHED, so a page load in
     * progress is not started twice.
     */
    public LoadMoreTask loadMoreTask = null;
    public SyncItemStatesTask updateTask;

    public MultiSwipeRefreshLayout swipeRefreshLayout;
    public ObservableRecyclerView recyclerView;
    public TextView emptyView;
    public FeedItemAdapter adapter;
    /**
     * Set to the fetched article count by RefreshItemsTask and to the adapter's whole item count,
     * slots included, by LoadMoreTask.
     */
    public int loadedCount;

    /**
     * A new receiver is registered in each onResume and unregistered in the matching onPause.
     */
    public UpdateReceiver updateReceiver;
    /**
     * Stays null for the all-items view; onActivityCreated sets it from the "ModuleId" argument
     * whenever a "DisplayType" argument is present.
     */
    public Long moduleId = null;
    public String searchTerm;
    public MenuItem searchMenuItem = null;
    public AppBarLayout appBarLayout;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Number of counted operations started since the last stopRefreshingState; the spinner is
     * turned on only while it is above zero.
     */
    public int refreshCount = 0;
    /**
     * Pixels from dpToPx(0) set in onCreate, added twice to the dp width thresholds in applyLayout
     * and insertPlaceholders.
     */
    public int cardSpacing;
    /**
     * -1 until onActivityCreated records the current orientation; onConfigurationChanged and
     * onResume compare against it to decide whether the layout must be rebuilt.
     */
    public int orientation = -1;

    public RelativeLayout tabFrame;
    public TabLayout tabLayout;
    public TextView appBarSearchView;

    /**
     * Saved layout-manager state, captured in onPause, onSaveInstanceState, onViewStateRestored,
     * onResume and on orientation change; applyLayout restores it into the next GridLayoutManager
     * it builds and then clears it, so each saved state is applied once.
     */
    public Parcelable listState;
    /**
     * Id of the article to bring back into view; onConfigurationChanged captures it from the first
     * fully visible row and scrollToPendingItem consumes it.
     */
    public Long pendingScrollItemId;

    public com.wellaren.data.Module module;
    public DisplayType displayType;
    /**
     * Lookup tables filled by RefreshItemsTask and handed to each new FeedItemAdapter; the same
     * feed table is also stored as appContext.feedManager.feeds.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, com.wellaren.data.Module> modulesById;

    /**
     * Set only for the Preview display type, from the "PreviewLink", "PreviewTitle" and
     * "PreviewImages" arguments.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;

    public boolean hideTabStrip = true;

    /**
     * pageIndex counts the 50-item pages appended after the first load; pageSize is the size of
     * that first load and the offset where the first appended page begins.
     */
    public int pageIndex = 0;
    public long pageSize;
    /**
     * Rebuilt by setupScrollListener each time applyLayout attaches a new layout manager.
     */
    public EndlessScrollListener infiniteScrollListener;
    /**
     * Set true when a page load returns fewer than 50 items or none, after which LoadMoreTask
     * stops querying; RefreshItemsTask and onCreate reset it to false.
     */
    public boolean reachedEnd = true;
    /**
     * Set in onPause; the next onResume then runs loadUpdatedItems once and clears it.
     */
    public boolean paused = false;
    /**
     * onResume posts the first tick of updateVisibleItemsRunnable here and onPause removes every
     * pending callback; later ticks are posted on the fragment's view by updateVisibleItems
     * itself.
     */
    public Handler delayHandler = new Handler();

    public final Runnable updateVisibleItemsRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };

    /**
     * Asks the sync manager to sync the current module with its second argument set to true;
     * onRefresh calls it for modules of type "Feed".
     */
    public final void markModuleItemsRead() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * Each toggle runs its task asynchronously; an exception thrown while creating or starting the
     * task is logged and not rethrown.
     */
    public final void togglePlayedItem(int position) {
        try {
            TogglePlayedTask task = new TogglePlayedTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Same pattern as togglePlayedItem, using ToggleReadTask.
     */
    public final void toggleReadItem(int position) {
        try {
            ToggleReadTask task = new ToggleReadTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Same pattern as togglePlayedItem, using ToggleStarTask.
     */
    public final void toggleStarItem(int position) {
        try {
            ToggleStarTask task = new ToggleStarTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Must follow a registerUpdateReceiver call; onPause calls it to match the registration made
     * in onResume.
     */
    public final void unregisterUpdateReceiver() {
        getActivity().unregisterReceiver(updateReceiver);
    }

    /**
     * Confirming runs UnsubscribeTask, which deactivates the module and pops this screen off the
     * back stack; cancelling only dismisses the dialog.
     */
    public final void showUnsubscribeDialog() {
        try {
            SweetAlertDialog confirmDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            confirmDialog.setContentText(getResources().getString(R.string.confirm_message));
            confirmDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            confirmDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            confirmDialog.setCancelable(true);
            confirmDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    UnsubscribeTask task = new UnsubscribeTask();
                    task.execute();
                    sDialog.dismiss();
                }
            });
            confirmDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            confirmDialog.show();
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Walks only the rows currently on screen and notifies the adapter just for rows whose
     * download or playback state has drifted, so the once-a-second tick does not rebind the whole
     * list. Null items, which fill the header and placeholder slots, are skipped, as are items
     * with a null or negative id.
     */
    public final void updateVisibleItems() {
        try {
            // Download state comes from the shared ExoPlayer download tracker, looked up by each
            // article's media URL.
            DownloadTracker dt = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }

            // Both positions come from the layout manager, so the scan covers header and
            // placeholder rows too, which the null check below skips.
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();

            for (int i = first; i <= last; ++i) {
                FeedItem src = adapter.getItem(i);
                if (src == null || src.getFeedItemId() == null || src.getFeedItemId() < 0) {
                    continue;
                }

                // Only articles with an enclosure link carry download state.
                if (null != src.getEnclosureLink() && null != dt) {
                    Download download = dt.getDownload(src.getMediaUrl());
                    // With no download recorded, DownloadState becomes -1 unless it is already -1
                    // or -2, so the row is notified once rather than on every tick.
                    if (download == null) {
                        if (src.DownloadState != -2 && src.DownloadState != -1) {
                            src.DownloadState = -1;
                            adapter.notifyItemChanged(i, src);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    } else if (src.DownloadState != download.state || src.PercentDownloaded != download.getPercentDownloaded()) {
                        src.DownloadState = download.state;
                        src.PercentDownloaded = download.getPercentDownloaded();
                        adapter.notifyItemChanged(i, src);
                        ErrorLogger.debug("mAdapter: " + i);
                    }
                }

                // Notifies when the row's isPlaying flag disagrees with
                // appContext.playingFeedItemId in either direction: the item has just become the
                // playing one, or it has stopped being it.
                if ((!src.isPlaying && src.getFeedItemId().equals(appContext.playingFeedItemId)) || (src.isPlaying && !src.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    adapter.notifyItemChanged(i, src);
                    ErrorLogger.debug("mAdapter: " + i);
                }

                // For the playing item, a change of appContext.playState, such as playing to
                // paused, also rebinds the row.
                if (src.isPlaying && src.getFeedItemId().equals(appContext.playingFeedItemId) && src.playState != appContext.playState) {
                    adapter.notifyItemChanged(i, src);
                    ErrorLogger.debug("mAdapter: " + i);
                }
            }

        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
        // Re-posted after the try block, so an exception in one tick does not end the loop; it
        // ends only once the fragment has no view.
        if (getView() != null) {
            getView().postDelayed(updateVisibleItemsRunnable, 1000);
        }
    }

    /**
     * The first call creates the listener and leaves paging alone; later calls build a new
     * listener and reset paging so appended pages continue after what is already shown. Either way
     * every scroll listener on the view is removed before this one is added. The pageIndex passed
     * to onLoadMore is not read; LoadMoreTask advances the fragment's own pageIndex.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (infiniteScrollListener == null)
                infiniteScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int pageIndex) {
                        // Allows a new LoadMoreTask only when none exists or the previous one is
                        // PENDING or FINISHED, so scroll events during a load start nothing.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BaseTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            else {
                infiniteScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int pageIndex) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BaseTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // When the listener is rebuilt, the next page offset starts after the articles
                // already shown (not the header and spacer slots), and never below 50.
                pageIndex = 0;
                // Null entries are the header and placeholder slots, so they are not counted. For
                // example 130 adapter entries with 12 nulls give 118 shown articles and pageSize
                // 118, while 40 entries with 5 nulls give 35 and pageSize 50.
                int articlesShown = adapter == null ? 0 : adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
                if (articlesShown > 50)
                    pageSize = articlesShown;
                else
                    pageSize = 50;
            }
        }
        // Clearing removes every scroll listener on the RecyclerView, not only ones this method
        // added earlier.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(infiniteScrollListener);
    }

    /**
     * Always removes index 0 until the count reaches zero, since the remaining decorations shift
     * down after each removal.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Picks the item layout, span count and background for module.getLayout(), then optionally
     * rebuilds the adapter and the layout manager. With forceRebind, a new FeedItemAdapter is
     * built from itemsForAdapter but not attached; callers call setAdapter themselves. A new
     * GridLayoutManager is built only when none is attached or forceNewLayoutManager is set, and
     * only then are the saved list state, scroll listener, decorations, click listeners and
     * pending scroll applied; otherwise only the background changes.
     */
    public final void applyLayout(boolean forceRebind, List<FeedItem> itemsForAdapter, boolean scrollToPending, boolean forceNewLayoutManager)
    {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // Columns are 1, or 2 once the screen is at least 640 dp plus twice cardSpacing plus 20
        // wide; the 960 check also yields 2, so the count never exceeds 2. With cardSpacing at 0,
        // a 411 dp phone gets 1 column and an 800 dp tablet gets 2.
        int columns = 1;
        FragmentActivity a = getActivity();
        if (a != null) {
            if (dpWidth >= 640 + cardSpacing * 2 + 20) {
                columns = 2;
            }
            if (dpWidth >= 960 + cardSpacing * 2 + 20) {
                columns = 2;
            }
        }

        if (module != null) {
            // An empty layout is replaced by the default from settings and written back into the
            // module, so later calls and insertPlaceholders see the same value.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                // Grid rows use three spans per column and tiles two, so 2 columns give a 6-span
                // grid or a 4-span tile layout.
                int spanCount = columns * 3;
                int layout = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanCount = columns * 2;
                    layout = R.layout.feeditem_tile_item_classic_simple;
                }

                if ( forceRebind) {
                    // The final argument is the span count plus one, for example 7 for a 6-span
                    // grid.
                    adapter = new FeedItemAdapter(appContext, itemsForAdapter, module, feedsById, modulesById, layout, -1, DisplayUtils.dpToPx(appContext, 6f), true, false, module.getLayout(), mainActivity.getAdapterOptions(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }
                // A layout manager that is already attached survives unless forceNewLayoutManager
                // is set, so a plain re-layout keeps the current scroll position.
                if (recyclerView.getLayoutManager() == null || forceNewLayoutManager) {
                    final int finalCols = spanCount;
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanCount);
                    // The lookup reads the adapter field on each call instead of capturing it, so
                    // after a later rebind it measures the new adapter's view types.
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        // Header, first-item and placeholder rows fill a whole row; every other
                        // type takes one span. With no adapter yet, everything counts as one span.
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return finalCols;
                                case FeedItemAdapter.TYPE_FIRST:
                                    return finalCols;
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return finalCols;
                                default:
                                    return 1;
                            }

                        }
                    });
                    // The saved state is restored before the manager is attached and then cleared,
                    // so it reaches one manager only.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    // The scroll listener is built around the manager it is given, so it is
                    // rebuilt here along with the decorations and click listeners for the new
                    // manager.
                    setupScrollListener();
                    clearItemDecorations();
                    setupItemListeners();

                    if (scrollToPending) {
                        scrollToPendingItem(finalCols);
                    }
                }
                return;

            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                // List layouts use the card background in the light theme, unlike the other
                // layouts.
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                if ( forceRebind) {
                    // LIST_RICH and LIST differ only in the regular item layout; both share the
                    // three-thumbnail first-item layout.
                    adapter = new FeedItemAdapter(appContext, itemsForAdapter, module, feedsById, modulesById, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, DisplayUtils.dpToPx(appContext, 4f), false, true, module.getLayout(), mainActivity.getAdapterOptions(), columns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceNewLayoutManager) {
                    final int finalCols = columns;
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return finalCols;
                                case FeedItemAdapter.TYPE_FIRST:
                                    return finalCols;
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return finalCols;
                                default:
                                    return 1;
                            }

                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    setupItemListeners();

                    if (scrollToPending) {
                        scrollToPendingItem(0);
                    }
                }
                return;

            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Magazine layouts keep spanCount at the column count, doubled for the X2 variants
                // and tripled for X3; only the X3 variants switch to the x3 item layouts.
                int spanCount = columns;
                int layout = R.layout.feeditem_list_item_classic_mg_card_light;
                int firstLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                // Every flat variant in the check above contains "FLAT", so this test separates
                // them from the plain magazine names.
                if (module.getLayout().contains("FLAT")) {
                    layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    firstLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanCount = columns * 2;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        firstLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = columns * 3;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        firstLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    }
                } else {
                    layout = R.layout.feeditem_list_item_classic_mg_card_light;
                    firstLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        spanCount = columns * 2;
                        layout = R.layout.feeditem_list_item_classic_mg_card_light;
                        firstLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanCount = columns * 3;
                        layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        firstLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    }
                }

                // Both the regular slot and the first-item slot get the same card layout in this
                // branch.
                if ( forceRebind) {
                    adapter = new FeedItemAdapter(appContext, itemsForAdapter, module, feedsById, modulesById, layout, firstLayout, DisplayUtils.dpToPx(appContext, 4f), false, false, module.getLayout(), mainActivity.getAdapterOptions(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceNewLayoutManager) {
                    final int finalCols = spanCount;
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanCount);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return finalCols;
                                case FeedItemAdapter.TYPE_FIRST:
                                    return finalCols;
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return finalCols;
                                default:
                                    return 1;
                            }

                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    setupItemListeners();

                    if (scrollToPending) {
                        scrollToPendingItem(1);
                    }
                }
                return;

            } else if (module.getLayout().equals("CARD_FLAT")) {
                // CARD_FLAT uses the column count as its span count, with a three-thumbnail
                // first-item layout.
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int layout = R.layout.feeditem_list_item_classic_nice_flat_stroke;
                int firstLayout = R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb;
                if ( forceRebind) {
                    adapter = new FeedItemAdapter(appContext, itemsForAdapter, module, feedsById, modulesById, layout, firstLayout, DisplayUtils.dpToPx(appContext, 4f), false, false, module.getLayout(), mainActivity.getAdapterOptions(), columns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || forceNewLayoutManager) {
                    final int finalCols = columns;
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case FeedItemAdapter.TYPE_HEADER:
                                    return finalCols;
                                case FeedItemAdapter.TYPE_FIRST:
                                    return finalCols;
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                    return finalCols;
                                default:
                                    return 1;
                            }

                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    setupItemListeners();

                    if (scrollToPending) {
                        scrollToPendingItem(1);
                    }
                }
                return;

            }
        }

        // Reached when module is null or its layout matches none of the branches above, so this is
        // the default list.
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        int layout = R.layout.feeditem_list_item_classic_nice;
        int firstLayout = R.layout.feeditem_list_item_classic_nice_3thumb;
        if (forceRebind) {
            // With no module the adapter is told the layout is "LIST".
            adapter = new FeedItemAdapter(appContext, itemsForAdapter, module, feedsById, modulesById, layout, firstLayout, DisplayUtils.dpToPx(appContext, 4f), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdapterOptions(), columns + 1);
            adapter.setHasStableIds(false);
        }
        // Same span rules as the branches above, with finalCols equal to the column count.
        if (recyclerView.getLayoutManager() == null || forceNewLayoutManager) {
            final int finalCols = columns;
            GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null) {
                        return 1;
                    }
                    switch (adapter.getItemViewType(position)) {
                        case FeedItemAdapter.TYPE_HEADER:
                            return finalCols;
                        case FeedItemAdapter.TYPE_FIRST:
                            return finalCols;
                        case FeedItemAdapter.TYPE_PLACEHOLDER:
                            return finalCols;
                        default:
                            return 1;
                    }

                }
            });
            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(layoutManager);
            setupScrollListener();
            clearItemDecorations();
            setupItemListeners();

            if (scrollToPending) {
                scrollToPendingItem(1);
            }
        }
    }

    /**
     * onlyRead limits deletion to read articles; in both modes DeleteItemsTask leaves starred
     * articles and feeds whose metadata forbids deletion alone.
     */
    public void showDeleteAllDialog(boolean onlyRead) {
        try {
            SweetAlertDialog confirmDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            confirmDialog.setContentText(getResources().getString(R.string.confirm_message));
            confirmDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            confirmDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            confirmDialog.setCancelable(true);
            confirmDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    // A null list makes DeleteItemsTask query the current view itself, and true
                    // turns on the undo snackbar.
                    DeleteItemsTask task = new DeleteItemsTask(null, true, onlyRead);
                    task.execute();
                    sDialog.dismiss();
                }
            });
            confirmDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            confirmDialog.show();
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Marks the item deleted in memory before starting the task, so a second request for the same
     * item object starts nothing.
     */
    public void deleteItem(int position)
    {
        FeedItem item = getItem(position);
        if (item == null)
            return;
        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            DeleteItemTask task = new DeleteItemTask(item, true);
            task.execute();
        }
    }

    /**
     * Starts a download only when the tracker has none for this media URL. The article id becomes
     * the download id, which getDownloadedIds later parses back into a Long.
     */
    public void downloadItem(int position)
    {
        FeedItem src = getItem(position);
        if (src == null)
            return;

        // Without the download manager singleton nothing happens.
        if (ExoDownLoadManger.getSingle() == null) return;
        DownloadTracker dt = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        Download download = dt.getDownload(src.getMediaUrl());
        if (download == null) {
            dt.download(getFragmentManager(), src.getFeedItemId().toString(), src.getTitle(), src.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            // The snackbar stays up for 6000 ms.
            final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + src.getTitle(), 6000);
            appContext.themeManager.applySnackbarStyle(snackbar);
            snackbar.show();
            mainActivity.showAds();
        }
    }

    /**
     * Toolbar height is 48 dp in landscape and 56 dp in portrait, with 46 dp more when nested in a
     * parent fragment. The total offsets the pull-to-refresh spinner below the bars.
     */
    public int getHeaderHeight() {
        // For example at density 3 the portrait heights are 168 px on their own and 306 px inside
        // a parent fragment.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return getParentFragment() != null ? DisplayUtils.dpToPx(appContext, 94) : DisplayUtils.dpToPx(appContext, 48);
        } else {
            return getParentFragment() != null ? DisplayUtils.dpToPx(appContext, 102) : DisplayUtils.dpToPx(appContext, 56);
        }
    }

    /**
     * Callers check the result for null before using it.
     */
    public final FeedItem getItem(int position) {
        return adapter.getItem(position);
    }

    /**
     * Collects ids of the downloads in the tracker's map, skipping entries without a download or a
     * request. Each request id is parsed with Long.valueOf, which matches the article ids used by
     * downloadItem and throws NumberFormatException for an id that is not a number.
     */
    public final List<Long> getDownloadedIds()
    {
        List<Long> downloadedIds = new ArrayList<Long>();
        DownloadTracker dt = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        // Get Downloaded items ids
        for (Map.Entry<Uri, Download> entry : dt.getDownloads().entrySet()){
            Download download = entry.getValue();
            if (download == null || download.request == null) continue;
            downloadedIds.add(Long.valueOf(download.request.id));
        }
        return downloadedIds;
    }

    // ActionBar Search handlers
    // Suggestion selected
    @Override
    public boolean onSuggestionSelect(int position) {
        // Returning false leaves highlighting a suggestion to SearchView.
        return false;
    }

    // Suggestion clicked
    @Override
    public boolean onSuggestionClick(int position) {
        // Submitting the chosen text reaches onQueryTextSubmit, so suggestions and typed queries
        // open results the same way.
        String query = getSuggestionText(position);
        searchView.setQuery(query, true);
        return true;
    }

    // Text changed
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    // Query submitted
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Stores the query in the recent-suggestions provider whose authority is the package name
        // plus ".suggestion.provider", in query-only mode.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Results open in a new instance of this fragment in Search mode, replacing the main
        // content frame and added to the back stack so Back returns here.
        FeedArticleListFragment detailsFragment = new FeedArticleListFragment();
        Bundle b = new Bundle();
        b.putString("DisplayType", "Search");
        // The results search every feed; the module id is passed on only when there is one.
        if (moduleId != null) b.putLong("ModuleId", moduleId);
        b.putString("SearchTerm", query);
        b.putBoolean("HideTabStrip", true);
        detailsFragment.setArguments(b);
        // Retaining the instance keeps its adapter across activity re-creation, which
        // onActivityCreated then reuses instead of reloading.
        detailsFragment.setRetainInstance(true);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, detailsFragment, "ContentFrameFragment");
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commitAllowingStateLoss();

        // Collapses the search action view after the transaction so it does not stay open over the
        // results.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // true tells SearchView the submit was handled.
        return true;
    }

    @Override
    public boolean onClose() {
        // false keeps SearchView's own close behaviour.
        return false;
    }

    @Override
    public void onSearchClosed() {
        mainActivity.closeSearch();
    }

    @Override
    public boolean onMenuItemActionCollapse() {
        return false;
    }

    public final int normalizePosition(int position) {
        // Returns the position unchanged; the context-menu and item-menu paths both pass through
        // it.
        return position;
    }

    public final String getSuggestionText(int position) {
        // Reads the first text column of the suggestion cursor row at that position.
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    public final void openChannel(int position)
    {
        // Runs OpenChannelTask, which looks up the article's feed module in the background and
        // opens it.
        OpenChannelTask task = new OpenChannelTask(position);
        task.execute();
    }

    public final void stopRefreshingState() {
        // Resets the counter instead of decrementing it, so the first task to finish clears the
        // spinner for any others still running; the spinner is turned off 500 ms later if it is
        // still showing.
        refreshCount = 0;
        swipeRefreshLayout.postDelayed(() -> {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 500L);
    }

    @Override
    public void onRefresh() {
        // Stop refresh animation
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
        // Reloads the list first. For a module of type "Feed" only that module is synced;
        // otherwise a full sync starts only when appContext reports no sync running, though the
        // toast shows in both cases. Preview screens skip syncing.
        loadItems();
        if (displayType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                markModuleItemsRead();
            } else {
                // Sync all enabled feeds
                if (appContext.getSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void showMarkAllReadDialog() {
        try {
            // Only the positive button starts MarkAllReadTask; the negative button shares this
            // listener and does nothing.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            MarkAllReadTask task = new MarkAllReadTask();
                            task.execute();
                            break;
                    }
                }
            };

            // With confirmation turned off in settings the task runs at once.
            if (appContext.settings.isConfirmMarkAllRead() == true) {
                new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), dialogClickListener).setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                MarkAllReadTask task = new MarkAllReadTask();
                task.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * The finally block clears pendingScrollItemId whether or not a match was found or an
     * exception occurred, so each request is used once.
     */
    public final void scrollToPendingItem(int rowOffset) {
        try {
            if (pendingScrollItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem feedItem = adapter.getItem(i);
                    if (feedItem != null && feedItem.getFeedItemId().equals(pendingScrollItemId)) {
                        // The pending item is scrolled to position i - rowOffset. For example,
                        // a grid with 3 spans and the item at 10 scrolls to 7. LIST passes 0 and
                        // the other layouts pass 1 or the span count. The loop does not stop at
                        // the first match, so the last match wins.
                        recyclerView.getLayoutManager().scrollToPosition(i - rowOffset);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        } finally {
            pendingScrollItemId = null;
        }
    }

    public final void notifyItemOpened(int position) {
        // Passes the adapter's own list, nulls included, so the position indexes the same list the
        // receiver sees.
        listener.onFeedItemSelected(adapter.getItems(), module, displayType, searchTerm, pageIndex, reachedEnd, position, moduleId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Wires the views, reads the arguments into the display type, then either loads items or,
        // when an adapter survived in a retained instance, re-applies the layout and shows the
        // list or the empty view.
        super.onActivityCreated(savedInstanceState);

        try {
            View view = getView();
            // The app bar, tab layout and tab frame are looked up in the activity's layout, not
            // this fragment's view.
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

            emptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Uses the one recycled view pool held by the application context.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefreshLayout = view.findViewById(R.id.swipe_container);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            swipeRefreshLayout.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            // Check our arguments to get the display mode so we can load content
            // accordingly
            Bundle b = getArguments();
            // Without a "DisplayType" argument the fragment shows all items and moduleId stays
            // null.
            if (b != null && b.containsKey("DisplayType")) {
                String displayType = b.getString("DisplayType");
                // Bundle.getLong returns 0 when "ModuleId" is absent, so a search opened without a
                // module arrives with moduleId 0 rather than null.
                moduleId = b.getLong("ModuleId");
                if (displayType.equals("Module")) {
                    this.displayType = DisplayType.Module;
                } else if (displayType.equals("Search")) {
                    this.displayType = DisplayType.Search;
                    this.searchTerm = b.getString("SearchTerm");
                } else if (displayType.equals("FeedQuery")) {
                    this.displayType = DisplayType.FeedQuery;
                } else if (displayType.equals("Feed")) {
                    // A "Feed" argument is handled as a module view.
                    this.displayType = DisplayType.Module;
                } else if (displayType.equals("FeedGroup")) {
                    this.displayType = DisplayType.FeedGroup;
                } else if (displayType.equals("Preview")) {
                    this.displayType = DisplayType.Preview;
                    this.previewLink = b.getString("PreviewLink");
                    this.previewTitle = b.getString("PreviewTitle");
                    this.previewImages = b.getStringArrayList("PreviewImages");
                } else if (displayType.equals("Download")) {
                    this.displayType = DisplayType.Download;
                } else if (displayType.equals("Media")) {
                    this.displayType = DisplayType.Media;
                }
            } else {
                this.displayType = DisplayType.All;
            }

            // The tab strip is hidden unless "HideTabStrip" is passed as false.
            if (b != null && b.containsKey("HideTabStrip")) {
                this.hideTabStrip = b.getBoolean("HideTabStrip");
            } else {
                this.hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }
            // Only a fragment outside a HomePagerFragment asks the activity to update the tab
            // strip.
            if (!(getParentFragment() instanceof HomePagerFragment)) {
                mainActivity.updateTabStrip();
            }

            // pause on scroll
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }

            // pause on fling
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.analytics.trackScreen("FeedArticleList");
            // Recorded so onConfigurationChanged and onResume can tell whether the orientation
            // changed since.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A new fragment starts a RefreshItemsTask; a retained one already has its adapter and
            // only needs layout and attachment.
            if (adapter == null) {
                loadItems();
            } else {
                applyLayout(false, null, false, false);

                // Here an empty adapter means zero entries, while the loading tasks treat one
                // entry, the lone header slot, as empty.
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            paused = false;
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // Throws a ClassCastException naming the activity when it does not implement the
            // listener.
            listener = (OnHeadlineSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {

            ConfigurationHelper.update(getActivity());

            if (recyclerView.getLayoutManager() != null) {
                if (adapter != null) {
                    // The first completely visible row's article is remembered so it can be
                    // scrolled back to after the new layout.
                    int firstVisibleItemPosition = ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    FeedItem topItem = adapter.getItem(firstVisibleItemPosition);
                    if (topItem != null)
                        pendingScrollItemId = topItem.getFeedItemId();
                }
            }

            // On an orientation change the layout manager is detached, so applyLayout below builds
            // a new one with spans for the new width.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                if (adapter != null) {
                    if (adapter.getItems() != null) {
                        if (!appContext.adsDisabled) {
                            // Unless appContext.adsDisabled is set, every null slot is removed,
                            // the header at index 0 included, and placeholders are reinserted at
                            // intervals for the new column count; the header is then put back at
                            // index 0.
                            insertPlaceholders(adapter.getItems(), true, false);
                            adapter.getItems().add(0, null);
                        }
                    }
                }
            }
            // After a detach this builds a new layout manager; without an orientation change it
            // only refreshes the background.
            applyLayout(false, null, false, false);

        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }

    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = normalizePosition(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarItem(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadItem(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedItem(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
            return super.onContextItemSelected(item);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set application context
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        // Both casts assume the host activity class; any other activity fails here with
        // ClassCastException.
        this.mainActivity = (MainActivity) getActivity();

        // Init variables
        pageIndex = 0;
        // Paging starts from the first page with more pages expected.
        reachedEnd = false;
        pendingScrollItemId = null;

        // Makes onCreateOptionsMenu and onPrepareOptionsMenu run for this fragment.
        setHasOptionsMenu(true);

        appContext.settings.resetFilter();

        // dpToPx of 0 dp yields 0, which keeps the width thresholds at 660 and 980 dp.
        cardSpacing = DisplayUtils.dpToPx(appContext, 0f);

    }



    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = normalizePosition(info.position);
            FeedItem feedItem = getItem(position);
            if (feedItem == null) {
                return;
            }

            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }

            // Per-feed metadata decides whether Delete is offered; feeds without metadata show it.
            MetadataModuleFeed metadataFeed = appContext.feedManager.metadataFeeds.get(feedItem.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataFeed != null) {
                deleteMenuItem.setVisible(metadataFeed.IsAllowDelete);
            } else {
                deleteMenuItem.setVisible(true);
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            // Get the ActionView for the Menu item icon
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search mode 1 shows the toolbar search icon; onResume shows the separate app bar
            // search field for mode 2.
            if (appContext.settings.getSearchMode() == 1)
                searchMenuItem.setVisible(true);

            // Now get the ActionView and populate it
            searchView = (SearchView) searchMenuItem.getActionView();
            // Connects the searchable configuration and this fragment's listeners to the view
            // taken from the menu item.
            setupSearchView();

            // Tint the search icon to contrast with the action bar color
            int themeColor = Color.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor);
            // The icon is tinted white when the contrast colour of the theme's action bar
            // background is white, and grey600 otherwise.
            int foregroundColor = ColorUtils.getContrastColor(themeColor);
            if (foregroundColor == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's layout parameters from XML are not
        // applied.
        View rootView = inflater.inflate(R.layout.feeditem, null);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Detaches the adapter from the RecyclerView but keeps the adapter field, which a
            // retained instance reuses.
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.releaseMemory();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection
        switch (item.getItemId()) {
            case R.id.menu_deleteallread:
                showDeleteAllDialog(true);
                break;
            case R.id.menu_delete_all:
                showDeleteAllDialog(false);
                break;
            case R.id.menu_mark_all_read:
                showMarkAllReadDialog();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            // Show-read and hide-read change the global setting and reload the list.
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                loadItems();
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                loadItems();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;
            case R.id.menu_layout:
                // The LayoutSelectorFragment's choice returns through onLayoutSelected.
                showLayoutDialog();
                break;
            default:
                break;
        }
        // Every branch falls through to the superclass call, so its return value decides whether
        // the selection counts as handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: deactivates the adapter, unregisters the receiver, stops delayed
        // callbacks and removes the bottom sheet callback that onResume added.
        if (adapter != null)
            adapter.setActive(false);
        unregisterUpdateReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // Saved so the next GridLayoutManager built by applyLayout reopens at the same position.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        // Makes the next onResume run a state sync for the loaded items.
        paused = true;
        delayHandler.removeCallbacksAndMessages(null);
        // The bottom sheet lives in the activity layout; removing the callback stops it from
        // reloading this list while paused.
        BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame)).removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hide some items from the option menu
        MenuItem itemToShow = menu.findItem(R.id.menu_show_read);
        MenuItem itemToHide = menu.findItem(R.id.menu_hide_read);
        MenuItem itemToUnsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem itemToSearch = menu.findItem(R.id.menu_search);
        MenuItem itemToMarkAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem itemToDeleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem itemToDeleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem itemToSortBy = menu.findItem(R.id.menu_sortby);
        MenuItem itemToLayout = menu.findItem(R.id.menu_layout);

        // Preview screens hide every action except the layout item, which this branch does not
        // touch.
        if (displayType == DisplayType.Preview) {
            itemToShow.setVisible(false);
            itemToHide.setVisible(false);
            itemToSearch.setVisible(false);
            itemToMarkAllRead.setVisible(false);
            itemToDeleteAll.setVisible(false);
            itemToDeleteAllRead.setVisible(false);
            itemToSortBy.setVisible(false);
            itemToUnsubscribe.setVisible(false);
        } else {
            // Exactly one of show-read and hide-read is visible, the one that would change the
            // current setting, unless the metadata flag hides both.
            itemToShow.setEnabled(true);
            itemToHide.setEnabled(true);
            if (appContext.settings.isHideRead()) {
                itemToShow.setVisible(true);
                itemToHide.setVisible(false);
            } else {
                itemToShow.setVisible(false);
                itemToHide.setVisible(true);
            }

            if (appContext.metadata.MetadataSetting.IsAllowHideRead == false) {
                itemToShow.setVisible(false);
                itemToHide.setVisible(false);
            }
            if (appContext.metadata.MetadataSetting.IsAllowDelete == false) {
                itemToDeleteAll.setVisible(false);
                itemToDeleteAllRead.setVisible(false);
            }

            // Unsubscribe is hidden for every display type outside Preview too.
            itemToUnsubscribe.setVisible(false);

            // The layout chooser needs a module id and a metadata setting that allows switching.
            itemToLayout.setVisible(moduleId != null);
            if ( !appContext.metadata.MetadataSetting.IsAllowSwitchLayout)
                itemToLayout.setVisible(false);
        }


        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setCurrentFragment(this);

        if (adapter != null)
            adapter.setActive(true);

        // A long toast reminds the user that read items are hidden each time the screen resumes
        // with that setting on.
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        // Re-expands the app bar and collapses an expanded bottom sheet on each resume.
        appBarLayout.setExpanded(true);
        if (mainActivity.isBottomSheetExpanded()) {
            mainActivity.collapseBottomSheet(null, false);
        }

        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);
        // The app bar search field is hidden inside a TabContainerFragment and in Preview;
        // otherwise it shows only in search mode 2 and expands the search action view when tapped.
        if (getParentFragment() instanceof TabContainerFragment || displayType == DisplayType.Preview) {
            appBarSearchView.setVisibility(View.GONE);
        } else {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.settings.getSearchMode() == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }
            }
        }

        registerUpdateReceiver();

        // Analytics
        appContext.screenState.setCurrentScreen(ScreenType.FeedArticleView);

        // If the orientation changed while the fragment was away, the state is saved and the
        // layout re-applied; the manager stays attached here, so applyLayout keeps it, and the
        // recorded orientation is then updated.
        if (this.orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null) {
                if (recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
            }
            applyLayout(false, null, false, false);
            this.orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Only a resume after onPause re-reads item states; the first resume relies on the load
        // started in onActivityCreated.
        if (paused) {
            loadUpdatedItems();
            paused = false;
        }

        BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame)).addBottomSheetCallback(bottomSheetCallback);

        // Starts the once-a-second visible-row refresh after a one-second delay.
        delayHandler.postDelayed(updateVisibleItemsRunnable, 1000);

        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarSize = getHeaderHeight();
        // The spinner's start and end offsets are pushed down by the header height so it appears
        // below the bars; for example a 56 dp toolbar at density 2 adds 112 px to both margins.
        swipeRefreshLayout.setProgressViewOffset(false, progressBarStartMargin + actionBarSize, progressBarEndMargin + actionBarSize);

        if (!appContext.adsDisabled)
            mainActivity.showAds();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save list view state position
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        // The list state is also stored under "LIST_STATE_KEY", which onViewStateRestored reads
        // back.
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
                outState.putParcelable("LIST_STATE_KEY", listState);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the toolbar and mini player and scrolling down shows them again; each
        // branch acts only when the toolbar is in the opposite state.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.showMiniPlayer();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The restored state waits in listState until applyLayout builds the next layout manager.
        super.onViewStateRestored(savedInstanceState);

        // Restore ListView state position
        if (savedInstanceState != null)
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
    }

    public final void showItemMenu(int position) {
        // The long-press menu is a bottom sheet; nothing happens without a module or in Preview.
        // Items are removed by feed permission, module type and the article's download state
        // before the sheet is inflated.
        if (module == null)
            return;
        if (displayType == DisplayType.Preview)
            return;

        FeedItem feedItem = getItem(normalizePosition(position));
        if (feedItem == null)
            return;
        MetadataModuleFeed metaDataFeed = appContext.feedManager.metadataFeeds.get(feedItem.getFeed().getFeedId());

        int themeResId = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        final MenuBottomSheetDialog sheet = new MenuBottomSheetDialog(getActivity(), themeResId);
        // Each click dismisses the sheet first; download remove, resume and pause go through the
        // media manager and then rebind the item.
        MenuSheetView menuView = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (sheet.isShowing())
                    sheet.dismiss();
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStarItem(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleReadItem(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    // The played toggle and pause fall through to the final return true like the
                    // other branches.
                    togglePlayedItem(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_delete) {
                    appContext.mediaManager.removeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(feedItem);
                    adapter.updateItem(feedItem);
                }

                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        List<Integer> menuListToHide = new ArrayList<Integer>();

        // Delete is hidden when the feed has metadata and either that metadata or the global
        // setting forbids deletion.
        if (metaDataFeed != null && (!metaDataFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            menuListToHide.add(R.id.feeditem_context_menu_delete);
        }

        // Go to channel is offered only in FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            menuListToHide.add(R.id.feeditem_context_menu_goto_channel);
        }


        // Download Manager menu
        int download_menu = 0;
        // Download actions follow the tracker's entry for the media URL. For an article with an
        // enclosure, a missing download manager singleton makes the method return without showing
        // the sheet.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker dt = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = dt.getDownload(feedItem.getMediaUrl());
            // With no download yet, only the start-download action is left among the download
            // items.
            if (download == null) {
                menuListToHide.add(R.id.menu_resume);
                menuListToHide.add(R.id.menu_pause);
                menuListToHide.add(R.id.menu_delete);
            } else {
                menuListToHide.add(R.id.menu_media_download);
                // A running download hides resume, a failed, stopped or queued one hides pause,
                // and a completed one hides both, leaving delete.
                if (download.state == Download.STATE_DOWNLOADING) menuListToHide.add(R.id.menu_resume);
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) menuListToHide.add(R.id.menu_pause);
                if (download.state == Download.STATE_COMPLETED) {
                    menuListToHide.add(R.id.menu_resume);
                    menuListToHide.add(R.id.menu_pause);
                }
            }
        } else {
            // Articles without an enclosure get no download actions and no played toggle.
            menuListToHide.add(R.id.menu_resume);
            menuListToHide.add(R.id.menu_pause);
            menuListToHide.add(R.id.menu_delete);
            menuListToHide.add(R.id.menu_media_download);
            menuListToHide.add(R.id.feeditem_context_menu_toggle_played);
        }

        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker dt = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = dt.getDownload(feedItem.getMediaUrl());
            // download_menu becomes 1 when there is no enclosure or a download already exists,
            // which hides the menu_download entry; it stays 0 only for an enclosure with no
            // download yet.
            download_menu = download == null ? download_menu : download_menu + 1;
        } else {
            download_menu = download_menu + 1;
        }

        if (download_menu != 0) {
            menuListToHide.add(R.id.menu_download);
        }

        // When podcast downloads are not allowed the download actions are hidden whatever the
        // state.
        if (appContext.metadata.MetadataSetting.IsAllowPodcastDownload == false) {
            menuListToHide.add(R.id.menu_resume);
            menuListToHide.add(R.id.menu_pause);
            menuListToHide.add(R.id.menu_delete);
            menuListToHide.add(R.id.menu_media_download);
        }

        // Inflates the shared context menu resource with the collected ids removed.
        menuView.inflateMenu(R.menu.feeditem_context_menu, menuListToHide);
        if (appContext.themeManager.isDarkTheme()) {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Opens the sheet fully expanded and skips the collapsed state when it is dragged down.
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(com.just.agentweb.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        sheet.setContentView(menuView);
        sheet.setCanceledOnTouchOutside(true);
        sheet.setCancelable(true);
        sheet.show();
    }

    @Override
    public void onLayoutSelected(String layout) {
        // Switches the module's layout in memory and rebuilds the adapter and the layout manager
        // from the current items.
        module.setLayout(layout);
        List<FeedItem> items = adapter.getItems();
        // Placeholder positions depend on the layout, so they are removed and reinserted, and the
        // header slot stripped with them is re-added at index 0.
        if (!appContext.adsDisabled) {
            insertPlaceholders(items, true, false);
            items.add(0, null);
        }
        // Detaching both before calling applyLayout with forceRebind and forceNewLayoutManager
        // makes it build new ones.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        applyLayout(true, items, false, true);

        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public final void showLayoutDialog() {

        // Shown through the activity's fragment manager rather than as a child of this fragment.
        LayoutSelectorFragment layoutSelector = LayoutSelectorFragment.newInstance();
        layoutSelector.moduleId = moduleId;
        layoutSelector.module = module;
        layoutSelector.layoutListener = this;
        layoutSelector.show(getActivity().getSupportFragmentManager(), "LayoutSelectorFragment");
        layoutSelector.setDismissListener(dialog -> {

        });
    }

    @Override
    public void onUpdateReceived(Intent intent) {
        // Broadcasts on appContext.updateAction reload the list only while the fragment is
        // visible.
        try {
            // If the screen is currently visible, update the items
            if (isVisible()) {
                loadItems();
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    // Inserts null placeholder slots into the list at an interval that depends on the layout
    public final void insertPlaceholders(List<FeedItem> items, boolean removeExisting, boolean appending) {
        // With removeExisting every null is removed first, the header at index 0 included, so
        // callers add it back afterwards.
        if (removeExisting) {
            Iterator<FeedItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == null) {
                    iterator.remove();
                }
            }
        }

        // Defaults are a placeholder every 10 articles, starting at offset 1 on narrow screens and
        // 2 at 660 dp or more with cardSpacing 0, with 1 or 2 columns as in applyLayout.
        int interval = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;
        int offset;
        FragmentActivity a = getActivity();
        if (a != null) {
            if (dpWidth >= 640 + cardSpacing * 2 + 20) {
                offset = 2;
                columns = 2;
            } else {
                offset = 1;
            }
            if (dpWidth >= 960 + cardSpacing * 2 + 20) {
                offset = 2;
                columns = 2;
            }
        } else {
            offset = 1;
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            // LIST, LIST_RICH, CARD_FLAT and unmatched layouts keep the defaults.
            if (!module.getLayout().equals("GRID") && !module.getLayout().equals("GRID_COMPACT") && !module.getLayout().equals("TILE")) {
                // Magazine layouts start after the first row, with offset equal to the span count;
                // the X2 and X3 variants repeat every five rows, so a narrow X3 gives offset 3 and
                // interval 15, while plain CARD_MAGAZINE and CARD_MAGAZINE_FLAT keep interval 10.
                if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                    if (module.getLayout().contains("FLAT")) {
                        if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                            columns *= 2;
                            interval = columns * 5;
                        } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                            columns *= 3;
                            interval = columns * 5;
                        }
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns *= 2;
                        interval = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns *= 3;
                        interval = columns * 5;
                    }
                    offset = columns;
                }
            } else {
                // Grids start three slots per column in and repeat every five rows, so one column
                // gives offset 3 and interval 15; tiles use two spans per column, so one column
                // gives offset 2 and interval 10.
                offset = columns * 3;
                interval = offset * 5;
                if (module.getLayout().equals("TILE")) {
                    columns *= 2;
                    interval = columns * 5;
                    offset = columns;
                }
            }
        }

        // Appending continues the spacing of the list already shown: remainder is (size minus
        // offset minus 2) mod (interval plus 1). A narrow LIST adapter with 40 entries gives (40 -
        // 1 - 2) mod 11 = 4, so the first null in the new page goes at 10 - 4 = 6.
        if (appending && !removeExisting) {
            int remainder = (adapter.getItems().size() - offset - 2) % (interval + 1);
            if (items != null) {
                // Positions are compared with the growing list size, so a slot one past the last
                // item is still added.
                for (int position = interval - remainder; position <= items.size(); position += interval + 1) {
                    items.add(position, null);
                }
            }
        } else if (items != null) {
            // For 25 narrow-LIST articles the nulls land at 1, 12 and 23 as the list grows to 28;
            // RefreshItemsTask then inserts the header, shifting them to 2, 13 and 24.
            for (; offset <= items.size(); offset += interval + 1) {
                items.add(offset, null);
            }
        }
    }

    /**
     * Reloads the list when the activity's bottom sheet is hidden or collapsed; onResume adds this
     * callback and onPause removes it.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                switch (newState) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        loadItems();
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        break;
                    // COLLAPSED falls through into default, which only breaks.
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        loadItems();
                    default:
                        break;
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Toggles an article between played and not played by moving its enclosure position and read
     * flag together. The item is looked up on the main thread in onPreExecute and written to the
     * database in doInBackground.
     */
    public class TogglePlayedTask extends BaseTask<Void, Void, Void> {

        public int position;
        public FeedItem item;

        public TogglePlayedTask(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Bumps the refresh counter so the spinner appears if the task is still running after
            // 500 ms.
            beginRefreshCounted();

            try {
                item = getItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Four cases, checked in order. Fully played (duration 3600, position 3600) goes
                // back to 0 and unread; a known non-zero duration (3600, position 1200) jumps to
                // 3600 and read; with no usable duration, a position above 0 such as 1 goes back
                // to 0 and unread; otherwise the position becomes 1 and the item read.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.updateRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.database.updateEnclosurePosition(item.getFeedItemId(), 0);
                } else if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                    item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        appContext.database.updateRead(item, true);
                    }
                    appContext.database.updateEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                    item.setEnclosureCurrentPosition(0);
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.updateRead(item, false);
                    }
                    appContext.database.updateEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                } else {
                    // With no duration, position 1 means the next toggle takes the third branch
                    // back to 0.
                    item.setEnclosureCurrentPosition(1);
                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        appContext.database.updateRead(item, true);
                    }
                    appContext.database.updateEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // A detached fragment skips the UI update; the database writes have already happened.
            if (!isAdded()) {
                return;
            }

            stopRefreshingState();

            // The unread badge is refreshed because the read flag may have changed.
            adapter.updateItem(item);
            mainActivity.refreshUnreadCount();
        }
    }

    /**
     * Toggles the star flag in memory and in the database.
     */
    public class ToggleStarTask extends BaseTask<Void, Void, Void> {

        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshCounted();
            try {
                item = getItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) {
                    return null;
                }

                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.updateStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.updateStar(item.getFeedItemId(), true);
                    // Starring also marks the article unread when the unread-on-star setting is
                    // on; unstarring leaves the read flag alone.
                    if (appContext.settings.isUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.database.updateRead(item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            stopRefreshingState();
            adapter.updateItem(item);
        }
    }

    /**
     * Flips the read flag in memory and in the database, then refreshes the unread count on the
     * main thread.
     */
    public class ToggleReadTask extends BaseTask<Void, Void, Void> {

        public int position;
        public FeedItem item;

        public ToggleReadTask(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshCounted();
            try {
                item = getItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.updateRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.database.updateRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            stopRefreshingState();
            adapter.updateItem(item);
            mainActivity.refreshUnreadCount();
        }
    }

    /**
     * Creates a new receiver on each call, and onPause unregisters only the current one, so calls
     * must stay paired with unregisterUpdateReceiver.
     */
    public final void registerUpdateReceiver() {
        updateReceiver = new UpdateReceiver(this);
        // Listens for the application's own update action; onUpdateReceived handles each
        // broadcast.
        IntentFilter intentFilter = new IntentFilter(appContext.updateAction);
        getActivity().registerReceiver(updateReceiver, intentFilter);
    }

    public final void setupItemListeners() {
        // A tap opens the article through the host listener; a long press shows the bottom-sheet
        // item menu and consumes the event.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, view) -> notifyItemOpened(position));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, view) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * Runs from onCreateOptionsMenu after searchView is taken from the menu item.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        // Get the data from our searchable.xml as a SearchableInfo
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        // The searchable configuration belongs to the host activity's component; without the
        // search service none is set.
        if (null != searchManager) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Counted tasks call this in onPreExecute and stopRefreshingState when done. Because the check
     * waits 500 ms and stopRefreshingState sets the counter to 0, a task that finishes within 500
     * ms never shows the spinner.
     */
    public final void beginRefreshCounted() {
        refreshCount++;
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCount > 0) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        }, 500L);
    }

    public final void showSortDialog() {
        try {
            // Chose sort type
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);

            // The stored sort order index preselects the matching entry.
            new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(items, appContext.settings.getSortOrder(), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {
                    appContext.settings.setSortOrder(i);
                    // Dropping the adapter makes RefreshItemsTask's onPostExecute call applyLayout
                    // with forceRebind, so a new adapter is built for the re-sorted items.
                    adapter = null;
                    recyclerView.setAdapter(null);
                    loadItems();
                    dialogInterface.dismiss();
                }
            }).show();
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Deletes many articles at once, either from a preloaded list on the undo path or from a fresh
     * query of the current view.
     */
    public class DeleteItemsTask extends BaseTask<Void, Void, Void> {
        public List<FeedItem> items;
        public List<FeedItem> fetchedItems;
        public int affectedCount = 0;
        public final boolean showUndo;
        public boolean onlyRead;
        public boolean usePreloaded;

        /**
         * A non-null list is used as given (usePreloaded); null starts an empty list that
         * doInBackground fills.
         */
        public DeleteItemsTask(List<FeedItem> items, boolean showUndo, boolean onlyRead) {
            super();
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.onlyRead = onlyRead;
                usePreloaded = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                usePreloaded = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                beginRefreshCounted();
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Queries up to 50000 items from offset 0 for the current display type; Preview
                // queries nothing.
                if (!usePreloaded) {
                    // Load up all articles
                    switch (displayType) {
                        case Module:
                            fetchedItems = appContext.database.getModuleItems(moduleId, 50000, 0);
                            break;
                        case All:
                            fetchedItems = appContext.database.getAllItems(50000, 0);
                            break;
                        case Media:
                            fetchedItems = appContext.database.getModuleItems(moduleId, 50000, 0);
                            break;
                        case FeedQuery:
                            fetchedItems = appContext.feedManager.getFeedQueryItems(module, 50000, 0);
                            break;
                        case FeedGroup:
                            // A feed group's feeds come from the module's JSON data; a group with
                            // no feeds fetches nothing.
                            ModuleFeedGroup moduleFeedGroup = new Gson().fromJson(module.getJsonData(), ModuleFeedGroup.class);
                            if (moduleFeedGroup != null && moduleFeedGroup.feeds != null && moduleFeedGroup.feeds.size() > 0) {
                                fetchedItems = appContext.database.getFeedGroupItems(moduleFeedGroup, 50000, 0);
                            }
                            break;
                        case Search:
                            fetchedItems = appContext.database.searchItems(searchTerm, 50000, 0);
                            break;
                        case Download:
                            // Downloads are matched by the tracker ids from getDownloadedIds.
                            fetchedItems = appContext.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadedIds(), 50000, 0);
                            break;
                        case Preview:
                            break;
                    }

                    // Filter them out
                    for (FeedItem i : fetchedItems) {
                        // Keeps an article when onlyRead is false or the article is read, it is
                        // not starred, and its feed either has no metadata or allows deletion.
                        if (!onlyRead || i.getIsRead()) {
                            if (!i.getIsStar()) {
                                MetadataModuleFeed metaDataFeed = appContext.feedManager.metadataFeeds.get(i.getFeed().getFeedId());
                                if (metaDataFeed != null && !metaDataFeed.IsAllowDelete) {
                                    continue;
                                } else {
                                    items.add(i);
                                }
                            }
                        }
                    }
                }

                if (items != null) {
                    // The database call returns the count shown in the snackbar.
                    affectedCount = appContext.database.updateDeletedItems(items, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // With undo, the list reloads and the snackbar's undo action runs this task again
                // on the same items with showUndo false; that second run only reloads.
                if (showUndo) {
                    // Refresh items list
                    loadItems();
                    stopRefreshingState();
                    mainActivity.refreshUnreadCount();
                    // Show snackbar
                    final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), affectedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.applySnackbarStyle(snackbar);
                    snackbar.setAction(R.string.undo, (v) -> {
                        DeleteItemsTask task = new DeleteItemsTask(items, false, onlyRead);
                        task.execute();
                    });
                    snackbar.show();
                    mainActivity.showAds();
                } else {
                    // Refresh items list
                    loadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
        }
    }

    /**
     * Deletes one article, checking the feed's delete permission in the background.
     */
    public class DeleteItemTask extends BaseTask<Void, Void, Void> {
        public FeedItem item;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            super();
            this.item = item;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshCounted();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metaDataFeed = appContext.feedManager.metadataFeeds.get(item.getFeed().getFeedId());
                // Articles from feeds without metadata are deleted too.
                if (metaDataFeed == null || metaDataFeed.IsAllowDelete) {
                    appContext.database.updateDeleted(item, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            // With undo the item leaves the list at once and the snackbar offers to run the task
            // again for it with showUndo false; that second run reloads the list after 500 ms
            // instead.
            if (showUndo) {
                adapter.removeItem(item);
                List<FeedItem> mItems = adapter.getItems();
                if (appContext.feedManager != null) {
                    if (mItems != null) {
                        mItems.remove(item);
                    }
                }

                // Show snackbar
                final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.applySnackbarStyle(snackbar);
                snackbar.setAction(R.string.undo, (v) -> {
                    DeleteItemTask task = new DeleteItemTask(item, false);
                    task.execute();
                });
                snackbar.show();
                mainActivity.showAds();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadItems();
                    }
                }, 500);
            }

            stopRefreshingState();
            mainActivity.refreshUnreadCount();
        }
    }

    /**
     * Re-reads the stored state of the items already in the adapter and copies changes into them
     * in place, keeping the list's order and paging.
     */
    public class SyncItemStatesTask extends BaseTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Hides the empty view while syncing; onPostExecute decides again.
            emptyView.setVisibility(View.GONE);
            beginRefreshCounted();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Update states
                items = appContext.database.reloadItems(adapter.getItems());
                // Maps reloaded items by id so each adapter row finds its fresh copy directly.
                itemsById = new Hashtable<Long, FeedItem>();

                // Map items by id
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                // Update states of items
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem src = adapter.getItem(i);
                    if (src == null || src.getFeedItemId() == null || src.getFeedItemId() < 0) {
                        continue;
                    }
                    FeedItem tgt = itemsById.get(src.getFeedItemId());
                    // compare decides whether the row changed and applyChange copies the fresh
                    // state into the existing object; one change is enough to notify the whole
                    // list.
                    if (tgt != null && !tgt.compare(src, appContext)) {
                        src.applyChange(tgt);
                        changed = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // If we got out of the screen, forget about it
                if (!isAdded()) {
                    return;
                }

                stopRefreshingState();

                // Inside a HomePagerFragment the title is left alone.
                if (!(getParentFragment() instanceof HomePagerFragment)) {
                    updateTitle();
                }

                // notifyDataSetChanged runs only when something changed and the adapter is
                // attached.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // One entry means only the header slot is left, so the empty view shows.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Builds a layout manager only when none is attached; otherwise only the
                // background is refreshed.
                applyLayout(false, null, false, false);

            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
            // Cleared so loadUpdatedItems can start the next sync.
            updateTask = null;
        }
    }

    // Refresh items
    public class RefreshItemsTask extends BaseTask<Void, Void, Void> {
        /**
         * Reloads the whole view: module and feed lookup tables, metadata per feed, then the first
         * page of articles for the display type, or a parsed feed for Preview.
         */
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            // Starts from page 0 with more pages expected and calls cancel(false) on any
            // SyncItemStatesTask in flight. An adapter with more than 50 entries keeps its size as
            // the page size, so 130 entries reload 130 from offset 0; otherwise the page size is
            // 50.
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            beginRefreshCounted();
            pageIndex = 0;
            reachedEnd = false;
            if (updateTask != null) {
                updateTask.cancel(false);
            }

            // Determine Load Page Size
            if (adapter != null && adapter.getItemCount() > 50)
                pageSize = adapter.getItemCount();
            else
                pageSize = 50;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Get modules
                List<com.wellaren.data.Module> modules = appContext.database.getModules();

                // Create modules map
                if (modulesById == null) {
                    // Created on the first run and reused afterwards; entries for returned modules
                    // are overwritten, and the table is cleared only when getModules returns null.
                    modulesById = new Hashtable<Long, com.wellaren.data.Module>();
                }

                if (modules != null) {
                    for (com.wellaren.data.Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                // Get current module if exists
                if (moduleId != null) {
                    // The current module object is replaced by the freshly loaded one, or by null
                    // when moduleId is null or not in the table.
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                // Get feeds
                List<Feed> feeds = appContext.database.getFeeds();
                // The feed list and both tables are stored on appContext.feedManager, so other
                // users of the feed manager see what this task loaded.
                appContext.feedManager.feedList = feeds;

                // Create feeds map
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }
                // Metadata per feed is rebuilt from scratch on each run.
                if (appContext.feedManager.metadataFeeds == null) {
                    appContext.feedManager.metadataFeeds = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.feedManager.metadataFeeds.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        // Links a feed to the first metadata entry whose Guid equals the feed's
                        // Guid.
                        for (MetadataModuleFeed mf : appContext.metadata.MetadataModuleFeeds) {
                            if (mf.Guid.equals(feed.getGuid())) {
                                appContext.feedManager.metadataFeeds.put(feed.getFeedId(), mf);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                appContext.feedManager.feeds = feedsById;

                // Load up all articles
                long feedItemId = 0;
                switch (displayType) {
                    case Module:
                        // pageIndex is 0 here, so each query asks for pageSize items from offset
                        // 0; Module and Media both read the module's items.
                        items = appContext.database.getModuleItems(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case All:
                        items = appContext.database.getAllItems(pageSize * (pageIndex + 1), 0);
                        break;
                    case Media:
                        items = appContext.database.getModuleItems(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedQuery:
                        items = appContext.feedManager.getFeedQueryItems(module, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedGroup:
                        ModuleFeedGroup moduleFeedGroup = new Gson().fromJson(module.getJsonData(), ModuleFeedGroup.class);
                        if (moduleFeedGroup != null && moduleFeedGroup.feeds != null && moduleFeedGroup.feeds.size() > 0) {
                            items = appContext.database.getFeedGroupItems(moduleFeedGroup, pageSize * (pageIndex + 1), 0);
                        }
                        break;
                    case Search:
                        items = appContext.database.searchItems(searchTerm, pageSize * (pageIndex + 1), 0);
                        break;
                    case Download:
                        items = appContext.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadedIds(), pageSize * (pageIndex + 1), 0);
                        break;
                    case Preview:
                        // Preview parses the link directly: RSS first, then Atom, then RDF, each
                        // tried only when the previous result is null or Failed, and the parser
                        // that succeeds stamps its feed type.
                        Feed previewFeed = new Feed();
                        previewFeed.setLink(previewLink);

                        try {
                            ParseResult result;

                            // RSS
                            RssParser rssController = new RssParser(appContext);
                            result = rssController.parse(previewFeed);
                            if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            // Atom
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                AtomParser atomController = new AtomParser(appContext);
                                result = atomController.parse(previewFeed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            // RDF
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                RdfParser rdfController = new RdfParser(appContext);
                                result = rdfController.parse(previewFeed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // A failed parse, a result without a feed or items, or NoChange
                            // returns early and leaves items null.
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                return null;
                            }
                            if (result.getFeed() == null || result.getFeed().getFeedItems() == null) {
                                return null;
                            }

                            if (result.getStatus() == ParseResult.Status.NoChange) {
                                return null;
                            }

                            // Parse feed items
                            items = result.getFeed().getFeedItems();
                            // A new empty Module and a Feed with id -1 represent the previewed
                            // source; the feed is registered in feedManager.feeds so rows can
                            // resolve it.
                            module = new com.wellaren.data.Module();

                            Feed feed = new Feed();
                            feed.setFeedId((long) -1);
                            feed.setLink(previewLink);
                            feed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                feed.setImageLink(previewImages.get(0));
                            }
                            appContext.feedManager.feeds.put(feed.getFeedId(), feed);

                            // Preview articles get sequential ids 0, 1, 2 and so on, and each goes
                            // through processFeedItem before the batch call.
                            for (FeedItem item : items) {
                                item.setFeed(feed);
                                item.setFeedItemId(feedItemId);
                                appContext.syncManager.processFeedItem(feed, item);
                                feedItemId++;
                            }

                            appContext.syncManager.processFeedItems(items, false);
                        } catch (Exception ex) {
                            ErrorLogger.error(ex);
                        }
                        break;
                }

                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }

                // Counts articles only, before any null slots are added.
                loadedCount = items.size();

                // Every loaded article's flag is reset to None.
                for (int i = 0; i < items.size(); ++i) {
                    items.get(i).setFlag(FeedItem.FlagEnum.None);
                }

                // Placeholders go in before the header, so their positions count from the first
                // article.
                if (!appContext.adsDisabled) {
                    insertPlaceholders(items, false, false);
                }
                // The header slot at index 0 is added even when placeholders are off.
                items.add(0, null);
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // If we got out of the screen, forget about it
                if (!isAdded()) {
                    return;
                }

                stopRefreshingState();

                if (!(getParentFragment() instanceof HomePagerFragment)) {
                    updateTitle();
                }

                // An attached adapter just takes the new list; otherwise applyLayout builds a new
                // adapter from it, which is attached below.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    applyLayout(true, items, false, false);
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }

            // Cleared so loadItems can start the next refresh.
            refreshTask = null;
        }
    }

    /**
     * A new sync starts only when none exists or the last one FINISHED; calls made while one runs
     * are dropped.
     */
    public void loadUpdatedItems() {
        try {
            if (updateTask == null || updateTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                updateTask = new SyncItemStatesTask();
                updateTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Same rule for RefreshItemsTask: calls made while a refresh is running are dropped.
     */
    public void loadItems() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                refreshTask = new RefreshItemsTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Title order is the search term, then the preview title, then the module name resolved
     * through StringResolver. Nothing happens until onResume has looked up appBarSearchView.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView == null) {
                return;
            } else {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String moduleTitle = StringResolver.resolve(appContext, module.getName());
                    mainActivity.setToolbarTitle(moduleTitle);
                }
            }

        } catch (Exception ex) {
            // Exceptions with a null message are dropped without logging.
            if (ex.getMessage() != null) {
                ErrorLogger.error(ex);
            }
        }
    }

    /**
     * Marks the current view read with a database call chosen by display type, then reloads.
     */
    public class MarkAllReadTask extends BaseTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            beginRefreshCounted();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // Module, media and feed-group views are marked read by module id.
                if (displayType == DisplayType.Module || displayType == DisplayType.Media || displayType == DisplayType.FeedGroup) {
                    appContext.database.markModuleRead(moduleId);
                } else if (displayType == DisplayType.FeedQuery) {
                    // A feed query is marked read by finding the metadata query whose module's
                    // Guid matches the current module and passing it to markQueryRead; the first
                    // match returns.
                    for (MetadataModuleFeedSql msql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule m : appContext.metadata.MetadataModules) {
                            if (m.Id == msql.ModuleId) {
                                if (m.Guid.equals(module.getGuid())) {
                                    appContext.database.markQueryRead(msql.Query);
                                    return null;
                                }
                            }
                        }
                    }
                } else {
                    // Any other view (All, Search, Download, Preview) marks the adapter's list
                    // read.
                    List<FeedItem> items = adapter.getItems();
                    appContext.database.markItemsRead(items);
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            loadItems();
            stopRefreshingState();
            mainActivity.refreshUnreadCount();
        }

    }

    /**
     * Deactivates the module and runs the database cleanUp; unlike the other tasks it does not
     * touch the refresh counter.
     */
    public class UnsubscribeTask extends BaseTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.database.updateModuleActive(moduleId, false);
            appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            // Leaves the unsubscribed module's screen.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Appends the next 50 articles after what is loaded. Offsets start at pageSize and step by 50:
     * with pageSize 50 the first call reads from 50 and the second from 100; with pageSize 118
     * they read from 118 and 168.
     */
    public class LoadMoreTask extends BaseTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // pageIndex advances before the reachedEnd check, so it also grows on calls that
                // query nothing.
                pageIndex++;
                if (adapter != null && !reachedEnd) {
                    switch (displayType) {
                        case Module:
                            items = appContext.database.getModuleItems(moduleId, 50, pageSize + ((pageIndex - 1) * 50));
                            break;
                        case All:
                            items = appContext.database.getAllItems(50, pageSize + ((pageIndex - 1) * 50));
                            break;
                        case Media:
                            items = appContext.database.getModuleItems(moduleId, 50, pageSize + ((pageIndex - 1) * 50));
                            break;
                        case FeedQuery:
                            items = appContext.feedManager.getFeedQueryItems(module, 50, pageSize + ((pageIndex - 1) * 50));
                            break;
                        case FeedGroup:
                            ModuleFeedGroup moduleFeedGroup = new Gson().fromJson(module.getJsonData(), ModuleFeedGroup.class);
                            if (moduleFeedGroup != null && moduleFeedGroup.feeds != null && moduleFeedGroup.feeds.size() > 0) {
                                items = appContext.database.getFeedGroupItems(moduleFeedGroup, 50, pageSize + ((pageIndex - 1) * 50));
                            }
                            break;
                        case Search:
                            items = appContext.database.searchItems(searchTerm, 50, pageSize + ((pageIndex - 1) * 50));
                            break;
                        case Download:
                            items = appContext.database.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadedIds(), 50, pageSize + ((pageIndex - 1) * 50));
                            break;
                        case Preview:
                            break;
                    }
                }

                // The new page's placeholders continue the spacing of the adapter's current list,
                // using appending mode.
                if (!appContext.adsDisabled)
                    insertPlaceholders(items, false, true);
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // If we got out of the screen, forget about it
                if (!isAdded()) {
                    return;
                }

                // An empty or missing page marks the end and adds nothing.
                if (items == null || items.size() == 0) {
                    reachedEnd = true;
                    return;
                }

                adapter.addItems(items);
                // This count includes header and placeholder slots.
                loadedCount = adapter.getItemCount();
                // A short page also marks the end; the size includes any placeholder nulls
                // inserted above.
                if (items.size() < 50) {
                    reachedEnd = true;
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
        }
    }

    /**
     * Opens the module that owns an article's feed; its own module field holds the result and
     * leaves the fragment's module untouched.
     */
    public class OpenChannelTask extends BaseTask<Void, Void, Void> {
        public final int position;
        public com.wellaren.data.Module module;

        public OpenChannelTask(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                beginRefreshCounted();
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = adapter.getItem(position);
                if (item == null) {
                    return null;
                }

                if (item.getFeed() == null) {
                    return null;
                }
                // Uses the fragment's feed table from the last refresh; an article whose feed is
                // not there opens nothing.
                Feed feed = feedsById.get(item.getFeed().getFeedId());
                if (feed != null) {
                    module = appContext.database.getModule(feed.getModuleId());
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // If we got out of the screen, forget about it
                if (!isAdded()) {
                    return;
                }
                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }

        }
    }
}
