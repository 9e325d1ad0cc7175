/*
 * Runs a paged song search. The first page loads when the view is made, and the scroll listener
 * asks for each next one, marking the wait with a null row at the end of the shared songs list.
 * Each answer that belongs to the latest request drops that null row, then appends its songs,
 * records the end, or leaves a message that updateEmptyView turns into an error or no-data view.
 * Submitting a new search resets paging and the list before loading again, and bus events redraw
 * the playing mark while the fragment is started.
 */
package app.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriza.AbientSounds.R;
import com.jalriza.AbientSounds.SongByCatActivity;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.BusProvider;
import com.jalriza.utils.EndlessScrollListener;

import app.adapter.SongAdapter;
import app.model.Album;
import app.model.Song;
import app.callback.AdapterCallback;
import app.callback.ItemClickListener;
import app.callback.LatestSongsCallback;
import app.remote.task.PlaylistSongsTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The songs found for AppConstants.searchQuery, paged from the server (the search's "songs" label);
 * a tap plays them, and a new search from the menu starts again at page 1.
 */
public class SongsFragment extends Fragment {

    /**
     * Handed to the adapter uncopied, so entries appended here show after a notify; a null last
     * entry is the loading row.
     */
    private final ArrayList<Song> songs = new ArrayList<>();
    private SongAdapter adapter;
    private RecyclerView list;
    private FrameLayout emptyView;
    private CircularProgressBar progressBar;
    private ApiClient api;
    private String emptyMessage = "";
    /** The next page; it advances only after a non-empty page. */
    private int page = 1;
    /** Asks for the next page near the end of the list; a new query starts it over. */
    private EndlessScrollListener scrollListener;
    /**
     * endReached stops paging after an empty page until a new search; loading keeps the scroll
     * listener from asking twice while a page is on its way.
     */
    private boolean endReached = false, loading = false;
    /** Counts the requests sent; only the answer to the latest one is shown. */
    private int requestCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        getActivity().setTitle(getString(R.string.search_songs));
        api = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                // Plays the whole loaded list from the tapped position, under the tag "search"
                // plus the current query.
                SongByCatActivity.playSongs(getActivity(), songs, "search" + AppConstants.searchQuery, position, true);
            }
        });
        progressBar = rootView.findViewById(R.id.pb_song_by_cat);
        emptyView = rootView.findViewById(R.id.fl_empty);
        list = rootView.findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        adapter = new SongAdapter(getActivity(), songs, new AdapterCallback() {
            @Override
            public void onItemClick(int position) {
                api.performClick(position, "");
            }

            @Override
            public void onUpdate() {
            }
        }, "online");
        list.setAdapter(adapter);
        list.addOnScrollListener(scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int next, int totalItemsCount) {
                if (!endReached && !loading) {
                    loading = true;
                    // The null entry shows as SongAdapter's loading row at the old size: with 10
                    // songs it goes in at position 10.
                    songs.add(null);
                    adapter.notifyItemInserted(songs.size() - 1);
                    // The request runs on a later main-thread message, after this scroll callback
                    // has returned.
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
        setHasOptionsMenu(true);
        return rootView;
    }

    private void loadSongs() {
        if (!api.isNetworkAvailable()) {
            loading = false;
            dropLoadingRow();
            emptyMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
            return;
        }
        // Example: a search submitted while page 2 is loading raises the count from 2 to 3, so
        // page 2's late answer is dropped in onEnd and never lands in the cleared list.
        final int request = ++requestCount;
        new PlaylistSongsTask(new LatestSongsCallback() {
            @Override
            public void onStart() {
                // The spinner shows only for an empty list; while paging, the null loading row
                // keeps the list non-empty, so the list stays in view.
                if (songs.isEmpty()) {
                    emptyView.setVisibility(View.GONE);
                    list.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onEnd(String result, String status, String message, ArrayList<Song> loaded) {
                // Also drops answers that come after the fragment has left its activity, since
                // getString below needs it attached.
                if (getActivity() == null || request != requestCount) {
                    return;
                }
                // The loading row goes first, so a new page is appended after the last real song
                // and not after the null.
                dropLoadingRow();
                progressBar.setVisibility(View.GONE);
                loading = false;
                // A failed request leaves page as it is, so the retry button asks for the same
                // page again.
                if (!result.equals("1")) {
                    emptyMessage = getString(R.string.err_server);
                } else if (status.equals("-1")) {
                    api.showErrorDialog(getString(R.string.error_unauth_access), message);
                } else if (loaded.isEmpty()) {
                    // The end message only shows when the list is empty; with songs already
                    // loaded, this just stops paging.
                    endReached = true;
                    emptyMessage = getString(R.string.err_no_songs_found);
                } else {
                    songs.addAll(loaded);
                    page++;
                    adapter.notifyDataSetChanged();
                }
                updateEmptyView();
            }
        }, api.buildRequest("song_search", page, "", "", AppConstants.searchQuery, "song", "", "", "", "", "", "", "", "", "", "", "", null)).execute();
    }

    /**
     * Removes the null loading row only when it is last. After the removal songs.size() equals its
     * old index: 11 entries leave 10, and position 10 is notified.
     */
    private void dropLoadingRow() {
        if (!songs.isEmpty() && songs.get(songs.size() - 1) == null) {
            songs.remove(songs.size() - 1);
            adapter.notifyItemRemoved(songs.size());
        }
    }

    /** Shows the songs, or the view for emptyMessage (retry after a failed request). */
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
        // The layout is chosen by comparing the message with the string resources; any other
        // message gets the no-data layout.
        if (emptyMessage.equals(getString(R.string.err_internet_not_conn))) {
            layout = R.layout.layout_err_internet;
        } else if (emptyMessage.equals(getString(R.string.err_server))) {
            layout = R.layout.layout_err_server;
        }
        View error = LayoutInflater.from(getActivity()).inflate(layout, emptyView, false);
        ((TextView) error.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
        View retry = error.findViewById(R.id.btn_empty_try);
        // Only the internet and server error views offer a retry; a no-data result gets no retry
        // button.
        retry.setVisibility(layout == R.layout.layout_err_nodata ? View.GONE : View.VISIBLE);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSongs();
            }
        });
        emptyView.addView(error);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String text) {
            // a new search starts again from page 1; spaces are sent as %20
            AppConstants.searchQuery = text.replace(" ", "%20");
            // Resets paging to page 1 with no end reached, and resets the scroll listener's own
            // count, so scrolling the new results can ask for more pages.
            page = 1;
            endReached = false;
            scrollListener.reset();
            // Clearing also drops a pending loading row; a page still loading for the old search
            // is ignored through its request number.
            songs.clear();
            adapter.notifyDataSetChanged();
            loadSongs();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String text) {
            // Returning false leaves typing to the SearchView's default, so only a submit starts a
            // search.
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setOnQueryTextListener(queryListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering delivers the latest sticky song-changed event, including one posted while
        // the fragment was stopped.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    /** The player's song-changed event: redraw the rows so the playing song is marked. */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSongChanged(Album album) {
        adapter.notifyDataSetChanged();
        // Removing the sticky event keeps it from being replayed at the next registration.
        BusProvider.getBus().removeStickyEvent(album);
    }
}
