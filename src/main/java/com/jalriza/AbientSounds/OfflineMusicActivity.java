/*
 * Music library screen whose three tabs (device albums, device artists, offline playlists) are
 * built only after the storage read permission has been checked. If it is already granted the
 * pages appear in onCreate. Otherwise the system asks, and onRequestPermissionsResult builds them
 * whatever the answer. showPages creates the three fragments once and keeps them in an array for a
 * FragmentPagerAdapter, then links the TabLayout to the pager.
 */
package com.jalriza.AbientSounds;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.browse.AlbumsFragment2;
import app.browse.ArtistFragment;
import app.browse.MyPlaylistFragment2;

import com.google.android.material.tabs.TabLayout;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The music library: tabs for the device's albums and artists and the offline playlists. It asks
 * for storage permission first and shows the pages once that is answered.
 */
public class OfflineMusicActivity extends AppCompatActivity {

    /**
     * The request code ties the permission prompt to its answer in onRequestPermissionsResult;
     * answers with any other code are ignored there.
     */
    private static final int REQUEST_STORAGE = 1;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_music);
        Toolbar toolbar = findViewById(R.id.toolbar_offline_music);
        toolbar.setTitle(getString(R.string.title_music_library));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Already granted: the tabs are built at once and no prompt appears.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showPages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // without permission the device pages come up empty; the playlists still work
        if (requestCode == REQUEST_STORAGE) {
            // Runs whatever grantResults holds, so the screen always gets its tabs once the prompt
            // is answered.
            showPages();
        }
    }

    private void showPages() {
        // pages and titles are parallel arrays, so index i of one matches index i of the other;
        // getCount reads only pages, so both must keep the same length.
        final Fragment[] pages = {AlbumsFragment2.newInstance(0), ArtistFragment.newInstance(1), MyPlaylistFragment2.newInstance(2)};
        final String[] titles = {getString(R.string.albums), getString(R.string.artist), getString(R.string.playlist)};
        final ViewPager pager = findViewById(R.id.vp_offline_music);
        // BEHAVIOR_SET_USER_VISIBLE_HINT keeps the older behaviour in which each fragment is told
        // through setUserVisibleHint when its page becomes visible.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                // Returns the fragment built in showPages instead of making a new one, so each
                // position always maps to the same instance.
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tab_offline_music)).setupWithViewPager(pager);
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
