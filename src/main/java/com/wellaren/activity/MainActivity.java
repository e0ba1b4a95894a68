package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.gospel.music.tza.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.core.type.DisplayType;
import com.wellaren.data.FeedItem;
import com.wellaren.data.Module;
import com.wellaren.feed.article.FeedArticleListFragment;
import com.wellaren.feed.article.HomePagerFragment;
import com.wellaren.feed.article.adapter.FeedItemAdapter;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.ui.FragmentCallbacks;
import com.wellaren.view.BottomSheetBehaviorEx;

import java.util.List;

import app.core.api.ApiResponse;
import app.core.data.forum.TopicItem;
import app.core.handler.FragmentBackHandler;
import app.forum.browse.ConversationBoxFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.TopicFragment;

/**
 * The app's one screen: the toolbar over the content frame, and the mini player's bottom sheet.
 * Its launch intent names what to show: "ModuleId" a module, "ARG_DISPLAY_MODE" (with the
 * topic list's ARG_ keys) a forum topic list, "ARG_MODULE_ID" alone a forum's conversation box;
 * "DisplayType" an article list: "All" every feed, or "Search" ("SearchTerm", "ModuleId"),
 * "Preview" ("PreviewLink", "PreviewTitle", "PreviewImages"), "Download", or a module's own type
 * with "ModuleId", the extras handed to the list as its arguments; with none, the first module.
 */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.ForumSelectionListener,
        TopicFragment.TopicSelectListener, ConversationBoxFragment.ConversationSelectedListener,
        FeedArticleListFragment.OnHeadlineSelectedListener {
    public ApplicationContext appContext;
    public AppBarLayout appBarLayout;
    public Toolbar toolbar;
    public TabLayout tabLayout;
    public View bottomSheet;
    public FragmentBackHandler backHandler;
    public FragmentCallbacks currentFragment;
    public boolean toolbarVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor));
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        bottomSheet = findViewById(R.id.bottom_sheet_frame);
        appContext.mediaManager.miniPlayer = bottomSheet;

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("ARG_DISPLAY_MODE")) {
                showFragment(TopicRootFragment.class, extras);
            } else if (extras != null && extras.containsKey("ARG_MODULE_ID")) {
                showFragment(ConversationBoxFragment.class, extras);
            } else if (extras != null && extras.containsKey("DisplayType")) {
                showFragment(FeedArticleListFragment.class, "All".equals(extras.getString("DisplayType")) ? null : extras, false, false);
            } else if (extras != null && extras.containsKey("ModuleId")) {
                Module module = appContext.database.getModule(extras.getLong("ModuleId"));
                openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false);
            } else {
                List<Module> modules = appContext.database.getModules();
                if (!modules.isEmpty()) {
                    Module module = modules.get(0);
                    openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false);
                }
            }
        }
    }

    /**
     * Shows the module in the content frame.
     */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean animate) {
        Module module = appContext.database.getModule(moduleId);
        setToolbarTitle(module.getName());
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        if ("Forum".equals(type)) {
            showFragment(ForumBrowseRootFragment.class, args);
        } else {
            // Feed modules list as DisplayType Module; Media, FeedQuery and FeedGroup as theirs.
            args.putString("DisplayType", "Feed".equals(type) ? DisplayType.Module.name() : type);
            showFragment(FeedArticleListFragment.class, args, addToBackStack, animate);
        }
    }

    public void showFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        showFragment(fragmentClass, args, false, false);
    }

    public void showFragment(Class<? extends Fragment> fragmentClass, Bundle args, boolean addToBackStack, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragmentClass, args, fragmentClass.getSimpleName());
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Opens the article the list handed over, its link in the browser.
     */
    @Override
    public void onFeedItemSelected(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean reachedEnd, int position, Long moduleId) {
        FeedItem item = items.get(position);
        if (item != null && item.getLink() != null) {
            appContext.openUrl(item.getLink());
        }
    }

    public FeedItemAdapter.Options getAdapterOptions() {
        FeedItemAdapter.Options options = new FeedItemAdapter.Options();
        options.darkTheme = appContext.themeManager.isDarkTheme();
        options.dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        return options;
    }

    /**
     * Ads: a stand-in for the ad service, it only logs where an ad would show.
     */
    public void showAds() {
        if (!appContext.adsDisabled) {
            ErrorLogger.debug("ads: an ad would show here");
        }
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    /**
     * The tab strip belongs to the home pager: under any other screen it is emptied and hidden.
     */
    public void updateTabStrip() {
        if (!(getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomePagerFragment)) {
            tabLayout.removeAllTabs();
            setTabStripVisibility(View.GONE);
        }
    }

    /**
     * Collapses the toolbar's open search.
     */
    public void closeSearch() {
        toolbar.collapseActionView();
    }

    /**
     * The fragment shown now; it hears about the search being closed.
     */
    public void setCurrentFragment(FragmentCallbacks fragment) {
        currentFragment = fragment;
    }

    public boolean isBottomSheetExpanded() {
        return BottomSheetBehavior.from(bottomSheet).getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * Collapses the player's sheet at once. The only caller passes no afterCollapse and
     * animate false, so neither is used.
     */
    public void collapseBottomSheet(Runnable afterCollapse, boolean animate) {
        ((BottomSheetBehaviorEx<View>) BottomSheetBehavior.from(bottomSheet)).collapseNow(bottomSheet);
    }

    /**
     * Shows the number of unread articles under the title.
     */
    public void refreshUnreadCount() {
        getSupportActionBar().setSubtitle(getString(R.string.unread_count, appContext.database.getUnreadCount()));
    }

    public void setBackHandler(FragmentBackHandler backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    public void onBackPressed() {
        if (toolbar.hasExpandedActionView() && currentFragment != null) {
            currentFragment.onSearchClosed();
            return;
        }
        if (backHandler != null && backHandler.handleBack()) {
            return;
        }
        super.onBackPressed();
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    /**
     * Slides the app bar up out of sight.
     */
    public void hideToolbar(Runnable endAction) {
        toolbarVisible = false;
        animateToolbar(-appBarLayout.getHeight(), endAction);
    }

    public void showToolbar(Runnable endAction) {
        toolbarVisible = true;
        animateToolbar(0, endAction);
    }

    private void animateToolbar(float translationY, Runnable endAction) {
        android.view.ViewPropertyAnimator animator = appBarLayout.animate().translationY(translationY);
        if (endAction != null) {
            animator.withEndAction(endAction);
        }
    }

    /**
     * Opens the topic that TopicFragment stored in forumSession on the forum's site.
     */
    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        TopicItem topic = appContext.forumSession.selectedTopic;
        appContext.openUrl(ApiResponse.getShareUrl(appContext.forumManager.getForumModule(moduleId),
                topic.topicId, topic.title, forumId, topic.announcement));
    }

    /**
     * Opens the conversation on the forum's site.
     */
    @Override
    public void onConversationOpened(Long moduleId, String conversationId) {
        appContext.openUrl(ApiResponse.getConversationUrl(appContext.forumManager.getForumModule(moduleId), conversationId));
    }

    /**
     * Hands results on to the shown fragment: ConversationBoxFragment starts its request 8 from
     * this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The parent of a topic list opened on its own: its view holds the frames that the list's
     * rows open their levels in.
     */
    public static class TopicRootFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.forum_browse_root, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            if (savedInstanceState == null) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.forum_topic_root_frame, TopicFragment.class, getArguments(), "ForumTopicFragment")
                        .commit();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            MainActivity activity = (MainActivity) getActivity();
            activity.setBackHandler(new FragmentBackHandler(activity, this));
        }
    }
}
