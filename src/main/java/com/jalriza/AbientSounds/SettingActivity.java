/*
 * Shows the app details held in AppConstants.appInfo, formatted into one text view under a toolbar
 * with an up arrow; it makes no request of its own.
 */
package com.jalriza.AbientSounds;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.remote.model.AppInfo;

import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/** Shows the app details that the app-details answer left in AppConstants.appInfo. */
public class SettingActivity extends AppCompatActivity {

    Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The ApiClient is used only to set up the window, so no reference to it is kept.
        new ApiClient(this).setupWindow(getWindow());

        this.toolbar = findViewById(R.id.toolbar_setting);
        this.toolbar.setTitle(getString(R.string.title_settings));
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView infoText = findViewById(R.id.tv_setting_info);
        AppInfo info = AppConstants.appInfo;
        // Null means the details have not been loaded yet, and a fixed message is shown instead of
        // formatting empty fields.
        if (info == null) {
            infoText.setText(getString(R.string.app_info_not_loaded));
        } else {
            // The seven getters fill the format arguments of app_info_details in this order, so
            // reordering them changes which value lands in which place.
            infoText.setText(getString(R.string.app_info_details, info.getName(), info.getVersion(), info.getAuthor(),
                    info.getContact(), info.getEmail(), info.getWebsite(), info.getDevelopedBy()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
