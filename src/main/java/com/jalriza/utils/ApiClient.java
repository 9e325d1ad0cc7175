package com.jalriza.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.jalriza.AbientSounds.LoginActivity;
import com.jalriza.AbientSounds.R;

import app.callback.ItemClickListener;
import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * The screens' helper: builds server requests, hands item taps to the screen's listener, shows
 * errors and the banner ad, styles windows, and keeps the login (stored in SharedPreferences).
 */
public class ApiClient {

    private static final String PREFS = "login";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";

    /** The form field name of each optional buildRequest parameter, in parameter order. */
    private static final String[] FIELDS = {"cat_id", "artist_id", "search_text", "search_type", "album_id",
            "playlist_id", "song_id", "user_id", "name", "email", "password", "phone", "rate", "message",
            "device_id", "extra"};

    private final Context context;
    private ItemClickListener listener;

    public ApiClient(Context context) {
        this.context = context;
        SharedPreferences prefs = prefs();
        String storedId = prefs.getString(KEY_USER_ID, "");
        if (!storedId.isEmpty()) {
            AppConstants.isLogged = true;
            AppConstants.userId = storedId;
            AppConstants.userName = prefs.getString(KEY_USER_NAME, "");
        }
    }

    public ApiClient(Context context, ItemClickListener listener) {
        this(context);
        this.listener = listener;
    }

    /** The form for a server method: method_name, page and every non-empty field. */
    public RequestBody buildRequest(String method, int page, String catId, String artistId, String searchText,
                                    String searchType, String albumId, String playlistId, String songId,
                                    String userId, String name, String email, String password, String phone,
                                    String rate, String message, String deviceId, String extra) {
        String[] values = {catId, artistId, searchText, searchType, albumId, playlistId, songId, userId, name,
                email, password, phone, rate, message, deviceId, extra};
        FormBody.Builder form = new FormBody.Builder()
                .add("method_name", method)
                .add("page", String.valueOf(page));
        for (int i = 0; i < FIELDS.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                form.add(FIELDS[i], values[i]);
            }
        }
        return form.build();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Hands a tap on the item at position, of the given type, to the screen's listener. */
    public void performClick(int position, String type) {
        listener.onItemClick(position, type);
    }

    public void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Adds the banner ad to the layout when the app details enabled it. */
    public void loadAd(LinearLayout layout) {
        if (AppConstants.bannerAd) {
            AdView adView = new AdView(context);
            adView.setAdUnitId(AppConstants.bannerAdId);
            layout.addView(adView);
        }
    }

    /** Keeps the soft keyboard hidden until asked for, and pans the window instead of resizing it. */
    public void setupWindow(Window window) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /** Colours the status bar with the theme's primary colour. */
    public void styleWindow(Window window) {
        TypedValue primary = new TypedValue();
        if (window.getContext().getTheme().resolveAttribute(R.attr.colorPrimary, primary, true)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(primary.data);
        }
    }

    /** The app-details authorisation is a licence check: it is always run. */
    public boolean shouldVerifyAuth() {
        return true;
    }

    /** Opens the login screen, or logs out when logged in. */
    public void clickLogin() {
        if (!AppConstants.isLogged) {
            context.startActivity(new Intent(context, LoginActivity.class));
        } else {
            prefs().edit().remove(KEY_USER_ID).remove(KEY_USER_NAME).apply();
            AppConstants.isLogged = false;
            AppConstants.userId = "";
            AppConstants.userName = "";
            Toast.makeText(context, context.getString(R.string.logged_out), Toast.LENGTH_SHORT).show();
        }
    }

    /** Stores a successful login so that it survives a restart, and marks the app logged in. */
    public void saveLogin(String userId, String name) {
        prefs().edit().putString(KEY_USER_ID, userId).putString(KEY_USER_NAME, name).apply();
        AppConstants.isLogged = true;
        AppConstants.userId = userId;
        AppConstants.userName = name;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
