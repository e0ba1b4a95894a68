/*
 * Shows one forum module's topics as an endlessly paged list, in the display mode named by the
 * fragment arguments, such as board browsing, subscribed, unread, timeline, search or a user's
 * topics. onActivityCreated reads the arguments, builds the list with an optional spacer header
 * and a loading footer, and starts LoadTopicsTask. That task fetches page `page + 1` off the main
 * thread and appends the rows to TopicAdapter. Reaching the bottom of the list starts the next
 * page while canLoadMore holds, and swipe, the refresh menu item and a new-topic result all reset
 * `page` to -1 and reload. Taps open a board through the parent fragment's child fragment manager,
 * or pass a topic to the TopicSelectListener host. List positions include headerCount header rows,
 * so handlers subtract it to get adapter positions.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.gospel.music.tza.R;

import app.core.api.ApiResponse;
import com.wellaren.util.BaseTask;
import app.core.common.ColorMath;
import com.wellaren.util.IconTinter;
import app.core.constants.enums.DisplayMode;
import com.wellaren.core.type.ScreenType;
import app.core.data.forum.ForumEntry;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicData;
import app.core.data.forum.TopicItem;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import com.wellaren.helper.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TopicFragment
        extends Fragment
        implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks
{
    /**
     * Set to the host activity in onAttach. openTopicItem reports the chosen topic here.
     */
    public TopicSelectListener listener;
    /**
     * Created with the fragment and bound to the looper of the creating thread. onRefresh uses it
     * to stop the swipe spinner after a delay.
     */
    public final Handler handler = new Handler();
    /**
     * Read from ARG_MODULE_ID. It keys every forumManager call, every intent this fragment starts
     * and the module lookup.
     */
    public long moduleId;
    /**
     * Set only when the arguments contain ARG_FORUM_ID. It is used for Browse-mode fetches and
     * passed to the new-topic screen.
     */
    public String forumId;
    public String userName;
    public String userId;
    /**
     * Read from ARG_SEARCH_QUERY and used only by the Search display mode in LoadTopicsTask.
     */
    public String searchQuery;
    public ApplicationContext appContext;
    /**
     * Found in onViewCreated. onRefresh stops its spinner.
     */
    public MultiSwipeRefreshLayout swipeLayout;
    /**
     * Shown only while browseMode is set. Its click starts either sign-in or a new topic.
     */
    public FloatingActionButton fab;

    /**
     * Looked up after forumManager.loadModule in onActivityCreated. Sign-in, guest-search and
     * unread-support checks, sharing and the lazy config and info loads all read it.
     */
    public ForumModule forum;
    /**
     * Non-null only when the host is a MainActivity. onUpOrCancelMotionEvent uses it to hide and
     * show the toolbar.
     */
    public MainActivity mainActivity;

    public ObservableListView listView;
    public TextView emptyView;
    /**
     * Stays null until the first successful load creates it. Later pages append to the same
     * instance, and refresh clears it in place instead of replacing it.
     */
    public TopicAdapter adapter;
    /**
     * Loading row at the bottom of the list. It is added in onActivityCreated, removed once
     * canLoadMore turns false, and added back by each refresh path when the list has no footer.
     */
    public View footerView;

    /**
     * Set in onCreateOptionsMenu. The app bar search field click in onResume expands it, and
     * onQueryTextSubmit collapses it.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    public View headerView;
    /**
     * Either 0 or 1. List positions minus this count give adapter positions: with the spacer
     * header, list position 5 is adapter item 4.
     */
    public int headerCount;
    /**
     * Gates both the scroll trigger and the footer. It turns false when a page holds fewer than
     * pageSize topics, or after a single-shot StartedBy or RepliedBy load.
     */
    public boolean canLoadMore = true;
    /**
     * True from onPreExecute to onPostExecute of LoadTopicsTask, so scrolling cannot start a
     * second load meanwhile.
     */
    public boolean loading = false;
    /**
     * Index of the last page that loaded successfully. -1 means none, so the next load asks for
     * page 0, and onPostExecute raises it only on success.
     */
    public int page = -1;
    /**
     * Topics asked for per page. A page returning fewer than 20 ends paging.
     */
    public int pageSize = 20;
    /**
     * Read from ARG_DISPLAY_MODE. It picks the forumManager call in doInBackground, and Browse
     * also enables the new-topic item and the button.
     */
    public DisplayMode displayMode;
    /**
     * The running or last load. Null means no load has started, which onActivityCreated uses to
     * choose between starting a load and reattaching the finished adapter.
     */
    public LoadTopicsTask loadTask;
    /**
     * Set in onCreateOptionsMenu from displayMode == Browse. It decides whether the floating
     * button is shown and whether scrolling hides and reshows it.
     */
    public boolean browseMode = false;

    /**
     * Resolves the actionBarSize theme attribute through the host activity into pixels, returning
     * -1 if the attribute has no dimension. The spacer header and the swipe spinner offsets both
     * add this height.
     */
    public int getActionBarHeight() {
        // Calculate ActionBar height
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Returns the on-screen row for a list position, header included, or null when that row is
     * scrolled out, because ListView keeps children only for visible rows. With first visible
     * position 10, position 12 is child 2 and position 9 gives null.
     */
    public final View getItemView(int position) {
        try {
            final int firstListItemPosition = listView.getFirstVisiblePosition();
            final int lastListItemPosition = listView.getLastVisiblePosition();
            if (position < firstListItemPosition || position > lastListItemPosition) {
                return null;
            } else {
                final int childIndex = position - firstListItemPosition;
                return listView.getChildAt(childIndex);
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
        return null;
    }

    // Hides the progress bar once the fade-out ends
    public class FadeOutListener implements Animation.AnimationListener {
        /**
         * The bar to hide. It is passed in because the listener outlives the lookup in
         * fadeOutProgress.
         */
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Hides the progress bar with the fade_out_fast animation. The bar stays VISIBLE until
     * FadeOutListener sets it GONE at the animation end, and nothing happens once the fragment has
     * no view.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);

                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Opens forumId either as a board or as a topic list. Both kinds go into the parent fragment's
     * child fragment manager on the back stack. An unknown forumId or any exception opens nothing,
     * and the exception is logged.
     */
    public void openForum(final Long moduleId, final String forumId, final String fid) {
        try {
            // Get Forum Module
            final ForumModule forum = appContext.forumManager.getForumModule(moduleId);

            // Check if a forum or a topic
            final ForumEntry forumEntry = appContext.forumManager.getForum(moduleId, forumId);
            if (forumEntry == null) {
                return;
            }

            // An entry is a board if it is a category, or if another entry names it as its
            // parent. Boards open a ForumBrowseFragment; anything else opens a topic list in Browse
            // mode.
            boolean isForum = false;
            // Categories are boards outright. Other entries are checked against every forum of the
            // module for a child.
            if (!forumEntry.category) {
                // It is a board if another forum entry names it as its parent
                for (ForumEntry entry : forum.forums) {
                    if (entry.parentId.equals(forumId)) {
                        isForum = true;
                        break;
                    }
                }
            }

            if ((forumEntry.category || isForum) && fid != forumId) {
                // Select board if found
                ForumBrowseFragment fragment = new ForumBrowseFragment();
                // ForumBrowseFragment reads "ForumId" and "ModuleId", not the ARG_ keys this fragment
                // uses.
                Bundle b = new Bundle();
                b.putString("ForumId", forumId);
                b.putLong("ModuleId", moduleId);
                fragment.setArguments(b);

                // Put the new fragment into the root frame and onto the back stack
                FragmentTransaction trans = getParentFragment().getChildFragmentManager().beginTransaction();
                trans.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                trans.addToBackStack("ForumBrowseFragment");
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Allowing state loss lets the switch run even after the host saved its state,
                // though then it may not be restored.
                trans.commitAllowingStateLoss();
            } else {
                // Select topic
                TopicFragment fragment = new TopicFragment();
                Bundle b = new Bundle();
                b.putString("ARG_FORUM_ID", forumId);
                b.putLong("ARG_MODULE_ID", moduleId);
                // Browse mode makes the new fragment's first load also fetch sticky and
                // announcement topics, and turns on its new-topic button.
                b.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(b);

                // Put the new fragment into the root frame and onto the back stack
                FragmentTransaction trans = getParentFragment().getChildFragmentManager().beginTransaction();
                // Topic lists go into a different frame and under a different tag than boards, so
                // each can be popped by its own back-stack name.
                trans.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                trans.addToBackStack("ForumTopicFragment");
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                trans.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * The position is an adapter position, with the header already subtracted by the click
     * handler. "-1" is passed as fid.
     */
    public final void openForumItem(int position) {
        try {
            final TopicItem item = adapter.getItem(position);
            openForum(this.moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Takes an adapter position and does nothing for a missing or non-topic row.
     */
    public final void openTopicItem(int position) {
        try {
            final TopicItem item = adapter.getItem(position);

            if (item == null) {
                return;
            }

            if (item.type != TopicItem.ItemType.Topic) {
                return;
            }

            // Pass selected topic to global
            appContext.forumSession.selectedTopic = item;

            listener.onTopicSelected(this.moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    // Start searching
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Search results appear in ForumSearchActivity rather than filtering this list. The module
        // id goes along so the search covers the same module.
        Intent mSearchIntent = new Intent(appContext, ForumSearchActivity.class);
        mSearchIntent.putExtra("ARG_MODULE_ID", moduleId);
        mSearchIntent.putExtra("ARG_SEARCH_QUERY", query);
        startActivity(mSearchIntent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // Returning true tells SearchView the submit was handled, so it does not launch its own
        // search intent.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to SearchView's default handling.
        return false;
    }

    /**
     * Needs searchView to be set first, which onCreateOptionsMenu does only for a MainActivity
     * host. Searchable info comes from the host activity's component and is skipped when the
     * search service is missing.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Takes an adapter position, which the context menu derives by subtracting headerCount, and
     * shares only topic rows.
     */
    public final void shareTopic(int position) {
        try {
            final TopicItem item = adapter.getItem(position);
            if (item == null || item.type != TopicItem.ItemType.Topic) {
                return;
            }

            String topic = ApiResponse.getShareUrl(this.forum, item.topicId, item.title, item.forumId, item.announcement);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            // The shared text is the title, a blank line, then the share URL built from the module
            // and topic fields.
            sendIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + topic);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        } catch (Error err) {
            ErrorLogger.error(err);
        }
    }

    /**
     * Any failure, such as a fragment with no view, is only logged and the bar stays as it was.
     */
    public final void showProgressBar() {
        try {
            ProgressBar bar = getView().findViewById(R.id.progress);
            bar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    @Override
    public void onRefresh() {
        // Make sure we stop refresh icon
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                swipeLayout.setRefreshing(false);
            }
        }, 1000);

        // Check if a load task is still running
        if (this.loadTask == null || this.loadTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
            // Refresh data
            if (this.displayMode == DisplayMode.Subscribed) {
                // Clear current list if it is subscribed list
                appContext.forumManager.clearSubscribedTopics(this.moduleId);
            }
            // Hiding both views leaves the progress bar alone on screen, because onPreExecute
            // shows it for an empty adapter.
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // -1 makes the next load ask for page 0. Page 0 is also when Browse fetches sticky and
            // announcement topics and Subscribed fetches its boards.
            page = -1;
            canLoadMore = true;
            // The footer is added back only if the last page had removed it, so it is never added
            // twice.
            if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView, null, false);

            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Takes a raw list position, because getItemView needs it. The icon flips at once, while
     * SubscribeTask flips item.subscribed and undoes both on failure.
     */
    public final void toggleSubscribe(int position) {
        try {
            // The list position includes the header views, the adapter position does not
            TopicItem item = adapter.getItem(position - headerCount);
            if (item.subscribed) {
                // If the row is off screen, getItemView returns null and this throws, so no task
                // starts and the exception is logged.
                getItemView(position).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            } else {
                getItemView(position).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            }
            // SubscribeTask gets the adapter position, header removed.
            SubscribeTask subscribeTask = new SubscribeTask(position - headerCount);
            subscribeTask.execute();
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        } catch (Error err) {
            ErrorLogger.error(err);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Get arguments
            Bundle b = getArguments();
            moduleId = b.getLong("ARG_MODULE_ID");
            userName = b.getString("ARG_USER_NAME");
            userId = b.getString("ARG_USER_ID");
            searchQuery = b.getString("ARG_SEARCH_QUERY");

            // Recover module
            appContext.forumManager.loadModule(moduleId);
            // loadModule runs first so that getForumModule returns the loaded module.
            forum = appContext.forumManager.getForumModule(moduleId);

            // Get Arguments
            displayMode = (DisplayMode) b.getSerializable("ARG_DISPLAY_MODE");
            if (b.containsKey("ARG_FORUM_ID")) {
                forumId = b.getString("ARG_FORUM_ID");
            }

            // Get view
            View view = getView();

            // Set listview
            emptyView = view.findViewById(R.id.empty);
            listView = view.findViewById(R.id.list);
            // Fields outlive the view while the fragment sits on the back stack, so the count is
            // reset before the header is added again to the new list.
            headerCount = 0;

            // Add a clickable spacer header with the height of the action bar
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                this.headerCount = 1;
                int topMargin = 0;
                if (getActivity() instanceof MainActivity) {
                    // A MainActivity host gets 50 dp more. The header is the action bar height
                    // plus 54 dp there, and plus 4 dp under ForumSearchActivity.
                    topMargin = 50;
                }
                headerView = new View(this.getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.getActionBarHeight() + DisplayUtils.dpToPx(appContext, topMargin + 4)));
                headerView.setMinimumHeight(this.getActionBarHeight());
                // A clickable view handles its own taps, so touching the spacer does not reach the
                // list's item click listener.
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Set the scroll callbacks
            listView.setScrollViewCallbacks(this);

            fab = view.findViewById(R.id.float_action_button);

            // A theme colour that fails to parse is only logged, and the button keeps its default
            // colours. The pressed colour is the normal one darkened by 0.2.
            try {
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                fab.setColorPressed(ColorMath.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }

            // onCreateOptionsMenu sets browseMode from displayMode and shows or hides the button
            // again.
            if (browseMode) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // Same action as the new-thread menu item. Request code 4 is what onActivityResult
            // checks to reload after a new topic.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!forum.isSignedIn()) {
                        Intent mLoginIntent = new Intent(appContext, ForumSignInActivity.class);
                        mLoginIntent.putExtra("ARG_MODULE_ID", moduleId);
                        startActivity(mLoginIntent);
                    } else {
                        Intent newTopicIntent = new Intent(appContext, ForumNewTopicActivity.class);
                        newTopicIntent.putExtra("ARG_MODULE_ID", moduleId);
                        newTopicIntent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(newTopicIntent, 4);
                    }
                }
            });

            // Set it invisible
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Long presses on list rows go to onCreateContextMenu and onContextItemSelected.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // getItemAtPosition counts the header itself, so it uses the raw position, and
                    // only the open calls subtract headerCount.
                    TopicItem item = (TopicItem) adapterView.getItemAtPosition(position);
                    if (item.type == TopicItem.ItemType.Forum) {
                        openForumItem(position - headerCount);
                    } else {
                        openTopicItem(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row, counting the footer, is visible. With 1 header, 20
                    // topics and the footer, totalItemCount is 22, and a load starts once first
                    // visible plus visible count reaches 22.
                    if (canLoadMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                        // Check if a load task has been finished
                        if (!loading && loadTask != null && loadTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                            loadTask = new LoadTopicsTask();
                            loadTask.execute();
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            // Add footerview for loading more
            if (canLoadMore) {
                // The footer is added before this view's list gets an adapter.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // Start loading task or activate existing adapter
            if (loadTask != null) {
                if (loadTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no adapter yet, the list gets none and the empty view shows.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: no load has ever started for this fragment.
                loadTask = new LoadTopicsTask();
                loadTask.execute();

            }
        } catch (
                Exception ex) {
            ErrorLogger.error(ex);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_FIRST_USER from the new topic screen reloads from the first page. Any other
        // result leaves the list as it is.
        if (requestCode == 4) {
            // The same reset as the refresh paths, without clearing subscribed topics.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // Refresh data
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                canLoadMore = true;
                if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView, null, false);

                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (TopicSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context item callback can reach more than one fragment, so only the fragment visible
        // to the user handles it. The others return false to pass it on.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo menuInfo;
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // toggleSubscribe takes the raw list position, while shareTopic takes the
                    // adapter position.
                    toggleSubscribe(menuInfo.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(menuInfo.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    // The three jump items are consumed here with no further action.
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                } else {
                    return super.onContextItemSelected(item);
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
                return super.onContextItemSelected(item);
            }
        }
        return false;
    }

    /**
     * One holder type serves both row kinds and is stored as the row view's tag. Forum rows fill
     * only icon and title, and topic rows fill the other fields.
     */
    public class ViewHolder {
        public TextView topicTitle;

        public TextView topicAuthor;

        public TextView replyNum;

        public ImageView replyIcon;

        public ImageView breaker;

        public TextView likeNum;

        public ImageView likeIcon;

        public ImageView breaker3;

        public TextView viewNum;

        public ImageView viewIcon;

        public ImageView breaker2;

        public ImageView subscribeIcon;

        public SimpleDraweeView userIcon;

        public TextView shortContent;

        public TextView topicTime;

        public ImageView topicSticky;

        public ImageView topicAnn;

        public ImageView closeIcon;

        public RelativeLayout forumTitleLayout;

        public TextView forumTitle;

        public TextView title;

        public ImageView icon;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // No menu for the header views
            if (info.position < headerCount) {
                // The spacer header has no adapter item behind it.
                return;
            }

            TopicItem item = adapter.getItem(info.position - headerCount);

            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }

            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem subscribe = menu.findItem(R.id.menu_toggle_subscribe);
            if (!forum.isSignedIn()) {
                subscribe.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.settings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            // After these branches, search shows only when the user is signed in or guests may
            // search and the host is MainActivity. Only then is the SearchView wired.
            if (forum.isSignedIn() || forum.canGuestSearch()) {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {

                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }

            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            MenuItem newThread = menu.findItem(R.id.menu_new_thread);

            // New topics can be started only while browsing a board.
            newThread.setVisible(displayMode == DisplayMode.Browse);

            this.browseMode = (displayMode == DisplayMode.Browse);

            if (browseMode) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // A bar whose contrast colour is white gets white icons, and any other bar gets
            // grey600 icons.
            if (ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor)) == Color.WHITE) {
                refresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refresh, com.just.agentweb.R.color.white);

                newThread.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newThread, com.just.agentweb.R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                refresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refresh, R.color.grey600);

                newThread.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newThread, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            MenuItem subscribe = menu.findItem(R.id.menu_toggle_subscribe);
            // Subscription is offered only from the row's context menu, not from the options menu.
            subscribe.setVisible(false);
        } catch (

                Exception ex)

        {
            ErrorLogger.error(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so its root layout parameters are not applied,
        // and it is not attached here.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_thread:
                // Check if user is signed in
                if (!forum.isSignedIn()) {
                    Intent mLoginIntent = new Intent(appContext, ForumSignInActivity.class);
                    mLoginIntent.putExtra("ARG_MODULE_ID", moduleId);
                    startActivity(mLoginIntent);
                } else {
                    Intent newTopicIntent = new Intent(appContext, ForumNewTopicActivity.class);
                    newTopicIntent.putExtra("ARG_MODULE_ID", moduleId);
                    newTopicIntent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(newTopicIntent, 4);
                }
                break;
            case R.id.menu_refresh:
                // Check if a load task is still running
                if (this.loadTask == null || this.loadTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                    // Refresh data
                    if (this.displayMode == DisplayMode.Subscribed) {
                        // Clear current list if it is subscribed list
                        appContext.forumManager.clearSubscribedTopics(this.moduleId);
                    }
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    canLoadMore = true;
                    if (listView.getFooterViewsCount() == 0) listView.addFooterView(footerView, null, false);

                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh item is enabled again each time the menu is prepared.
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        refresh.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        appContext.analytics.trackScreen(ScreenType.FeedArticleView.name());

        TextView search = getActivity().findViewById(R.id.app_bar_search);
        if (search != null) {
            search.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.settings.getSearchMode() == 2) {
                search.setVisibility(View.VISIBLE);
            } else {
                search.setVisibility(View.GONE);
            }
        }

        // Makes this fragment's options menu items show again.
        setMenuVisibility(true);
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
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        if (scrollState == ScrollState.UP) {
            if (browseMode && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (browseMode && fab.isHidden()) {
                fab.show(true);
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                // The visibility check makes each hide or show happen once per change rather than
                // on every gesture.
                if (mainActivity.isToolbarVisible()) {

                    mainActivity.hideToolbar(null);
                    // The mini player is told after each actual change, not on every scroll.
                    appContext.mediaManager.hideMiniPlayer();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {

                    mainActivity.showToolbar(null);
                    appContext.mediaManager.showMiniPlayer();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);

        // Set swipe progress bar position
        int progressViewStartOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressViewEndOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // Both offsets add the action bar height and 50 dp to their dimension resource, the same
        // 50 dp extra that the spacer header uses.
        progressViewStartOffset += this.getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
        progressViewEndOffset += this.getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);

        swipeLayout.setProgressViewOffset(false, progressViewStartOffset, progressViewEndOffset);

        // The list and the empty view are both swipeable, so pulling works whether the list or the
        // empty view is showing.
        swipeLayout.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Renders adapter items as forum rows or topic rows. The topic row layout is picked by theme
     * when LoadTopicsTask builds the adapter.
     */
    public class TopicAdapter extends ArrayAdapter<TopicItem> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int layoutId;

        public TopicAdapter(Context context, int textViewResourceId, List<TopicItem> items, int layoutId) {
            super(context, textViewResourceId, items);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutId = layoutId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the ItemType ordinal. getViewTypeCount returns 2, so ItemType ordinals must
            // stay within 0 and 1 for ListView to recycle rows.
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views come only from rows of the same type, so the tag holder fits the
            // branch.
            View v = convertView;
            if (this.getItemViewType(position) == TopicItem.ItemType.Forum.ordinal()) {
                try {
                    TopicFragment.ViewHolder holder = null;
                    if (convertView == null) {
                        // The theme is read at inflation. A recycled row keeps the layout it was
                        // first built with.
                        if (appContext.themeManager.isDarkTheme()) {
                            v = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            v = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new TopicFragment.ViewHolder();
                        holder.icon = v.findViewById(com.just.agentweb.R.id.icon);
                        holder.title = v.findViewById(com.just.agentweb.R.id.title);

                        v.setTag(holder);
                    } else {
                        holder = (TopicFragment.ViewHolder) v.getTag();
                    }

                    final TopicItem item = adapter.getItem(position);
                    holder.title.setText(item.forumName);
                    if (appContext.themeManager.isDarkTheme()) {
                        // The dimmed footer colour marks a forum as read. Only modules that track
                        // unread state, with a signed-in user, can show it, and the rest use the
                        // title colour.
                        if (forum.isUnreadSupported() && forum.isSignedIn() && !item.unread) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isUnreadSupported() && forum.isSignedIn() && !item.unread) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.error(ex);
                }

                return v;
            } else {
                try {
                    TopicFragment.ViewHolder holder = null;
                    if (convertView == null) {
                        v = inflater.inflate(this.layoutId, null, false);

                        holder = new TopicFragment.ViewHolder();
                        holder.topicTitle = v.findViewById(R.id.topictitle);
                        holder.replyNum = v.findViewById(R.id.reply_num);
                        holder.replyIcon = v.findViewById(R.id.reply_icon);
                        holder.breaker = v.findViewById(R.id.breaker);

                        holder.likeNum = v.findViewById(R.id.like_num);
                        holder.likeIcon = v.findViewById(R.id.like_icon);
                        holder.breaker3 = v.findViewById(R.id.breaker3);

                        holder.viewNum = v.findViewById(R.id.view_num);
                        holder.viewIcon = v.findViewById(R.id.view_icon);
                        holder.breaker2 = v.findViewById(R.id.breaker2);
                        holder.subscribeIcon = v.findViewById(R.id.subscribe_icon);

                        holder.topicAuthor = v.findViewById(R.id.topicauthor);
                        holder.shortContent = v.findViewById(R.id.shortcontent);
                        holder.topicTime = v.findViewById(R.id.topictime);
                        holder.userIcon = v.findViewById(R.id.usericon);
                        holder.topicSticky = v.findViewById(R.id.topic_sticky);
                        holder.topicAnn = v.findViewById(R.id.topic_ann);
                        holder.closeIcon = v.findViewById(R.id.close);
                        holder.forumTitleLayout = v.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = v.findViewById(R.id.forumtitle);

                        v.setTag(holder);
                    } else {
                        holder = (TopicFragment.ViewHolder) v.getTag();
                    }

                    // The item comes from the outer adapter field, which is this adapter once
                    // LoadTopicsTask has assigned it.
                    final TopicItem item = adapter.getItem(position);

                    // Title colour depends on the read state
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forum.isUnreadSupported() && forum.isSignedIn() && !item.unread) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isUnreadSupported() && forum.isSignedIn() && !item.unread) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The flag is set or cleared every time, because a recycled row may still
                    // carry another topic's strike-through.
                    if (item.deleted) {
                        // strike through
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~(Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.topicTitle.setText(item.title);
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from the author name to the last replier, then to the
                    // display name, and finally to empty text.
                    String author = item.authorName;
                    if (author == null) {
                        author = item.lastReplyAuthorName;
                    }
                    if (author == null) {
                        author = item.authorDisplayName;
                    }

                    if (author == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(author);
                    }

                    // Zero counts hide both the number and its icon. The like count also hides its
                    // separator.
                    if (item.viewCount > 0) {
                        holder.viewNum.setText(String.valueOf(item.viewCount));
                        holder.viewNum.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNum.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyNum.setText(String.valueOf(item.replyCount));
                        holder.replyNum.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNum.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeNum.setText(String.valueOf(item.likeCount));
                        holder.likeNum.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNum.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // The post time falls back to the last reply time.
                    Date time = item.postTime;
                    if (time == null) {
                        time = item.lastReplyTime;
                    }

                    if (time != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);

                        // Show the time if it is on the same day, else show the date
                        if (DateUtils.isSameDay(time, new Date())) {
                            holder.topicTime.setText(DateUtils.formatTime(appContext, time, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateUtils.formatDate(appContext, time, TimeZone.getDefault()));
                        }
                    } else {
                        // The time view stays visible even without a date, so the separator count
                        // below always counts it.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is handed to the image view as a URI. Otherwise a
                    // theme-specific default avatar shows.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.closed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }
                    if (item.sticky) {
                        holder.topicSticky.setVisibility(View.VISIBLE);
                    } else {
                        holder.topicSticky.setVisibility(View.GONE);
                    }
                    if (item.announcement) {
                        holder.topicAnn.setVisibility(View.VISIBLE);
                    } else {
                        holder.topicAnn.setVisibility(View.GONE);
                    }

                    // The separators are reset and then shown by how many of reply, view and time
                    // are visible. All three show both separators, reply and view alone show
                    // breaker only, any other pair shows breaker2 only, and one or none show
                    // neither.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    int itemCount = 0;
                    if (holder.replyNum.getVisibility() == View.VISIBLE) {
                        itemCount++;
                    }
                    if (holder.viewNum.getVisibility() == View.VISIBLE) {
                        itemCount++;
                    }
                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        itemCount++;
                    }

                    if (itemCount == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (itemCount == 2) {
                        if (holder.replyNum.getVisibility() == View.VISIBLE && holder.viewNum.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
                            // show only reply & view item
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            // show either reply/view or last item and modified date
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    if (item.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.error(ex);
                }

                return v;
            }
        }
    }

    /**
     * Fetches one page for the current display mode off the main thread, then on the main thread
     * turns it into rows and updates the list and views. Results sit in the task's fields between
     * the two steps, and a task instance runs once.
     */
    public class LoadTopicsTask extends BaseTask<Void, Void, Boolean> {
        public boolean success = true;
        public String errorMessage;
        public List<TopicData> topics;
        public List<TopicData> stickyTopics;
        public List<TopicData> annTopics;
        public List<ForumEntry> forumEntries;

        @Override
        public void onPreExecute() {
            // Guards the scroll trigger against starting a second page load. It is cleared in
            // onPostExecute, so a failed page is asked for again.
            loading = true;
            // The full progress bar shows only for an empty list. Later pages show just the footer
            // row.
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // One past the last loaded page, so 0 after a reset.
                int pageNo = page + 1;

                // The module's config and info are loaded on first need. The two codes are set
                // once, before the first info load.
                if (forum.config == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }

                if (forum.forumInfo == null) {
                    if (!appContext.forumManager.hasCodes()) {
                        String tmpCode = appContext.forumAuth.getTempCode(forum);
                        String code = appContext.forumAuth.getCode(forum);
                        appContext.forumManager.setCodes(tmpCode, code);
                    }
                    appContext.forumManager.loadForumInfo(moduleId);
                }

                if (displayMode == DisplayMode.Browse) {
                    // Page 0 in Browse makes three calls: "TOP" and "ANN" for sticky and
                    // announcement topics, then "" for the normal topics.
                    if (pageNo == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, pageNo, pageSize, "TOP");
                        annTopics = appContext.forumManager.getTopics(moduleId, forumId, pageNo, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, pageNo, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, pageNo, pageSize);

                    if (pageNo == 0) {
                        // Always get subscribed forum list
                        appContext.forumManager.loadSubscribedForums(moduleId);
                        // On page 0 the subscribed boards are also fetched, and they become forum
                        // rows above the topics.
                        forumEntries = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, pageNo, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, pageNo, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, pageNo, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // These modes fetch the whole result at once with no page number. The result
                    // reports its own success and message, the only source of success == false.
                    ApiResponse.PagedResult<List<TopicData>> topicsResult = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (topicsResult != null) {
                        topics = topicsResult.data;
                        success = topicsResult.success;
                        errorMessage = topicsResult.message;
                    }

                    // Only one page exists, so the footer goes away after this load.
                    canLoadMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ApiResponse.PagedResult<List<TopicData>> topicsResult = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (topicsResult != null) {
                        topics = topicsResult.data;
                        success = topicsResult.success;
                        errorMessage = topicsResult.message;
                    }

                    canLoadMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, pageNo, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
                // An exception returns false, which onPostExecute shows as the generic error
                // toast.
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Boolean result) {
            // Cleared before any early return, so the scroll trigger works again even if this load
            // failed or the fragment left.
            loading = false;
            try {
                // Check if the fragment is still added to the activity, if not, we will return
                if (!isAdded()) {
                    // Results are dropped and `page` is not advanced, so the next load asks for
                    // the same page again.
                    return;
                }

                if (!success) {
                    // Display message
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    // Display existing list
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    fadeOutProgress();
                    return;
                }

                if (result != null && result) {
                    // No data of either kind shows the empty view and leaves `page` unchanged.
                    if (topics == null && forumEntries == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);

                        fadeOutProgress();
                        return;
                    }

                    // Advanced only here, after data arrived.
                    page++; // Increase only when done loaded successfully

                    if (page == 0) {
                        // Add sticky
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (TopicData stickyTopic : stickyTopics) {
                                if (!stickyTopic.deleted) {
                                    stickyTopic.sticky = true;
                                    topics.add(0, stickyTopic);
                                }
                            }
                        }
                        // Add announcement
                        if (annTopics != null && annTopics.size() > 0) {
                            for (TopicData annTopic : annTopics) {
                                if (!annTopic.deleted) {
                                    annTopic.announcement = true;
                                    topics.add(0, annTopic);
                                }
                            }
                        }
                    }

                    List<TopicItem> list = new ArrayList<TopicItem>();
                    // Forum rows come first, above every topic row.
                    if (forumEntries != null && forumEntries.size() > 0) {
                        for (ForumEntry entry : forumEntries) {
                            final TopicItem item = new TopicItem();
                            item.type = TopicItem.ItemType.Forum;
                            item.forumId = entry.id;
                            item.forumName = entry.name;
                            item.unread = entry.unread;
                            list.add(item);
                        }
                    }
                    // Each field is copied into a new TopicItem, which is what the adapter, the
                    // context menu and SubscribeTask read.
                    for (TopicData topic : topics) {
                        final TopicItem item = new TopicItem();
                        item.type = TopicItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.sticky = topic.sticky;
                        item.announcement = topic.announcement;
                        item.closed = topic.closed;
                        item.deleted = topic.deleted;
                        item.replyCount = topic.replyCount;
                        item.unread = topic.unread;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.lastReplyAuthorName = topic.lastReplyAuthorName;
                        item.authorDisplayName = topic.authorDisplayName;
                        item.likeCount = topic.likeCount;
                        item.postTime = topic.postTime;
                        item.lastReplyTime = topic.lastReplyTime;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.subscribed = topic.subscribed;
                        item.canSubscribe = topic.canSubscribe;
                        item.canClose = topic.canClose;
                        item.canDelete = topic.canDelete;
                        item.canStick = topic.canStick;
                        item.canApprove = topic.canApprove;
                        item.approved = topic.approved;
                        item.moved = topic.moved;

                        list.add(item);
                    }

                    // The first successful page creates the adapter with the theme's topic row
                    // layout. Later pages append to it.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, list, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, list, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(list);
                        // The adapter already exists but this view's list has none. This is the
                        // case of a view recreated while the task ran.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // The count includes sticky and announcement topics on page 0. For example, 15
                    // normal topics plus 3 sticky and 2 announcements reach 20, so paging
                    // continues.
                    if (topics.size() < pageSize) {
                        canLoadMore = false;
                    }

                    if (!canLoadMore) {
                        listView.removeFooterView(footerView);
                    }

                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    if (page == 0) {
                        // After a reload the list scrolls to the first row below the spacer
                        // header.
                        listView.setSelectionAfterHeaderView();
                    }

                    fadeOutProgress();
                } else {
                    // Reached when doInBackground threw. `page` is unchanged, so the next scroll
                    // or refresh asks for the same page.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // As with a reported failure, topics already listed stay.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    fadeOutProgress();
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
        }
    }

    /**
     * Subscribes or unsubscribes one topic by its adapter position. The flag is flipped before the
     * server call, and onPostExecute flips it back when the call fails.
     */
    public class SubscribeTask extends BaseTask<Void, Void, ApiResponse.ActionResult> {
        public int position;
        public TopicItem currentItem;

        public SubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The progress bar shows while the call runs, and onPostExecute fades it out.
            showProgressBar();
            try {
                currentItem = adapter.getItem(position);

                // A missing or non-topic item requests cancellation instead of a server call.
                if (currentItem == null) {
                    cancel(false);
                    return;
                }

                if (currentItem.type != TopicItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }
        }

        @Override
        public ApiResponse.ActionResult doInBackground(Void... params) {
            ApiResponse.ActionResult result;

            try {
                // The flag is flipped before the call, so it already holds the requested state. An
                // exception is logged and yields null, which counts as failure.
                if (currentItem.subscribed) {
                    currentItem.subscribed = false;
                    result = appContext.forumManager.unsubscribeTopic(moduleId, currentItem.topicId);
                } else {
                    currentItem.subscribed = true;
                    result = appContext.forumManager.subscribeTopic(moduleId, currentItem.topicId);
                }

                return result;
            } catch (Exception ex) {
                ErrorLogger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(ApiResponse.ActionResult result) {
            fadeOutProgress();

            if (result == null || !result.success) {
                // The server kept the old state, so the item and its row go back to it.
                currentItem.subscribed = !currentItem.subscribed;
                // Redrawing the rows restores the subscribe icon that toggleSubscribe changed up
                // front.
                adapter.notifyDataSetChanged();
                // The application context still shows the message after the user has left.
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(appContext, result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, appContext.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Implemented by the host activity and checked in onAttach. openTopicItem calls it with the
     * module, the topic's forum and the topic id.
     */
    public interface TopicSelectListener {
        public void onTopicSelected(Long moduleId, String forumId, String topicId);
    }
}
