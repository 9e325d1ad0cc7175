/*
 * Checks the network, asks the server for the logged-in user's profile with a "user_profile"
 * request carrying AppConstants.userId, and on a success answer fills the three text views from
 * AppConstants.userProfile. A failed answer or a missing network only shows a toast, and nothing
 * retries.
 */
package com.jalriza.AbientSounds;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.remote.model.UserProfile;
import app.remote.callback.StatusCallback;
import app.remote.task.ProfileTask;

import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/** Loads the logged-in user's profile from the server and shows name, email and phone. */
public class ProfileActivity extends AppCompatActivity {

    Toolbar toolbar;
    ApiClient apiClient;
    TextView nameText, emailText, phoneText;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        this.apiClient = new ApiClient(this);
        this.apiClient.setupWindow(getWindow());

        this.toolbar = findViewById(R.id.toolbar_profile);
        this.toolbar.setTitle(getString(R.string.title_profile));
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.nameText = findViewById(R.id.tv_profile_name);
        this.emailText = findViewById(R.id.tv_profile_email);
        this.phoneText = findViewById(R.id.tv_profile_phone);
        // Runs only after the three text views are found, since the success callback writes into
        // them.
        loadProfile();
    }

    private void loadProfile() {
        if (!this.apiClient.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            return;
        }
        new ProfileTask(new StatusCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(String result, String status, String message) {
                // Both result and status must be "1"; any other pair, such as result "1" with
                // status "0", is shown as a server error.
                if (result.equals("1") && status.equals("1")) {
                    // The callback's arguments carry no profile, so the data is read from the
                    // shared AppConstants.userProfile.
                    UserProfile profile = AppConstants.userProfile;
                    nameText.setText(getString(R.string.profile_name, profile.getName()));
                    emailText.setText(getString(R.string.profile_email, profile.getEmail()));
                    phoneText.setText(getString(R.string.profile_phone, profile.getPhone()));
                } else {
                    Toast.makeText(ProfileActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                }
            }
        }, this.apiClient.buildRequest("user_profile", 0, "", "", "", "", "", "", "", AppConstants.userId, "", "", "", "", "", "", "", null)).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
