/*
 * Picks one song source by the "type" extra, shows it as check boxes and keeps the ticked rows as
 * a set of positions. The adapter writes that set as boxes change and restores box states from it
 * as rows are recycled. The Add button then reads the set against the same songs list and stores
 * each ticked song in playlist "pid" before closing.
 */
package com.jalriza.AbientSounds;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Song;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.PlaylistRepository;

import java.util.ArrayList;
import java.util.HashSet;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Lists the device's songs, the recent offline songs or the songs of offline playlist "play_id"
 * (by "type"), each with a check box; Add puts the ticked ones into offline playlist "pid".
 */
public class SelectSongActivity extends AppCompatActivity {

    /**
     * Assigned once in onCreate and never changed afterwards, so the positions kept in ticked stay
     * valid.
     */
    private ArrayList<Song> songs;
    /** The positions of the ticked songs. */
    private final HashSet<Integer> ticked = new HashSet<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_song);
        Toolbar toolbar = findViewById(R.id.toolbar_select_song);
        toolbar.setTitle(getString(R.string.add_songs));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final PlaylistRepository repository = new PlaylistRepository(this);
        final String playlistId = getIntent().getStringExtra("pid");
        String type = getIntent().getStringExtra("type");
        // The type is compared with the labels of the songs and recent tabs; any other value reads
        // the playlist given by "play_id".
        if (type.equals(getString(R.string.songs))) {
            songs = SongByOfflineActivity.readSongs(this, null, null);
        } else if (type.equals(getString(R.string.recent))) {
            // Passes AppConstants.recentSongsLimit as the number of recent songs to read.
            songs = repository.getRecentSongs(false, AppConstants.recentSongsLimit);
        } else {
            songs = repository.getPlaylistSongs(getIntent().getStringExtra("play_id"), false);
        }

        RecyclerView list = findViewById(R.id.rv_select_song);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new TickAdapter());
        // The empty notice depends only on this first load, since songs never changes afterwards.
        findViewById(R.id.tv_select_empty).setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);

        findViewById(R.id.btn_select_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked the screen stays open after a toast, so no empty add
                // happens.
                if (ticked.isEmpty()) {
                    Toast.makeText(SelectSongActivity.this, getString(R.string.err_no_song_selected), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Walking songs by index instead of iterating the set adds the ticked songs in
                // list order, whatever order they were ticked in.
                for (int i = 0; i < songs.size(); i++) {
                    if (ticked.contains(i)) {
                        repository.addToPlaylist(playlistId, songs.get(i), false);
                    }
                }
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** One check box per song, showing its title and artist. */
    private class TickAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return songs.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CheckBox box = new CheckBox(parent.getContext());
            // 12 dp converted to pixels and truncated: a density of 1.5 gives 18 px on each side,
            // 2.0 gives 24.
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            box.setPadding(padding, padding, padding, padding);
            box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The holder needs no fields of its own, so an anonymous subclass of the abstract
            // ViewHolder simply wraps the box.
            return new RecyclerView.ViewHolder(box) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            CheckBox box = (CheckBox) holder.itemView;
            // A recycled box still holds the listener of its previous binding; clearing it first
            // keeps setChecked from reporting the restored state as a tick.
            box.setOnCheckedChangeListener(null);
            box.setText(songs.get(position).getTitle() + "\n" + songs.get(position).getArtist());
            // Rows are recycled, so each bind restores the box from ticked; without this a reused
            // box would show the previous row's tick.
            box.setChecked(ticked.contains(position));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked) {
                        // The holder's current adapter position is read when the box changes, not
                        // captured when it was bound.
                        ticked.add(holder.getAdapterPosition());
                    } else {
                        ticked.remove(holder.getAdapterPosition());
                    }
                }
            });
        }
    }
}
