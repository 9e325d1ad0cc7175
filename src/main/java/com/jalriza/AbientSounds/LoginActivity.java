/*
 * Login screen. It checks that email and password are filled and the network is up, then runs
 * LoginTask with a user_login request built by ApiClient. The callback first checks the parse
 * result, then the server's status. On success ApiClient.saveLogin stores the user id and name and
 * the activity finishes; otherwise the server's message is toasted. The toolbar's home button acts
 * as back.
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

import app.remote.callback.LoginCallback;
import app.remote.task.LoginTask;

import com.jalriza.utils.ApiClient;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Logs the user in with email and password; on success the user is stored and the screen closes,
 * so MainActivity's drawer shows Profile and Logout.
 */
public class LoginActivity extends AppCompatActivity {

    Toolbar toolbar;
    ApiClient apiClient;
    EditText emailText, passwordText;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this screen
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.apiClient = new ApiClient(this);
        this.apiClient.setupWindow(getWindow());

        this.toolbar = findViewById(R.id.toolbar_login);
        this.toolbar.setTitle(getString(R.string.login));
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.emailText = findViewById(R.id.et_login_email);
        this.passwordText = findViewById(R.id.et_login_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Only the email is trimmed; the password is taken exactly as typed, spaces included.
        String email = this.emailText.getText().toString().trim();
        String password = this.passwordText.getText().toString();
        // If either field is empty, login stops here with a toast and sends no request.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, getString(R.string.err_login_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!this.apiClient.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            return;
        }
        // The request's positional arguments carry only the method name, the email and the
        // password; the other slots are empty and the last is null.
        new LoginTask(new LoginCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(String result, String status, String message, String userId, String name) {
                // A result other than "1" means the reply could not be read, so a generic server
                // error is shown and status is not consulted.
                if (!result.equals("1")) {
                    Toast.makeText(LoginActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                } else if (status.equals("1")) {
                    apiClient.saveLogin(userId, name);
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    // The screen closes only on success; a refused login keeps the fields filled
                    // for another try.
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }, this.apiClient.buildRequest("user_login", 0, "", "", "", "", "", "", "", "", "", email, password, "", "", "", "", null)).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back and closes this screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
