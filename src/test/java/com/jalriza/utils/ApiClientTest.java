/*
 * Tests ApiClient's request form, HttpClient.send on a refused connection, EndlessScrollListener's
 * load-more trigger, and saving, restoring and clearing the login, each on a bare Robolectric
 * activity. setUp clears the static login fields in AppConstants so the restore step starts logged
 * out.
 */
package com.jalriza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.jalriza.AbientSounds.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Create alone is enough here: ApiClient takes the activity, and its shadow records
        // started activities.
        activity = Robolectric.buildActivity(Activity.class).create().get();
        AppConstants.isLogged = false;
        AppConstants.userId = "";
        AppConstants.userName = "";
    }

    @Test
    public void buildRequestSendsMethodPageAndOnlyNonEmptyFields() {
        // Only "rock", "album" and "7" among the field arguments are non-empty, so the form must
        // hold exactly those three plus method_name and page; empty fields are left out.
        FormBody body = (FormBody) new ApiClient(activity).buildRequest("song_search", 2, "", "", "rock", "album",
                "", "", "", "7", "", "", "", "", "", "", "", null);
        // The fields are copied into a map so the comparison ignores their order in the body.
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < body.size(); i++) {
            form.put(body.name(i), body.value(i));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("method_name", "song_search");
        expected.put("page", "2");
        expected.put("search_text", "rock");
        expected.put("search_type", "album");
        expected.put("user_id", "7");
        assertEquals(expected, form);
    }

    @Test
    public void sendReturnsEmptyTextWhenTheServerRefuses() throws Exception {
        // Binding to port 0 and closing at once leaves a port with no listener, so the connection
        // is refused and send must return "" instead of throwing.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        assertEquals("", HttpClient.send("http://127.0.0.1:" + port + "/api.php",
                new ApiClient(activity).buildRequest("home", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)));
    }

    @Test
    public void endlessScrollAsksOnceNearTheEndUntilTheListGrows() {
        // The anonymous layout manager reads this array, so the test can change the item count
        // (20) and the last visible position (5) between scrolls.
        final int[] countAndLast = {20, 5};
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity) {
            @Override
            public int getItemCount() {
                return countAndLast[0];
            }

            @Override
            public int findLastVisibleItemPosition() {
                return countAndLast[1];
            }
        };
        final List<Integer> calls = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                calls.add(totalItemsCount);
            }
        };
        // Trace: 5 of 20 gives no call; 18 of 20 reports 20; a second 18 of 20 gives nothing more;
        // growing to 30 with 18 visible gives nothing; 29 of 30 reports 30.
        listener.onScrolled(null, 0, 10);
        countAndLast[1] = 18;
        listener.onScrolled(null, 0, 10);
        listener.onScrolled(null, 0, 10);
        countAndLast[0] = 30;
        listener.onScrolled(null, 0, 10);
        countAndLast[1] = 29;
        listener.onScrolled(null, 0, 10);
        assertEquals(Arrays.asList(20, 30), calls);
    }

    @Test
    public void loginOpensWhenLoggedOutIsRestoredAndLogoutClearsIt() {
        new ApiClient(activity).clickLogin();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // saveLogin persists the user; the statics are then cleared, so only a constructor that
        // restores from storage can set them again.
        new ApiClient(activity).saveLogin("7", "Ann");
        AppConstants.isLogged = false;
        AppConstants.userId = "";
        AppConstants.userName = "";
        ApiClient restored = new ApiClient(activity);
        assertTrue(AppConstants.isLogged);
        assertEquals("7", AppConstants.userId);
        assertEquals("Ann", AppConstants.userName);

        // When logged in, clickLogin logs out instead of opening the login screen, and a later
        // ApiClient must not restore the cleared login.
        restored.clickLogin();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppConstants.isLogged);
        assertEquals("", AppConstants.userId);
        new ApiClient(activity);
        assertFalse(AppConstants.isLogged);
    }
}
