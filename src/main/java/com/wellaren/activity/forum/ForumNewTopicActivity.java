package com.wellaren.activity.forum;

import android.os.Bundle;

import com.gospel.music.tza.R;

import app.core.api.ApiResponse;

/**
 * Posts a new topic, subject and body, to the forum ARG_FORUM_ID of the forum module ARG_MODULE_ID.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    public static final String ARG_FORUM_ID = "ARG_FORUM_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_new_topic, R.string.new_thread, R.id.forum_send,
                R.id.forum_subject, R.id.forum_body);
    }

    @Override
    public ApiResponse.ActionResult send(String[] texts) {
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra(ARG_FORUM_ID), texts[0], texts[1]);
    }
}
