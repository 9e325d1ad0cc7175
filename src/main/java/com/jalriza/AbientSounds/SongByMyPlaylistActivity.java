/*
 * Reads a stored playlist's songs from PlaylistRepository instead of the server, as one unpaged
 * list. A long press on a row deletes that song and reloads the list.
 */
package com.jalriza.AbientSounds;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Playlist;

import com.jalriza.utils.PlaylistRepository;

/**
 * The songs stored in one of My playlists (extra "item" = Playlist, online). A tap plays them; a
 * long press on a row removes that song from the playlist.
 */
public class SongByMyPlaylistActivity extends SongByCatActivity {

    private PlaylistRepository repository;

    private Playlist item() {
        return (Playlist) getIntent().getSerializableExtra("item");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which ends by calling loadSongs and so already needs
        // the repository.
        repository = new PlaylistRepository(this);
        super.onCreate(savedInstanceState);
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                // Rows are recycled, so the listener is set again each time a row is attached, and
                // the row's position is looked up only when it is pressed.
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = list.getChildAdapterPosition(v);
                        if (position == RecyclerView.NO_POSITION) {
                            // A row that is being removed or is not yet laid out has no position;
                            // returning false leaves the press unhandled.
                            return false;
                        }
                        repository.removeFromPlaylist(item().getId(), songs.get(position).getId(), true);
                        loadSongs();
                        return true;
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        });
    }

    @Override
    protected String title() {
        return item().getName();
    }

    @Override
    protected void loadSongs() {
        listType = "myplaylist" + item().getId();
        // endReached stops the scroll listener from asking for more pages. Clearing first matters
        // because showSongs appends to songs.
        endReached = true;
        songs.clear();
        showSongs(repository.getPlaylistSongs(item().getId(), true));
    }
}
