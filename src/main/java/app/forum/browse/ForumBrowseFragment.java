/*
 * Shows one level of a module's forum tree as a list and lets the user move deeper, open topics or
 * follow link entries. onActivityCreated reads the module and optional forum id, builds the list
 * with a spacer header, and starts LoadForumTask, which fetches and signs in only when no forums
 * are cached. It then keeps the entries whose parentId matches forumId. Taps go through openItem
 * and openForum, which either open a URL or push a TopicFragment or a nested ForumBrowseFragment
 * into the parent fragment's frame. The refresh menu item and the swipe gesture both clear the
 * module's cached data and restart the load. Scrolling up or down hides or shows the host's
 * toolbar and mini player.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.gospel.music.tza.R;

import app.core.constants.enums.DisplayMode;
import app.core.data.forum.ForumEntry;
import app.core.data.forum.ForumModule;
import com.wellaren.util.BaseTask;
import com.wellaren.util.IconTinter;
import com.wellaren.util.StringResolver;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import com.wellaren.helper.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class ForumBrowseFragment extends Fragment implements
        SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Application object that gives access to the database, forumManager, themeManager, settings
     * and mediaManager; set in onCreate and used by nearly every method.
     */
    public ApplicationContext context;
    public long moduleId;
    /**
     * Entries whose parentId equals this id are listed; "-1" marks the root level. onPostExecute
     * may replace it with a discovered root id.
     */
    public String forumId = "-1";
    public ObservableListView listView;
    public TextView emptyView;
    /**
     * Index into the adapter, not the list position, because the header view takes list position
     * 0.
     */
    public int selectedPosition;
    /**
     * The forum whose children are shown; null at the root, where the title falls back to the
     * module name.
     */
    public ForumEntry selectedForum = null;
    public ForumAdapter adapter;
    public View headerView;
    public Module module;
    public ForumModule forumData;
    /**
     * Backing list for the adapter; cleared and refilled on each successful load instead of being
     * replaced.
     */
    public List<ForumEntry> items;
    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    /**
     * Kept across view re-creation, so a finished load can be shown again without fetching.
     */
    public LoadForumTask loadTask;
    public MainActivity mainActivity;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Used only to stop the swipe refresh spinner after a delay.
     */
    public final Handler handler = new Handler();

    /**
     * Carries no methods; onAttach only checks that the host activity implements it.
     */
    public static interface ForumSelectionListener {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The host must be a MainActivity, otherwise this cast throws; onUpOrCancelMotionEvent
        // depends on it for toolbar control.
        mainActivity = (MainActivity) getActivity();
        context = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.forum_browse, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Missing arguments or lookups that fail are only logged, and the fragment keeps whatever
        // it had set before the failure.
        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ModuleId");
            module = context.database.getModule(moduleId);
            forumData = context.forumManager.getForumModule(moduleId);
            // With ForumId the children of that forum are shown; without it the root level "-1" is
            // shown and there is no selected forum.
            if (args.containsKey("ForumId")) {
                forumId = args.getString("ForumId");
                selectedForum = context.forumManager.getForum(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedForum = null;
            }

            // Setup view
            View root = getView();

            listView = root.findViewById(R.id.list);
            // Setup header view
            headerView = new View(getActivity());
            // Spacer height is the action bar height plus 54dp in pixels; on a 3x screen with a
            // 56dp bar that is 168 + 162 = 330 px, which pushes the first forum row down.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(
                    context, 54));
            headerView.setLayoutParams(params);
            headerView.setMinimumHeight(getActionBarHeight());
            // Because the spacer is clickable it takes its own taps, so onItemClick is not raised
            // for list position 0.
            headerView.setClickable(true);
            listView.addHeaderView(headerView);
            // Stays hidden until a load result decides between the list and the empty text.
            listView.setVisibility(View.GONE);

            listView.setScrollViewCallbacks(this);
            emptyView = root.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (context.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Subtracts the header row; tapping the first forum row gives position 1 and
                    // adapter index 0.
                    selectedPosition = position - 1;
                    openItem(selectedPosition);
                }
            });

            // With a retained instance the task outlives the view. A finished task only reattaches
            // the old adapter to the new list, while a running one will fill the new listView
            // field when it completes.
            if (this.loadTask == null) {
                this.loadTask = new LoadForumTask();
                this.loadTask.execute();
            } else if (this.loadTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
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
                    // No adapter after a finished load means it failed, so the empty view is
                    // shown.
                    listView.setAdapter(adapter);
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            setUserVisibleHint(true);
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast only checks the type; a host without the interface stops the attach with a
            // ClassCastException.
            ForumSelectionListener mListener = (ForumSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (context.settings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            // Search is offered only when the forum lets guests search or the user is signed in,
            // and only then is the SearchView wired.
            if (!forumData.canGuestSearch() && !forumData.isSignedIn()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            }

            // Icons are tinted white when white contrasts best with the action bar background, and
            // grey otherwise. A colour string that cannot be parsed throws and is caught below.
            if (ColorUtils.getContrastColor(Color.parseColor(context.themeManager.getThemeConfig().ActionBarBgColor)) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTinter.tint(context, refreshMenuItem, com.just.agentweb.R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(context, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTinter.tint(context, refreshMenuItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(context, searchMenuItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Clearing the cache and data and nulling forums makes the next doInBackground
                // fetch everything again. A load still running is cancelled, as it would list
                // the cleared forums.
                context.forumManager.clearModuleCache(moduleId);
                context.forumManager.clearModuleData(moduleId);
                forumData.forums = null;
                if (this.loadTask != null) {
                    this.loadTask.cancel(false);
                }
                this.loadTask = new LoadForumTask();
                this.loadTask.execute();
                break;
        }

        // Returns the superclass result even after the refresh case has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            updateActionBarTitle();

            // Search mode 2 uses this text field in the app bar as the search entry point, and
            // tapping it expands the search action view. Other modes hide it.
            TextView searchTextView = getActivity().findViewById(R.id.app_bar_search);
            searchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (context.settings.getSearchMode() == 2) {
                searchTextView.setVisibility(View.VISIBLE);
            } else {
                searchTextView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Takes an adapter index. Entries with a valid URL are opened as links; all others are treated
     * as forums. getItem sits outside the try, so an index past the items throws to the caller.
     */
    public final void openItem(int position) {
        ForumEntry item = adapter.getItem(position);

        try {
            if (item.url != null
                    && item.url.length() > 0
                    && URLUtil.isValidUrl(item.url)) {
                context.openUrl(item.url);
            } else {
                openForum(moduleId, item.id, forumId);
            }

        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Decides between listing topics and browsing deeper, by whether the target is a category and
     * whether any forum names it as parent.
     */
    public void openForum(Long moduleId, String selectedId, String oldForumId) {
        ForumModule forumData = context.forumManager.getForumModule(moduleId);
        ForumEntry parentForum = context.forumManager.getForum(moduleId, selectedId);

        if (parentForum == null) {
            return;
        }

        boolean isChildForum = false;
        // Categories always browse deeper, so their children are not scanned.
        if (!parentForum.category) {
            for (ForumEntry forumEntry : forumData.forums) {
                if (forumEntry.parentId.equals(selectedId)) {
                    isChildForum = true;
                    break;
                }
            }
        }

        // && binds before ||, so topics open for a non-category without children, or when the
        // tapped id is the current forum. For example, at forum "12" the parent row is forum 12
        // itself, so tapping it opens its topics.
        if (!parentForum.category && !isChildForum || TextUtils.equals(oldForumId, selectedId)) {
            Fragment details = new TopicFragment();
            Bundle args = new Bundle();
            args.putString("ARG_FORUM_ID", selectedId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            details.setArguments(args);

            // Needs a parent fragment whose view holds forum_browse_root_frame; both branches
            // replace the content of that shared frame.
            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, details, "ForumTopicFragment");
            // Back-stack entry lets Back return to this level.
            transaction.addToBackStack("ForumTopicFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Allows the commit after the activity has saved its state, at the cost of losing the
            // change on restore.
            transaction.commitAllowingStateLoss();

        } else {
            Fragment details = new ForumBrowseFragment();
            Bundle args = new Bundle();
            // Uses the same keys that onActivityCreated reads, so the new level starts from this
            // forum.
            args.putString("ForumId", selectedId);
            args.putLong("ModuleId", moduleId);
            details.setArguments(args);

            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, details, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Uses the module name at the root and the selected forum's name otherwise, coloured to
     * contrast with the action bar background.
     */
    public void updateActionBarTitle() {
        try {
            SpannableString ss;
            if (selectedForum == null) {
                ss = new SpannableString(StringResolver.resolve(context, module.getName()));
            } else {
                ss = new SpannableString(StringResolver.resolve(context, selectedForum.name));
            }
            ss.setSpan(
                    new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(
                            context.themeManager.getThemeConfig().ActionBarBgColor))), 0, ss.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(ss);
        } catch (Exception e) {
            // Exceptions without a message are dropped without logging.
            if (e.getMessage() != null) {
                ErrorLogger.error(e);
            }
        }
    }

    /**
     * Loads the module's forum list and turns it into the entries for this level; onPreExecute
     * shows the progress bar, doInBackground fetches, and onPostExecute builds the adapter.
     */
    public class LoadForumTask extends BaseTask<Void, Void, Boolean> {

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {

            try {
                // Fetches only when nothing is cached; refresh sets forums to null to force this
                // path.
                if (forumData.forums == null
                        || forumData.forums.size() == 0) {
                    context.forumManager.loadModule(moduleId);
                    // Signs in only without a session. The manager is initialised once, with base
                    // and auth URLs derived from the module, before the first sign-in.
                    if (forumData.session == null) {
                        if (!context.forumManager.isInitialized()) {
                            String baseUrl = context.forumHelper.getBaseUrl(forumData);
                            String authUrl = context.forumHelper.getAuthUrl(forumData);
                            context.forumManager.initialize(baseUrl, authUrl);
                        }
                        context.forumManager.signIn(moduleId);
                    }
                    context.forumManager.loadForums(moduleId);
                }
            } catch (Exception e) {
                ErrorLogger.error(e);
                // Any failure yields false, which leads to the empty view and an error toast.
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The result can arrive after the fragment is detached, when getString would fail.
            if (!isAdded()) {
                return;
            }

            // Checks for null before unboxing the Boolean.
            if (result != null && result) {
                try {
                    if (items == null) {
                        items = new ArrayList<ForumEntry>();
                    } else {
                        items.clear();
                    }

                    // Add parent
                    if (selectedForum != null && !selectedForum.category) {
                        items.add(selectedForum);
                    }

                    // Add items in this forum
                    for (ForumEntry forumEntry : forumData.forums) {
                        // A null parentId throws here and lands in the catch that shows the error
                        // toast.
                        if (forumEntry.parentId.equals(forumId)) {
                            items.add(forumEntry);
                        }
                    }

                    // Nothing under the root id: take the first entry whose parent is not in the list as root
                    if (forumId.equals("-1") && forumData.forums.size() > 0
                            && items.size() == 0) {
                        for (ForumEntry forumEntry : forumData.forums) {
                            boolean parentFound = false;
                            for (ForumEntry otherEntry : forumData.forums) {
                                if (forumEntry.parentId.equals(otherEntry.id)) {
                                    parentFound = true;
                                    break;
                                }
                            }

                            if (!parentFound) {
                                // For example, if every top entry has parentId "0" and no entry
                                // has id "0", forumId becomes "0" and all entries under it are
                                // listed. Later taps then pass "0" as the old forum id.
                                forumId = forumEntry.parentId;
                                // find items in the new forum
                                for (ForumEntry childEntry : forumData.forums) {
                                    if (childEntry.parentId.equals(forumId)) {
                                        items.add(childEntry);
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // Rows are built from forum_browse_item by the overridden getView.
                    adapter = new ForumAdapter(context,
                            R.layout.forum_browse, items,
                            R.layout.forum_browse_item);
                    listView.setAdapter(adapter);

                    if (adapter != null && adapter.getCount() != 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                } catch (Exception exception) {
                    // Any error while building the list shows the empty view and an error toast.
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast msg = Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG);
                    msg.show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast msg = Toast.makeText(getActivity(),
                        getString(R.string.standard_error_message),
                        Toast.LENGTH_LONG);
                msg.show();
            }
            // Reached on every outcome except an early return after the fragment was detached.
            fadeOutProgress();
        }
    }

    /**
     * Draws each ForumEntry as an icon and a title coloured for the theme, dimming entries the
     * signed-in user may not open.
     */
    public class ForumAdapter extends ArrayAdapter<ForumEntry> {

        public List<ForumEntry> items;
        public LayoutInflater inflater;
        public int layoutResId;
        public ApplicationContext context;

        public ForumAdapter(Context context, int textViewResourceId,
                               List<ForumEntry> objects, int layoutResId) {
            super(context, textViewResourceId, objects);
            // Needs a context whose application context is the ApplicationContext, or the cast
            // throws.
            this.context = (ApplicationContext) context.getApplicationContext();
            items = objects;
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            try {
                ViewHolder viewHolder = null;
                // Icon and title views are found once per inflated row and cached in its tag, so
                // recycled rows skip the lookups.
                if (convertView == null) {
                    view = inflater.inflate(layoutResId, null, false);

                    viewHolder = new ViewHolder();
                    viewHolder.iconView = view
                            .findViewById(com.just.agentweb.R.id.icon);
                    viewHolder.titleView = view
                            .findViewById(com.just.agentweb.R.id.title);

                    view.setTag(viewHolder);
                } else {
                    view = convertView;
                    viewHolder = (ViewHolder) view.getTag();
                }

                ForumEntry item = items.get(position);
                viewHolder.titleView.setText(item.name);

                if (context.themeManager.isDarkTheme()) {
                    // Dimming needs all three conditions: a restricted module, a signed-in user,
                    // and an entry marked not accessible. Guests therefore see every entry in the
                    // normal title colour.
                    if (forumData.isAccessRestricted() && forumData.isSignedIn() && !item.accessible) {
                        viewHolder.titleView.setTextColor(context.getResources()
                                .getColor(R.color.theme_dark_footer));
                        viewHolder.iconView.setColorFilter(context.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        viewHolder.titleView.setTextColor(context.getResources()
                                .getColor(R.color.theme_dark_title));
                        viewHolder.iconView.setColorFilter(context.getResources().getColor(R.color.theme_dark_title));
                    }
                } else {
                    if (forumData.isAccessRestricted() && forumData.isSignedIn() && !item.accessible) {
                        viewHolder.titleView.setTextColor(context.getResources()
                                .getColor(R.color.theme_light_footer));
                        viewHolder.iconView.setColorFilter(context.getResources().getColor(R.color.theme_light_footer));
                    } else {
                        viewHolder.titleView.setTextColor(context.getResources()
                                .getColor(R.color.theme_light_title));
                        viewHolder.iconView.setColorFilter(context.getResources().getColor(R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                // Errors are logged and whatever view was built so far is returned.
                ErrorLogger.error(ex);
            }
            return view;
        }
    }

    /**
     * Holds the views of one row, stored as the row's tag.
     */
    public class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
    }

    /**
     * Returns the theme's actionBarSize in pixels, or -1 when the attribute has no value.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = -1;
        int[] abSzAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        // The TypedArray must be recycled after reading so it can be reused.
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Wires the SearchView to this fragment, so that submitting opens ForumSearchActivity.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // Assumes current activity is the searchable activity
            SearchManager searchManager = (SearchManager) context
                    .getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Uses the searchable configuration of the host activity; getSearchableInfo
                // returns null if the activity declares none.
                SearchableInfo searchInfo = searchManager
                        .getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchInfo);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * A view animation does not change visibility, so the listener sets the bar to GONE at the
     * end. Otherwise it would reappear once the fade finished.
     */
    public final void fadeOutProgress() {
        try {
            // Skipped once the view is gone, since the result can arrive after the view is
            // destroyed.
            if (this.getView() != null) {
                View progressView = this.getView().findViewById(R.id.progress);

                Animation fadeOutAnimation = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation
                        .setAnimationListener(new HideProgressListener(
                                (ProgressBar) progressView));
                progressView.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    public final void showProgress() {
        try {
            ProgressBar progressView = getView().findViewById(
                    R.id.progress);
            progressView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    /**
     * Hides the given progress bar once its animation ends.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the toolbar and mini player, and scrolling down shows them again; the
        // visibility checks avoid repeating calls.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                context.mediaManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                context.mediaManager.showMiniPlayer();
            }
        }
    }

    @Override
    public boolean onClose() {
        // false leaves the default SearchView close behaviour in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // false means typing does not filter anything; only submit is acted on.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String searchQuery) {
        Intent intent = new Intent(context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID",
                moduleId);
        intent.putExtra("ARG_SEARCH_QUERY",
                searchQuery);
        startActivity(intent);
        // Collapses the expanded search so it is closed when the user comes back from the search
        // screen.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // true marks the query as handled, so SearchView does not send its own search intent.
        return true;
    }

    @Override
    public void onRefresh() {
        // Stops the spinner after a fixed 1000 ms no matter when the load ends; the task's
        // progress bar shows the actual load.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        try {
            context.forumManager.clearModuleCache(moduleId);
            context.forumManager.clearModuleData(moduleId);
            forumData.forums = null;
            // A load still running is cancelled, as it would list the cleared forums.
            if (loadTask != null) {
                loadTask.cancel(false);
            }
            this.loadTask = new LoadForumTask();
            this.loadTask.execute();
        } catch (Exception ex) {
            ErrorLogger.error(ex);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Runs before onActivityCreated, so swipeRefresh is ready before any load or refresh.
        super.onViewCreated(view, savedInstanceState);
        // Setup SwipeRefreshLayout
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // Registers both the list and the empty view, since only one of them is visible at a time.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        final int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        final int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        final int actionBarSize = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50);
        // Pushes the refresh spinner below the action bar plus 50dp, plus the start and end
        // margins from resources.
        swipeRefresh.setProgressViewOffset(false, progressBarStartMargin + actionBarSize, progressBarEndMargin + actionBarSize);
        if (context.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }
}
