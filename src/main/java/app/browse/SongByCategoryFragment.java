/*
 * Shows the server's song list one page at a time in a vertical list, starts playback through
 * PlayerService when a row is tapped, and offers a search box that opens SearchFragment over it.
 * loadSongs runs a PlaylistSongsTask for the current page, and its callbacks add the results to
 * songs, advance page and either build the adapter or refresh it. The scroll listener appends a
 * null loading row and asks for the next page when no request is pending, while endReached stops
 * further scroll requests after an empty page. The loading and loadingMore flags, the songs list
 * and the shared AppConstants play queue tie these steps together. Failures replace the list with
 * an error view that has a retry button.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SongAdapter;
import app.callback.AdapterCallback;
import app.callback.ItemClickListener;
import app.callback.LatestSongsCallback;
import app.model.Album;
import app.model.Playlist;
import app.model.Song;
import app.remote.task.PlaylistSongsTask;

import com.jalriza.AbientSounds.PlayerService;
import com.jalriza.AbientSounds.R;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.BusProvider;
import com.jalriza.utils.EndlessScrollListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongByCategoryFragment extends Fragment {

    private RecyclerView songList;
    private FrameLayout emptyContainer;
    private ApiClient songHelper;

    private String errorMessage;
    private SongAdapter songAdapter;
    private ArrayList<Song> songs;
    private CircularProgressBar loadingBar;
    /**
     * Key that marks the shared play queue as filled from this list; it is compared with
     * AppConstants.currentListType on taps and when later pages arrive.
     */
    private String category = "all";
    private int page = 1;
    /**
     * endReached turns true after a page comes back empty, and loading is true while a
     * scroll-triggered request is pending. loadingMore turns true on the first scroll load and is
     * never reset here, so from then on setupAdapter refreshes the existing adapter instead of
     * building a new one.
     */
    private Boolean endReached = false, loadingMore = false, loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_song_by_cat, container, false);

        // onItemClick treats position as an index into songs, the same list the adapter shows.
        this.songHelper = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {

                AppConstants.isOnline = true;
                // replace the play queue only when it was filled from another list
                if (!AppConstants.currentListType.equals(category)) {
                    AppConstants.playList.clear();
                    AppConstants.playList.addAll(songs);
                    AppConstants.currentListType = category;
                    AppConstants.isNewList = true;
                }
                // The position is stored even when the queue is kept, so tapping another row of
                // the same list only moves playback within it.
                AppConstants.playPos = position;

                // The intent carries only the action; the queue and position travel through the
                // AppConstants fields set above.
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });

        this.songs = new ArrayList<Song>();

        this.emptyContainer = (FrameLayout) v.findViewById(R.id.fl_empty);
        this.loadingBar = (CircularProgressBar) v.findViewById(R.id.pb_song_by_cat);
        this.songList = (RecyclerView) v.findViewById(R.id.rv_song_by_cat);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        this.songList.setLayoutManager(layoutManager);
        this.songList.setItemAnimator(new DefaultItemAnimator());
        this.songList.setHasFixedSize(true);

        this.songList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemCount) {

                if (!endReached) {
                    // While one page is still pending, loading blocks a second loading row and a
                    // second request.
                    if (!loading) {
                        loading = true;
                        // a null item shows the loading row at the end of the list
                        songs.add(null);
                        // Notifying the single insert lets the loading row appear without
                        // rebinding the rows already shown.
                        songAdapter.notifyItemInserted(songs.size() - 1);

                        // A zero delay still defers loadSongs to a later turn of the main looper,
                        // after this scroll callback has returned.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadingMore = true;
                                loadSongs();
                            }
                        }, 0);
                    }
                }

            }
        });

        // The first page loads with loadingMore false, so its results build a new adapter.
        loadSongs();
        setHasOptionsMenu(true);
        return v;
    }

    private void loadSongs() {
        if (this.songHelper.isNetworkAvailable()) {
            // The request is built at call time with the current page value, for example page 3
            // after two non-empty pages.
            PlaylistSongsTask task = new PlaylistSongsTask(new LatestSongsCallback() {

                @Override
                public void onStart() {

                    // Example: 20 songs plus the loading row make 21 items; removing index 20
                    // leaves size 20, which is the removed position passed to notifyItemRemoved.
                    if (loadingMore) {
                        // drop the loading row added before this page was requested
                        songs.remove(songs.size() - 1);
                        songAdapter.notifyItemRemoved(songs.size());
                    }
                    // Only an empty list gets the full-screen progress bar, so a scroll load keeps
                    // the rows already shown visible.
                    if (songs.size() == 0) {
                        songs.clear();
                        emptyContainer.setVisibility(View.GONE);
                        songList.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onEnd(String result, String status, String message, ArrayList<Song> songArrayList) {

                    // Results that arrive after the fragment has left its activity are dropped,
                    // since getString and the error views need an activity.
                    if (getActivity() != null) {
                        // Any result other than "1" gets the server error view; with "1", a status
                        // of "-1" shows the unauthorized-access dialog and adds nothing.
                        if (result.equals("1")) {
                            if (status.equals("-1")) {
                                songHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                if (songArrayList.size() != 0) {

                                    songs.addAll(songArrayList);

                                    // keep a queue that was started from this list in sync
                                    if (loadingMore && AppConstants.currentListType.equals(category)) {
                                        AppConstants.playList.clear();
                                        AppConstants.playList.addAll(songs);
                                        try {
                                            // Posts a Playlist event with empty fields on the bus;
                                            // an exception from posting is printed and does not
                                            // stop the page from being shown.
                                            BusProvider.getBus().post(new Playlist("", "", null));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    // page grows only here, so a page that failed is requested
                                    // again with the same number on retry.
                                    page++;
                                    setupAdapter();

                                } else {
                                    // An empty page ends scroll paging; the empty view appears
                                    // only if songs also has no rows.
                                    endReached = true;
                                    errorMessage = getString(R.string.err_no_songs_found);
                                    updateEmptyView();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }

                        // Runs for every outcome while attached, so the progress bar hides and
                        // another scroll load may start.
                        loadingBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }
            }, songHelper.buildRequest("all_songs", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null));

            task.execute();
        } else {
            // a scroll load offline: its loading row goes, and a later scroll may ask again
            if (songs.remove(null)) {
                // remove(null) drops the first null, and with the loading row last, the new size
                // equals its old index.
                songAdapter.notifyItemRemoved(songs.size());
            }
            loading = false;
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
        }
    }

    private void setupAdapter() {
        // The first successful page builds the adapter around the songs list itself, so later
        // addAll calls only need a notify.
        if (!this.loadingMore) {
            this.songAdapter = new SongAdapter(getActivity(), songs, new AdapterCallback() {
                @Override
                public void onUpdate() {

                }

                @Override
                public void onItemClick(int position) {
                    // Passes the tapped position, with an empty type, to songHelper.performClick.
                    songHelper.performClick(position, "");
                }
            }, "online");

            this.songList.setAdapter(songAdapter);
            // Called after the first page so the list is shown in place of the empty container.
            updateEmptyView();
        } else {
            this.songAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits event delivery to the time the
        // fragment is started.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            AppConstants.searchQuery = query.replace(" ", "%20");
            SearchFragment rf = new SearchFragment();
            // hide the current fragment and show the search results on top of it
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The fragment to hide is picked by back-stack depth, for example index 0 with an
            // empty back stack and index 1 after one search.
            ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            ft.add(R.id.fragment, rf, getString(R.string.search));
            ft.addToBackStack(getString(R.string.search));
            ft.commit();
            // Returning false lets SearchView run its own default submit handling as well.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning true marks text changes as handled, so typing alone triggers nothing.
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        // Clearing first drops menu items added earlier, so only the search item is shown.
        m.clear();
        inflater.inflate(R.menu.menu_search, m);
        MenuItemCompat.setShowAsAction(m.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        SearchView searchView = (SearchView) m.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    public void updateEmptyView() {

        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            this.emptyContainer.setVisibility(View.VISIBLE);
            // Old error views are removed so that repeated calls leave only one.
            this.emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = null;
            // The layout is chosen by matching errorMessage against the three resource strings
            // that loadSongs sets.
            if (this.errorMessage.equals(getString(R.string.err_no_songs_found))) {
                emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (this.errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                emptyView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (this.errorMessage.equals(getString(R.string.err_server))) {
                emptyView = inflater.inflate(R.layout.layout_err_server, null);
            }

            ((TextView) emptyView.findViewById(R.id.tv_empty_msg)).setText(this.errorMessage);
            // The retry button runs loadSongs again with the current page.
            emptyView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadSongs();
                }
            });

            this.emptyContainer.addView(emptyView);
        }

    }

    /**
     * Because the subscription is sticky, an Album event posted before registration is delivered
     * when the fragment registers in onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(Album model) {
        // the event can come before the first page has made the adapter
        if (this.songAdapter != null) {
            this.songAdapter.notifyDataSetChanged();
        }
        // Removing the sticky event stops it from being delivered again at the next registration.
        BusProvider.getBus().removeStickyEvent(model);
    }

}
