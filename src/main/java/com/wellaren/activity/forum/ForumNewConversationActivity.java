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
 * Starts a conversation in the forum module ARG_MODULE_ID with the comma-separated recipients.
 * On success it finishes with result 1; on failure it shows the server's message.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    public static final String ARG_MODULE_ID = "ARG_MODULE_ID";

    public ApplicationContext appContext;
    public long moduleId;
    public EditText recipientsView;
    public EditText subjectView;
    public EditText bodyView;
    public Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        setTitle(R.string.new_conversation_title);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra(ARG_MODULE_ID, 0);
        recipientsView = findViewById(R.id.forum_recipients);
        subjectView = findViewById(R.id.forum_subject);
        bodyView = findViewById(R.id.forum_body);
        sendButton = findViewById(R.id.forum_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SendTask(recipientsView.getText().toString(), subjectView.getText().toString(),
                        bodyView.getText().toString()).execute();
            }
        });
    }

    public class SendTask extends BaseTask<Void, Void, ApiResponse.ActionResult> {
        public final String recipients;
        public final String subject;
        public final String body;

        public SendTask(String recipients, String subject, String body) {
            this.recipients = recipients;
            this.subject = subject;
            this.body = body;
        }

        @Override
        public void onPreExecute() {
            // One message at a time, so a second tap does not send twice.
            sendButton.setEnabled(false);
        }

        @Override
        public ApiResponse.ActionResult doInBackground(Void... params) {
            try {
                return appContext.forumManager.newConversation(moduleId, recipients, subject, body);
            } catch (Exception ex) {
                ErrorLogger.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResponse.ActionResult result) {
            sendButton.setEnabled(true);
            if (result != null && result.success) {
                setResult(1);
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumNewConversationActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumNewConversationActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
