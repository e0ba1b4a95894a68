package com.wellaren.activity.forum;

import android.text.TextUtils;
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
 * A forum form for the module ARG_MODULE_ID: its button sends the fields' texts in the background.
 * On success the form finishes with RESULT_FIRST_USER; on failure it shows the server's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public static final String ARG_MODULE_ID = "ARG_MODULE_ID";

    public ApplicationContext appContext;
    public long moduleId;
    public Button sendButton;

    /**
     * Shows the layout and sends the texts of the fields, in their order, on the button's tap.
     */
    public void setUpForm(int layoutId, int titleId, int buttonId, final int... fieldIds) {
        setContentView(layoutId);
        setTitle(titleId);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra(ARG_MODULE_ID, 0);
        sendButton = findViewById(buttonId);
        sendButton.setOnClickListener(v -> {
            String[] texts = new String[fieldIds.length];
            for (int i = 0; i < fieldIds.length; i++) {
                texts[i] = ((EditText) findViewById(fieldIds[i])).getText().toString();
            }
            new SendTask(texts).execute();
        });
    }

    /**
     * Sends the texts to the forum; runs in the background.
     */
    public abstract ApiResponse.ActionResult send(String[] texts);

    public class SendTask extends BaseTask<Void, Void, ApiResponse.ActionResult> {
        public final String[] texts;

        public SendTask(String[] texts) {
            this.texts = texts;
        }

        @Override
        public void onPreExecute() {
            // One at a time, so a second tap does not send twice.
            sendButton.setEnabled(false);
        }

        @Override
        public ApiResponse.ActionResult doInBackground(Void... params) {
            try {
                return send(texts);
            } catch (Exception ex) {
                ErrorLogger.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResponse.ActionResult result) {
            sendButton.setEnabled(true);
            if (result != null && result.success) {
                setResult(RESULT_FIRST_USER);
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumFormActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
