/*
 * Hosts one TopicFragment in search mode for a single query and opens a tapped topic in the
 * browser. The intent's module id and query are copied into the fragment's arguments together with
 * DisplayMode.Search. A tap reads the topic held in forumSession and builds its share address from
 * it.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gospel.music.tza.R;
import com.wellaren.context.ApplicationContext;

import app.core.api.ApiResponse;
import app.core.constants.enums.DisplayMode;
import app.core.data.forum.TopicItem;
import app.forum.browse.TopicFragment;

/**
 * Lists the topics that match ARG_SEARCH_QUERY in the forum module ARG_MODULE_ID.
 */
public class ForumSearchActivity extends AppCompatActivity implements TopicFragment.TopicSelectListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_frame);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // This runs only on first creation, because after a restore the fragment manager brings
        // the list back with its arguments, and replacing it would rebuild the list and drop its
        // state.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // A missing module id becomes 0.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.forum_activity_frame, TopicFragment.class, args, "ForumTopicFragment")
                    .commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // The topic comes from the shared session rather than from the topicId argument; only
        // moduleId and forumId are taken from the call.
        TopicItem topic = appContext.forumSession.selectedTopic;
        appContext.openUrl(ApiResponse.getShareUrl(appContext.forumManager.getForumModule(moduleId),
                topic.topicId, topic.title, forumId, topic.announcement));
    }
}
