/*
 * Runs the main screen: it inflates the main content into the inherited layout, wires the
 * navigation drawer, and sends each drawer choice either to a fragment shown in R.id.fragment or
 * to another activity. On create it either runs an authentication check, whose success starts the
 * data loader and post-auth loading, or loads data at once; either way the dashboard is shown
 * straight away. A back press unwinds in a fixed order: drawer, dialog, expanded player panel,
 * fragment back stack, then an exit prompt. The login-related drawer items follow static flags in
 * AppConstants. Storage permission gates the downloads list through request code 1.
 */
package com.jalriza.AbientSounds;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.browse.AlbumsFragment;
import app.browse.CategoriesFragment;
import app.browse.DashboardFragment;
import app.browse.DownloadsFragment;
import app.browse.FavoritesFragment;
import app.browse.MyPlaylistFragment;
import app.browse.PlaylistListFragment;
import app.browse.SongByCategoryFragment;
import app.remote.callback.AppDetailsCallback;
import app.core.callback.DataLoadCallback;
import app.remote.task.AppDetailsTask;

import com.google.android.material.navigation.NavigationView;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.DataLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.EventListener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, EventListener {
    /**
     * Used for window setup, for deciding whether auth must be verified, for the
     * unauthorised-access dialog and for login clicks.
     */
    ApiClient sessionManager;
    FragmentManager fragmentManager;

    DataLoader dataLoader;

    /**
     * Looked up from the drawer menu in onCreate, so they stay null until then.
     */
    MenuItem loginMenuItem, profileMenuItem, suggestMenuItem;

    /**
     * Only loginMenuItem is null-checked; profile and suggest items are assumed to be found
     * whenever it is. With login off, all three items are hidden. With login on, the profile item
     * shows only when logged in, and the login item toggles between logout and login text and
     * icon.
     */
    private void updateLoginMenu() {

        if(loginMenuItem != null) {
            if(AppConstants.isLoginOn) {
                if(AppConstants.isLogged) {
                    profileMenuItem.setVisible(true);
                    loginMenuItem.setTitle(getResources().getString(R.string.logout));
                    loginMenuItem.setIcon(getResources().getDrawable(R.mipmap.logout));
                } else {
                    profileMenuItem.setVisible(false);
                    loginMenuItem.setTitle(getResources().getString(R.string.login));
                    loginMenuItem.setIcon(getResources().getDrawable(R.mipmap.login));
                }
            } else {
                suggestMenuItem.setVisible(false);
                loginMenuItem.setVisible(false);
                profileMenuItem.setVisible(false);
            }
        }
    }

    private void showExitDialog() {

        AlertDialog.Builder alertDialog;

        // On Lollipop and later the dialog uses the ThemeDialog style; older versions get the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.ThemeDialog);
        } else {
            alertDialog = new AlertDialog.Builder(MainActivity.this);
        }
        alertDialog.setTitle(getString(R.string.exit));
        alertDialog.setMessage(getString(R.string.sure_exit));

        alertDialog.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
                finish();
            }
        });

        // The empty handler lets the button just close the dialog and keep the activity open.
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {

            }
        });

        alertDialog.show();
    }

    private void showDashboard() {
        showFragment(new DashboardFragment(), getResources().getString(R.string.dashboard), fragmentManager);
        navigationView.setCheckedItem(R.id.nav_home);
    }

    /**
     * The check runs asynchronously. Startup data loads only from the callback after a successful
     * result, so an unauthorised app shows the error dialog and never loads data.
     */
    public void verifyAuth() {

        //Authentication
        AppDetailsTask appDetailsTask = new AppDetailsTask(MainActivity.this, new AppDetailsCallback() {
            @Override
            public void onStart() {}

            @Override
            public void onResult(String method, String result, String message) {

                // The result is compared as the string "-1"; any other value counts as authorised.
                if (result.equals("-1")) { //Un Authorised Access

                    sessionManager.showErrorDialog(getString(R.string.error_unauth_access), message);

                } else {

                    //Load Initial Data
                    dataLoader.load();

                    startupLoader.loadAfterAuth();

                }
            }
        });
        appDetailsTask.execute();
    }

    /**
     * Queues one pop for each back stack entry. Every fragment except the dashboard is then added
     * on top and pushed on the back stack under its tag. The dashboard replaces the container
     * without a back stack entry, so it stays the root. The tag is also used as the action bar
     * title.
     */
    public void showFragment(Fragment fragment, String tag, FragmentManager fragmentManager) {
        for(int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if(!tag.equals(getString(R.string.dashboard))) {
            // The fragment at index equal to the back stack count is hidden. For example, with
            // only the dashboard present the count is 0, so element 0 (the dashboard) is hidden
            // beneath the new fragment.
            fragmentTransaction.hide(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()));
            fragmentTransaction.add(R.id.fragment, fragment, tag);
            fragmentTransaction.addToBackStack(tag);
        } else {
            fragmentTransaction.replace(R.id.fragment, fragment, tag);
        }
        fragmentTransaction.commit();
        getSupportActionBar().setTitle(tag);

        // Collapses an expanded player panel so the newly chosen screen is visible.
        if(slidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Each fragment item passes its title string as the tag. The settings, music library,
     * suggestion and profile items start activities instead. The drawer always closes and true is
     * returned, so the item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Fragment fragment;
        int id = item.getItemId();

        switch (id) {
            case R.id.nav_home:
                fragment = new DashboardFragment();
                showFragment(fragment, getString(R.string.dashboard), fragmentManager);
                break;

            case R.id.nav_allsongs:
                fragment = new SongByCategoryFragment();
                showFragment(fragment, getString(R.string.all_songs), fragmentManager);
                break;

            case R.id.nav_artist:
                fragment = new CategoriesFragment();
                showFragment(fragment, getString(R.string.artist), fragmentManager);
                break;

            case R.id.nav_playlist:
                fragment = new PlaylistListFragment();
                showFragment(fragment, getString(R.string.playlist), fragmentManager);
                break;

            case R.id.nav_albums:
                fragment = new AlbumsFragment();
                showFragment(fragment, getString(R.string.albums), fragmentManager);
                break;

            case R.id.nav_myplaylist:
                fragment = new MyPlaylistFragment();
                showFragment(fragment, getString(R.string.myplaylist), fragmentManager);
                break;

            case R.id.nav_favourite:
                fragment = new FavoritesFragment();
                showFragment(fragment, getString(R.string.favourite), fragmentManager);
                break;

            case R.id.nav_downloads:

                // Opens the list only if permission is already held. Otherwise
                // hasStoragePermission asks for it, and onRequestPermissionsResult opens the list
                // once it is granted.
                if(hasStoragePermission()) {
                    fragment = new DownloadsFragment();
                    showFragment(fragment, getString(R.string.downloads), fragmentManager);
                }

                break;

            case R.id.nav_settings:

                Intent settings = new Intent(this, SettingActivity.class);
                startActivity(settings);

                break;

            case R.id.nav_music_library:
                Intent i = new Intent(this, OfflineMusicActivity.class);
                startActivity(i);
                break;

            case R.id.nav_suggest:
                Intent suggest = new Intent(this, SuggestionActivity.class);
                startActivity(suggest);
                break;

            case R.id.nav_profile:
                Intent profile = new Intent(this, ProfileActivity.class);
                startActivity(profile);
                break;

            case R.id.nav_login:
                sessionManager.clickLogin();
                updateLoginMenu();
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {

        // Each branch consumes the back press, so only one step is undone per press.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(Gravity.START)) {

            drawer.closeDrawer(Gravity.START);

        } else if(dialog != null && dialog.isShowing()) {

            dialog.dismiss();

        } else if(slidingUpPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {

            slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        } else if(fragmentManager.getBackStackEntryCount() != 0) {
            // The fragment at index equal to the back stack count is the top added one. For
            // example, the dashboard at 0 plus one added screen gives a count of 1 and index 1.
            String tag = fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()).getTag();

            // Tags matching any home-like title move the drawer selection back to the home item.
            if(tag.equals(getString(R.string.dashboard)) || tag.equals(getString(R.string.home))
                    || tag.equals(getString(R.string.categories)) || tag.equals(getString(R.string.latest))) {
                navigationView.setCheckedItem(R.id.nav_home);
            }

            getSupportActionBar().setTitle(tag);
            super.onBackPressed();

        } else {

           // Reached only when nothing is left to unwind; the activity finishes only if the user
           // confirms.
           showExitDialog();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The view lookups below use content_frame and navigationView, which must exist once
        // super.onCreate returns.
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        LayoutInflater layoutInflater = getLayoutInflater();
        layoutInflater.inflate(R.layout.content_main, frameLayout);

        Menu menu = navigationView.getMenu();

        loginMenuItem = menu.findItem(R.id.nav_login);
        profileMenuItem = menu.findItem(R.id.nav_profile);
        suggestMenuItem = menu.findItem(R.id.nav_suggest);
        // Runs before sessionManager exists, which is safe because it reads only AppConstants
        // flags.
        updateLoginMenu();

        // Mark the app as open
        AppConstants.isAppOpen = true;

        // SessionManager
        sessionManager = new ApiClient(MainActivity.this);

        sessionManager.setupWindow(getWindow());

        // FragmentManager
        fragmentManager = getSupportFragmentManager();

        // Nav Bar
        navigationView.setNavigationItemSelectedListener(this);

        //Data Loader
        dataLoader = new DataLoader(MainActivity.this, new DataLoadCallback() {
            @Override
            public void onLoaded() {}
        });

        // Without verification, data loads at once and the launch tasks start and finish here. On
        // the verified path only the auth callback triggers loading.
        if (sessionManager.shouldVerifyAuth()) {
            verifyAuth();
        } else {
            //Load Initial Data
            dataLoader.load();

            startupLoader.loadWithoutAuth();

            startLaunchTasks();

            finishLaunchTasks();
        }

        // Shown at once, without waiting for the asynchronous auth or data load.
        showDashboard();

    }

    @Override
    protected void onDestroy() {
        // When the player exists but is idle, a stop action is sent to PlayerService. Music that
        // is still playing keeps going after this screen is destroyed.
        AppConstants.isAppOpen = false;

        if(PlayerService.player != null) {
            if (!PlayerService.player.isPlaying()) {
                Intent i = new Intent(getApplicationContext(), PlayerService.class);
                i.setAction("action.ACTION_STOP");
                startService(i);
            }
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Code 1 matches the request made in hasStoragePermission.
            case 1: {
                // A download asked from the panel goes on once granted; the drawer's Downloads item opens the list.
                if (downloadAfterGrant(grantResults)) {
                    return;
                }

                // Only the first result, write storage, is checked; the phone-state result does
                // not affect opening downloads.
                boolean allPermissionsGranted = false;

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = true;
                    showFragment(new DownloadsFragment(), getString(R.string.downloads), fragmentManager);
                }

                if (!allPermissionsGranted) {
                    // Shown both on denial and on a cancelled request with empty results.
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.err_cannot_use_features), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the menu so login-flag changes made while another activity was in front show
        // up on return.
        updateLoginMenu();
        super.onResume();
    }

    /**
     * Returns true only if write-storage is granted. Otherwise, on Marshmallow and later, it
     * requests write storage and phone state under code 1. Below Marshmallow it returns false
     * without asking.
     */
    @Override
    public Boolean hasStoragePermission() {
        int hasStoragePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                        1);
            }
            return false;
        } else {
            return true;
        }
    }

}
