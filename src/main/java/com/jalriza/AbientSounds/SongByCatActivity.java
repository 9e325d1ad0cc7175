package com.jalriza.AbientSounds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SongAdapter;
import app.model.Album;
import app.model.Song;
import app.callback.AdapterCallback;
import app.callback.ItemClickListener;
import app.callback.LatestSongsCallback;
import app.remote.task.PlaylistSongsTask;

import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.BusProvider;
import com.jalriza.utils.EndlessScrollListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The songs of an album, artist or category (extras "type", "id", "name"), paged from the server,
 * or the songs a banner carries (extra "songs"). A tap plays this list. The other song-list screens
 * extend it and fill the list from their own source in loadSongs().
 */
public class SongByCatActivity extends AppCompatActivity {

    protected ApiClient apiClient;
    protected RecyclerView list;
    protected final ArrayList<Song> songs = new ArrayList<>();
    protected SongAdapter adapter;
    private FrameLayout emptyView;
    private CircularProgressBar progressBar;
    private String emptyMessage = "";
    /** The tag of this list in AppConstants.currentListType. */
    protected String listType = "";
    /** Whether the songs stream from the server (true) or are files on the device. */
    protected boolean online = true;
    /** The next page to request; it advances with each non-empty page shown. */
    protected int page = 1;
    /** endReached: no more pages (an empty page came, or the list is not paged). */
    protected boolean endReached = false;
    private boolean loading = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_by_cat);
        apiClient = new ApiClient(this, new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                playSongs(SongByCatActivity.this, songs, listType, position, online);
            }
        });
        apiClient.setupWindow(getWindow());
        apiClient.styleWindow(getWindow());

        Toolbar toolbar = findViewById(R.id.toolbar_song_by_cat);
        toolbar.setTitle(title());
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        apiClient.loadAd(findViewById(R.id.ll_adView));

        progressBar = findViewById(R.id.pb_song_by_cat);
        emptyView = findViewById(R.id.fl_empty);
        list = findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        list.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int next, int totalItemsCount) {
                if (!endReached && !loading) {
                    loading = true;
                    // a null item shows the loading row until the page arrives
                    songs.add(null);
                    adapter.notifyItemInserted(songs.size() - 1);
                    // posted, so the list is not changed inside the scroll callback
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            loadSongs();
                        }
                    });
                }
            }
        });
        loadSongs();
    }

    /** The toolbar title. */
    protected String title() {
        return getIntent().getStringExtra("name");
    }

    /** Loads the next page of this album, artist or category; a banner shows the songs it carries. */
    @SuppressWarnings("unchecked")
    protected void loadSongs() {
        String type = getIntent().getStringExtra("type");
        String id = getIntent().getStringExtra("id");
        listType = type + id;
        // the type is compared this way round: a caller may send none
        if (getString(R.string.banner).equals(type)) {
            endReached = true;
            showSongs((ArrayList<Song>) getIntent().getSerializableExtra("songs"));
        } else if (getString(R.string.albums).equals(type)) {
            fetch(apiClient.buildRequest("album_songs", page, "", "", "", "", id, "", "", "", "", "", "", "", "", "", "", null));
        } else if (getString(R.string.artist).equals(type)) {
            fetch(apiClient.buildRequest("artist_songs", page, "", id, "", "", "", "", "", "", "", "", "", "", "", "", "", null));
        } else {
            fetch(apiClient.buildRequest("cat_songs", page, id, "", "", "", "", "", "", "", "", "", "", "", "", "", "", null));
        }
    }

    /** Requests one page of songs from the server and shows it. */
    protected void fetch(RequestBody request) {
        if (!apiClient.isNetworkAvailable()) {
            loading = false;
            dropLoadingRow();
            emptyMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
            return;
        }
        new PlaylistSongsTask(new LatestSongsCallback() {
            @Override
            public void onStart() {
                // the spinner replaces the list only while nothing is shown yet
                if (songs.isEmpty()) {
                    emptyView.setVisibility(View.GONE);
                    list.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onEnd(String result, String status, String message, ArrayList<Song> loaded) {
                if (isFinishing()) {
                    return;
                }
                dropLoadingRow();
                progressBar.setVisibility(View.GONE);
                loading = false;
                if (!result.equals("1")) {
                    emptyMessage = getString(R.string.err_server);
                    updateEmptyView();
                } else if (status.equals("-1")) {
                    apiClient.showErrorDialog(getString(R.string.error_unauth_access), message);
                } else {
                    showSongs(loaded);
                }
            }
        }, request).execute();
    }

    private void dropLoadingRow() {
        if (!songs.isEmpty() && songs.get(songs.size() - 1) == null) {
            songs.remove(songs.size() - 1);
            adapter.notifyItemRemoved(songs.size());
        }
    }

    /** Adds loaded songs to the list (an empty page ends the paging) and shows them. */
    protected void showSongs(ArrayList<Song> loaded) {
        if (loaded.isEmpty()) {
            endReached = true;
        } else {
            songs.addAll(loaded);
            page++;
        }
        if (adapter == null) {
            adapter = new SongAdapter(this, songs, new AdapterCallback() {
                @Override
                public void onItemClick(int position) {
                    apiClient.performClick(position, "");
                }

                @Override
                public void onUpdate() {
                }
            }, online ? "online" : "offline");
            list.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        emptyMessage = getString(R.string.err_no_songs_found);
        updateEmptyView();
    }

    /**
     * Puts songs into the play queue unless the queue already holds this list (listType) as it is
     * now (a list that grew by a page or lost a song is put in again), and has PlayerService play
     * it at position.
     */
    public static void playSongs(Context context, ArrayList<Song> songs, String listType, int position, boolean online) {
        ArrayList<Song> queue = new ArrayList<>(songs);
        // leave out the loading row of a page on its way
        queue.remove(null);
        AppConstants.isOnline = online;
        if (!AppConstants.currentListType.equals(listType) || !AppConstants.playList.equals(queue)) {
            AppConstants.playList.clear();
            AppConstants.playList.addAll(queue);
            AppConstants.currentListType = listType;
            AppConstants.isNewList = true;
        }
        AppConstants.playPos = position;
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        context.startService(intent);
    }

    /** Shows the list, or the view for emptyMessage (with a retry button after a failure). */
    private void updateEmptyView() {
        if (!songs.isEmpty()) {
            list.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            return;
        }
        list.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.removeAllViews();
        int layout = R.layout.layout_err_nodata;
        if (emptyMessage.equals(getString(R.string.err_internet_not_conn))) {
            layout = R.layout.layout_err_internet;
        } else if (emptyMessage.equals(getString(R.string.err_server))) {
            layout = R.layout.layout_err_server;
        }
        View error = LayoutInflater.from(this).inflate(layout, emptyView, false);
        ((TextView) error.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
        View retry = error.findViewById(R.id.btn_empty_try);
        // an empty list has nothing to retry; a failed request asks for the same page again
        retry.setVisibility(layout == R.layout.layout_err_nodata ? View.GONE : View.VISIBLE);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSongs();
            }
        });
        emptyView.addView(error);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    /** The player's song-changed event: redraw the rows so the playing song is marked. */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSongChanged(Album album) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        BusProvider.getBus().removeStickyEvent(album);
    }
}
