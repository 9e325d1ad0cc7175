package com.jalriza.AbientSounds;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.model.Playlist;

import com.jalriza.utils.PlaylistRepository;

/**
 * The songs of an offline playlist (extra "item" = Playlist); a tap plays the files. The toolbar's
 * add action opens Add2OfflinePlaylistActivity for this playlist; the list reloads on return.
 */
public class SongByOFFPlaylistActivity extends SongByCatActivity {

    private static final int MENU_ADD = 1;
    private PlaylistRepository repository;
    private boolean resumedOnce = false;

    private Playlist item() {
        return (Playlist) getIntent().getSerializableExtra("item");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        repository = new PlaylistRepository(this);
        online = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String title() {
        return item().getName();
    }

    @Override
    protected void loadSongs() {
        listType = "offplaylist" + item().getId();
        endReached = true;
        songs.clear();
        showSongs(repository.getPlaylistSongs(item().getId(), false));
    }

    @Override
    protected void onResume() {
        // onCreate has just loaded the list; later returns (from adding songs) reload it
        if (resumedOnce) {
            loadSongs();
        }
        resumedOnce = true;
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.add_songs).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == MENU_ADD) {
            Intent intent = new Intent(this, Add2OfflinePlaylistActivity.class);
            intent.putExtra("pid", item().getId());
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
