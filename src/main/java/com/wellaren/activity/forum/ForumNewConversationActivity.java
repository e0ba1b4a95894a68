/*
 * Form for starting a private conversation: the recipients, subject and body fields are read in
 * that order and sent through the forum manager in the background.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.gospel.music.tza.R;

import app.core.api.ApiResponse;

/**
 * Starts a conversation in the forum module ARG_MODULE_ID with the comma-separated recipients.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_new_conversation, R.string.new_conversation, R.id.forum_send,
                R.id.forum_recipients, R.id.forum_subject, R.id.forum_body);
    }

    @Override
    public ApiResponse.ActionResult send(String[] texts) {
        // The indexes follow the field order given to setUpForm: 0 recipients, 1 subject, 2 body.
        return appContext.forumManager.newConversation(moduleId, texts[0], texts[1], texts[2]);
    }
}
