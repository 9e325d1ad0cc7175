/*
 * Lists the stored playlists in a two-column grid and offers three sources to add songs from:
 * local songs, recent songs, or one of those playlists. Each choice opens SelectSongActivity with
 * the target playlist id from the launching intent's "pid" extra and a type string, plus "play_id"
 * when a playlist is chosen. The playlists list is loaded from PlaylistRepository in onCreate and
 * reloaded on each later resume. updateEmptyView swaps the grid for a no-playlist message whenever
 * the list is empty.
 */
package com.jalriza.AbientSounds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PlaylistAdapter;
import app.callback.AdapterCallback;
import app.model.Playlist;

import com.jalriza.utils.ApiClient;
import com.jalriza.utils.PlaylistRepository;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Add2OfflinePlaylistActivity extends AppCompatActivity {

    Toolbar toolbar;
    ApiClient apiClient;
    PlaylistRepository playlistRepository;
    RecyclerView recyclerView;
    PlaylistAdapter adapter;
    ArrayList<Playlist> playlists;
    FrameLayout emptyContainer;
    LinearLayout localLayout, recentLayout;
    String playlistId = "";
    /**
     * Tells onResume whether onCreate has just loaded the list, so the first resume does not load
     * it a second time.
     */
    Boolean wasResumed = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with CalligraphyContextWrapper lets that library apply its
        // fonts to views inflated in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_2_off_playlist);
        // Id of the playlist that receives songs; it is passed unchanged to every
        // SelectSongActivity launch, null included if the extra is absent.
        this.playlistId = getIntent().getStringExtra("pid");
        this.playlistRepository = new PlaylistRepository(this);
        this.apiClient = new ApiClient(this);
        this.apiClient.setupWindow(getWindow());
        this.apiClient.styleWindow(getWindow());

        this.toolbar = (Toolbar) findViewById(R.id.toolbar_add_2_offplay);
        this.toolbar.setTitle(getString(R.string.add_songs));
        setSupportActionBar(this.toolbar);
        // The up arrow is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.playlists = new ArrayList<>();
        this.playlists.addAll(this.playlistRepository.getPlaylists(false));
        this.emptyContainer = (FrameLayout) findViewById(R.id.fl_empty);
        this.localLayout = (LinearLayout) findViewById(R.id.ll_local);
        this.recentLayout = (LinearLayout) findViewById(R.id.ll_recent);
        this.recyclerView = (RecyclerView) findViewById(R.id.rv_add_2_offplay);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setNestedScrollingEnabled(false);

        this.localLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Add2OfflinePlaylistActivity.this, SelectSongActivity.class);
                intent.putExtra("pid", playlistId);
                // The type extra is the text of a string resource and differs among the three
                // launches: songs, recent and playlist.
                intent.putExtra("type", getString(R.string.songs));
                startActivity(intent);
            }
        });
        this.recentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Add2OfflinePlaylistActivity.this, SelectSongActivity.class);
                intent.putExtra("pid", playlistId);
                intent.putExtra("type", getString(R.string.recent));
                startActivity(intent);
            }
        });

        // The adapter holds this same playlists object, so refilling the list in place in onResume
        // and notifying is enough to redraw.
        this.adapter = new PlaylistAdapter(this, this.playlists, new AdapterCallback() {
            @Override
            public void onUpdate() {

            }

            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(Add2OfflinePlaylistActivity.this, SelectSongActivity.class);
                intent.putExtra("pid", playlistId);
                intent.putExtra("type", getString(R.string.playlist));
                // position indexes playlists, which stays in line with the adapter because the
                // list is only refilled in place before a notify.
                intent.putExtra("play_id", playlists.get(position).getId());
                startActivity(intent);
            }
        }, false);

        this.recyclerView.setAdapter(adapter);
        updateEmptyView();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        // reload on every return except the first one right after onCreate
        if (this.wasResumed) {
            // Later resumes, for example after SelectSongActivity closes, reload from the
            // repository so the grid shows its current contents.
            this.playlists.clear();
            this.playlists.addAll(this.playlistRepository.getPlaylists(false));
            this.adapter.notifyDataSetChanged();
            updateEmptyView();
        } else {
            this.wasResumed = true;
        }
        super.onResume();
    }

    private void updateEmptyView() {

        if (this.playlists.size() > 0) {
            this.emptyContainer.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
        } else {
            this.recyclerView.setVisibility(View.GONE);
            this.emptyContainer.setVisibility(View.VISIBLE);
            this.emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            ((TextView) emptyView.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_playlist_found));
            // The retry button is hidden, because this empty state comes from local data and not
            // from a failed request.
            emptyView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            this.emptyContainer.addView(emptyView);
        }

    }

}
