package com.wellaren.activity.forum;

import android.os.Bundle;

import com.gospel.music.tza.R;

import app.core.api.ApiResponse;

/**
 * Signs in to the forum module ARG_MODULE_ID with a user name and password.
 */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_sign_in, R.string.sign_in, R.id.forum_sign_in_button,
                R.id.forum_user_name, R.id.forum_password);
    }

    @Override
    public ApiResponse.ActionResult send(String[] texts) {
        return appContext.forumManager.signIn(moduleId, texts[0].trim(), texts[1]);
    }
}
