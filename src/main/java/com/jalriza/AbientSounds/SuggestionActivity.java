/*
 * Collects a suggestion from the text field and sends it to the server as a "user_feedback"
 * request carrying the logged-in user id, through a FeedbackTask. Before sending, send checks that
 * the text is not empty and that a network is up; either failure only shows a toast. The ApiClient
 * made in onCreate must exist before send runs, because send uses it for the network check and to
 * build the form, and its constructor loads a stored login into AppConstants.userId.
 */
package com.jalriza.AbientSounds;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.remote.callback.StatusCallback;
import app.remote.task.FeedbackTask;

import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/** Sends the user's suggestion to the server and shows its answer; a sent suggestion closes the screen. */
public class SuggestionActivity extends AppCompatActivity {

    Toolbar toolbar;
    ApiClient apiClient;
    EditText suggestionText;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that Calligraphy can apply its fonts to the views this screen
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        this.apiClient = new ApiClient(this);
        this.apiClient.setupWindow(getWindow());

        this.toolbar = findViewById(R.id.toolbar_suggestion);
        this.toolbar.setTitle(getString(R.string.title_suggestion));
        setSupportActionBar(this.toolbar);
        // The Up arrow this shows is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.suggestionText = findViewById(R.id.et_suggestion);
        findViewById(R.id.btn_suggestion_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        // Trimming means a message of only spaces counts as empty and is never sent.
        String message = this.suggestionText.getText().toString().trim();
        if (message.isEmpty()) {
            Toast.makeText(this, getString(R.string.err_suggestion_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!this.apiClient.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            return;
        }
        // The form puts the user id in the user_id field and the text in the message field, with
        // page 0; buildRequest leaves every empty field out.
        new FeedbackTask(new StatusCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(String result, String status, String message) {
                // A result other than "1" gives a generic server error and hides the server's
                // message; with result "1" the message is shown, and the screen closes only when
                // status is also "1".
                if (!result.equals("1")) {
                    Toast.makeText(SuggestionActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(SuggestionActivity.this, message, Toast.LENGTH_SHORT).show();
                if (status.equals("1")) {
                    finish();
                }
            }
        }, this.apiClient.buildRequest("user_feedback", 0, "", "", "", "", "", "", "", AppConstants.userId, "", "", "", "", "", message, "", null)).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow acts like the Back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
