/*
 * Exercises the login, profile, suggestion and settings activities under Robolectric against a
 * CatalogueServer started fresh for each test. setUp points AppConstants.baseUrl at that server
 * and clears the static login and app-info fields, because AppConstants is static and a successful
 * login in one test would otherwise stay set for the next. Requests finish off the main thread and
 * post back to it, so tests call settle to run the main looper until a toast or some text appears,
 * then assert on toasts, AppConstants and whether the activity is finishing.
 */
package com.jalriza.AbientSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.remote.model.AppInfo;

import com.jalriza.utils.AppConstants;

import localserver.CatalogueServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login, logout, profile, suggestion and settings screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        // The server is started with 0 and its real port is read back with port(), so baseUrl can
        // only be built after start returns.
        server = CatalogueServer.start(0);
        AppConstants.baseUrl = "http://127.0.0.1:" + server.port() + "/api.php";
        // The login test sets these fields, so each test resets them before any activity reads
        // them.
        AppConstants.isLogged = false;
        AppConstants.userId = "";
        AppConstants.userName = "";
        AppConstants.userProfile = null;
        AppConstants.appInfo = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until a toast shows or the view gets text (AsyncTask results). */
    private static void settle(TextView view) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s; on timeout it simply returns and the assertion
        // that follows reports the failure.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A null view means wait for any toast; otherwise wait until the view holds text. A
            // refusal toasted during the click is found on the first round.
            if (view == null ? ShadowToast.getLatestToast() != null : view.length() > 0) {
                return;
            }
            Thread.sleep(50);
        }
    }

    private static LoginActivity login(String email, String password) throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_login_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        settle(null);
        return activity;
    }

    @Test
    public void loginStoresTheUserAndCloses() throws Exception {
        // The server's account for this email and password has id "1" and name "Ada Green", and
        // LoginActivity finishes itself after storing them.
        LoginActivity activity = login("ada@example.com", "rainfall");
        assertTrue(AppConstants.isLogged);
        assertEquals("1", AppConstants.userId);
        assertEquals("Ada Green", AppConstants.userName);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLoginShowsTheServerMessage() throws Exception {
        LoginActivity activity = login("ada@example.com", "wrong");
        // The toast carries the server's refusal text as sent, and the screen stays open for
        // another try.
        assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppConstants.isLogged);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyLoginFieldsAreRefused() throws Exception {
        LoginActivity activity = login("ada@example.com", "");
        // With an empty password the toast is the app's own err_login_empty string rather than a
        // server message.
        assertEquals(activity.getString(R.string.err_login_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(AppConstants.isLogged);
    }

    @Test
    public void profileShowsTheUser() throws Exception {
        AppConstants.userId = "2";
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView email = (TextView) activity.findViewById(R.id.tv_profile_email);
        // The profile fills its fields from the server, so the test waits until the email field
        // gets text; each field is prefixed with its label.
        settle(email);
        assertEquals("Name: Ben Brook", ((TextView) activity.findViewById(R.id.tv_profile_name)).getText().toString());
        assertEquals("Email: ben@example.com", email.getText().toString());
        assertEquals("Phone: 555-0102", ((TextView) activity.findViewById(R.id.tv_profile_phone)).getText().toString());
    }

    @Test
    public void suggestionIsSentAndEmptyRefused() throws Exception {
        AppConstants.userId = "1";
        SuggestionActivity activity = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        activity.findViewById(R.id.btn_suggestion_send).performClick();
        // This toast is checked without settle, so the empty refusal must happen inside the click
        // itself.
        assertEquals(activity.getString(R.string.err_suggestion_empty), ShadowToast.getTextOfLatestToast());
        // Without the reset, settle(null) below would return at once on the earlier toast.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.et_suggestion)).setText("More rain sounds");
        activity.findViewById(R.id.btn_suggestion_send).performClick();
        settle(null);
        assertEquals("Thank you for your suggestion.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsShowAppInfo() {
        SettingActivity empty = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With AppConstants.appInfo null the settings text falls back to app_info_not_loaded.
        assertEquals(empty.getString(R.string.app_info_not_loaded),
                ((TextView) empty.findViewById(R.id.tv_setting_info)).getText().toString());
        // The settings text starts with the first argument, then Version with the fourth and
        // Author with the fifth, one per line, as the assertion below checks.
        AppConstants.appInfo = new AppInfo("Abient", "", "", "2.0", "Jal", "", "jal@example.com", "example.com", "", "");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String text = ((TextView) activity.findViewById(R.id.tv_setting_info)).getText().toString();
        assertTrue(text, text.startsWith("Abient\nVersion: 2.0\nAuthor: Jal"));
    }
}
