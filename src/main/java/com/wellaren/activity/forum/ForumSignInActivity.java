package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gospel.music.tza.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.util.BaseTask;

import app.core.api.ApiResponse;

/**
 * Signs in to the forum module ARG_MODULE_ID with a user name and password. It closes on success
 * and shows the server's message on failure.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public static final String ARG_MODULE_ID = "ARG_MODULE_ID";

    public ApplicationContext appContext;
    public long moduleId;
    public EditText userNameView;
    public EditText passwordView;
    public Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        setTitle(R.string.sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra(ARG_MODULE_ID, 0);
        userNameView = findViewById(R.id.forum_user_name);
        passwordView = findViewById(R.id.forum_password);
        signInButton = findViewById(R.id.forum_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SignInTask(userNameView.getText().toString().trim(), passwordView.getText().toString()).execute();
            }
        });
    }

    public class SignInTask extends BaseTask<Void, Void, ApiResponse.ActionResult> {
        public final String userName;
        public final String password;

        public SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public void onPreExecute() {
            // One sign-in at a time.
            signInButton.setEnabled(false);
        }

        @Override
        public ApiResponse.ActionResult doInBackground(Void... params) {
            try {
                return appContext.forumManager.signIn(moduleId, userName, password);
            } catch (Exception ex) {
                ErrorLogger.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResponse.ActionResult result) {
            signInButton.setEnabled(true);
            if (result != null && result.success) {
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumSignInActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumSignInActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
