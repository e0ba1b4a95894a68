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

import com.google.android.material.appbar.AppBarLayout;
import com.gospel.music.tza.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;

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
 * with none, the first module.
 */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.ForumSelectionListener,
        TopicFragment.TopicSelectListener, ConversationBoxFragment.ConversationSelectedListener {
    public ApplicationContext appContext;
    public AppBarLayout appBarLayout;
    public FragmentBackHandler backHandler;
    public boolean toolbarVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor));
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        appContext.mediaManager.miniPlayer = findViewById(R.id.bottom_sheet_frame);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("ARG_DISPLAY_MODE")) {
                showFragment(TopicRootFragment.class, extras);
            } else if (extras != null && extras.containsKey("ARG_MODULE_ID")) {
                showFragment(ConversationBoxFragment.class, extras);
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
        }
    }

    public void showFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragmentClass, args, fragmentClass.getSimpleName())
                .commit();
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void setBackHandler(FragmentBackHandler backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    public void onBackPressed() {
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
    public void onBoardSelected(Long moduleId, String forumId, String topicId) {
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
