/*
 * Shows the server's latest songs in an endlessly scrolling list and starts playback through
 * PlayerService. loadSongs sends a "latest" request for the current page through
 * PlaylistSongsTask; onEnd appends each non-empty page, advances page, and either creates the
 * adapter (first page) or notifies it (later pages). The loading flag drops scroll triggers while
 * a request is running, and noSongsFound stops paging after an empty page. Taps copy this list
 * into the shared AppConstants playlist when it is not the current one, set the play position and
 * send a play action to the service. Between onStart and onStop the fragment listens on the event
 * bus for Album events that refresh the rows.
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriza.AbientSounds.PlayerService;
import com.jalriza.AbientSounds.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.remote.task.PlaylistSongsTask;
import app.adapter.SongAdapter;
import app.callback.AdapterCallback;
import app.callback.ItemClickListener;
import app.callback.LatestSongsCallback;
import app.model.Album;
import app.model.Playlist;
import app.model.Song;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.BusProvider;
import com.jalriza.utils.EndlessScrollListener;

public class LatestFragment extends Fragment {
    private ApiClient api;
    private RecyclerView list;
    private ArrayList<Song> songs;
    private SongAdapter adapter;
    private CircularProgressBar progressBar;
    private FrameLayout emptyView;
    /**
     * The value lat tags this list in AppConstants.currentListType, so playback can tell whether
     * the shared playlist already holds these songs.
     */
    private String emptyMessage, sortType = "lat";
    /**
     * Next page to request, starting at 1; it moves on only after a successful, non-empty page.
     */
    private int page = 1;
    /**
     * reloading is false for the first page and true once scrolling has asked for more; loading
     * blocks overlapping scroll loads.
     */
    private Boolean noSongsFound = false, reloading = false, loading = false;
    private SearchView searchView;

    public LatestFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);
        setHasOptionsMenu(true);
        api = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                AppConstants.isOnline = true;
                // The shared playlist is replaced only when another list was playing; for example,
                // with currentListType already lat, tapping row 3 just sets playPos to 3 and keeps
                // the queue.
                if (!AppConstants.currentListType.equals(sortType)) {
                    AppConstants.playList.clear();
                    AppConstants.playList.addAll(songs);
                    AppConstants.currentListType = sortType;
                    AppConstants.isNewList = true;
                }
                AppConstants.playPos = position;
                Intent player = new Intent(getActivity(), PlayerService.class);
                player.setAction("action.ACTION_PLAY");
                getActivity().startService(player);
            }
        });
        songs = new ArrayList<>();
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_latest);
        list = (RecyclerView) rootView.findViewById(R.id.rv_latest);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        list.setLayoutManager(lm);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setHasFixedSize(true);
        list.setNestedScrollingEnabled(false);
        emptyView = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        list.addOnScrollListener(new EndlessScrollListener(lm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!noSongsFound && !loading) {
                    loading = true;
                    // A zero delay still defers the load to a later pass of the main message loop,
                    // outside the scroll callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Setting reloading makes showSongs notify the existing adapter
                            // instead of building a new one over the list.
                            reloading = true;
                            loadSongs();
                        }
                    }, 0);
                }
            }
        });
        // The first page loads as soon as the view is built, with reloading still false.
        loadSongs();
        return rootView;
    }

    private void loadSongs() {
        // Without a network no task runs; loading is reset so a later scroll or the retry button
        // can try again.
        if (api.isNetworkAvailable()) {
            PlaylistSongsTask songsTask = new PlaylistSongsTask(new LatestSongsCallback() {
                @Override
                public void onStart() {
                    // The spinner replaces the list only while nothing has loaded yet; later pages
                    // load behind the visible list.
                    if (songs.size() == 0) {
                        songs.clear();
                        emptyView.setVisibility(View.GONE);
                        list.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String responseCode, String errorCode, String message,
                                  ArrayList<Song> songsArray) {
                    if (getActivity() != null) {
                        // A response code of 1 leads to the songs or the error-code check; any
                        // other code shows the server error view.
                        if (responseCode.equals("1")) {
                            if (errorCode.equals("-1")) {
                                // An error code of -1 shows an unauthorized-access dialog with the
                                // server message and leaves songs and page unchanged.
                                api.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                if (songsArray.size() != 0) {
                                    songs.addAll(songsArray);
                                    // When this list is the one being played, the shared playlist
                                    // is rebuilt with every loaded song, including the new page,
                                    // and an empty Playlist event is posted on the bus.
                                    if(reloading && AppConstants.currentListType.equals(sortType)) {
                                        AppConstants.playList.clear();
                                        AppConstants.playList.addAll(songs);
                                        try {
                                            BusProvider.getBus().post(new Playlist("", "", null));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // For example, after pages 1 and 2 succeed, page is 3 and the
                                    // next scroll asks for page 3.
                                    page += 1;
                                    showSongs();
                                } else {
                                    // From here on onLoadMore requests nothing more; if earlier
                                    // pages loaded, songs is not empty and updateEmptyView keeps
                                    // the list visible.
                                    noSongsFound = true;
                                    emptyMessage = getString(R.string.err_no_songs_found);
                                    updateEmptyView();
                                }
                            }
                        } else {
                            emptyMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }
                        progressBar.setVisibility(View.GONE);
                        // Cleared only when the fragment is still attached; after a detach the
                        // flag stays set.
                        loading = false;
                    }
                }
            }, api.buildRequest("latest", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null));
            songsTask.execute();
        } else {
            emptyMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
            loading = false;
        }
    }

    private void showSongs() {
        // Only the first successful page builds the adapter and binds it; later pages reuse it
        // over the same songs list.
        if (!reloading) {
            adapter = new SongAdapter(getActivity(), songs, new AdapterCallback() {
                @Override
                public void onUpdate() {

                }

                @Override
                public void onItemClick(int position) {
                    api.performClick(position, "");
                }
            }, "online");
            list.setAdapter(adapter);
            updateEmptyView();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits event delivery to while the
        // fragment is started.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String text) {
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(text);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    public void updateEmptyView() {
        if (songs.size() > 0) {
            list.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            View emptyMsg = null;
            LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is chosen by comparing the message with the three error strings; each
            // layout is expected to hold tv_empty_msg and btn_empty_try.
            if (emptyMessage.equals(getString(R.string.err_no_songs_found))) {
                emptyMsg = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (emptyMessage.equals(getString(R.string.err_internet_not_conn))) {
                emptyMsg = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (emptyMessage.equals(getString(R.string.err_server))) {
                emptyMsg = inflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) emptyMsg.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            // Retry calls loadSongs again with page, reloading and noSongsFound as they are.
            emptyMsg.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadSongs();
                }
            });
            emptyView.addView(emptyMsg);
        }
    }

    /**
     * Any Album event, including one posted before this fragment registered, refreshes every row;
     * an adapter that does not exist yet throws, which is caught and printed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album bus) {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removing the sticky event stops it from being delivered again on the next onStart.
        BusProvider.getBus().removeStickyEvent(bus);
    }
}
