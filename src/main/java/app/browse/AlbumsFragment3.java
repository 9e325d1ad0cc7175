/*
 * Searches albums for the shared query in AppConstants.searchQuery and shows them in a two-column
 * grid, loading more pages as the user scrolls. onCreateView sets up the grid and its listeners
 * and requests the first page. loadAlbums sends the query with the current page, and an answer to
 * the newest request appends to albums and calls showAlbums. showAlbums builds the adapter for a
 * query's first page and only refreshes it for later pages. The fields page, noMoreAlbums,
 * loadingMore, requestPending and requestCount are shared by the scroll listener, the search box
 * listener and the request callback, and a new query resets them before it loads. updateEmptyState
 * puts an error panel, chosen by errorMessage, in place of the grid.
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
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriza.AbientSounds.MainActivity;
import com.jalriza.AbientSounds.R;
import com.jalriza.AbientSounds.SongByCatActivity;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.EndlessScrollListener;
import com.jalriza.utils.RecyclerItemClickListener;

import app.adapter.AlbumsAdapter;
import app.remote.callback.AlbumListCallback;
import app.callback.ItemClickListener;
import app.model.Album;
import app.remote.task.AlbumListTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumsFragment3 extends Fragment{

    /**
     * The list the adapter is built over in showAlbums. Pages are appended to it and the adapter
     * is notified, and a new query clears it in place, so the adapter keeps seeing the same list
     * object.
     */
    private ArrayList<Album> albums;
    private AlbumsAdapter albumsAdapter;
    private RecyclerView albumsRecycler;
    private FrameLayout emptyLayout;
    private CircularProgressBar progressBar;
    /**
     * The page number sent with the next request. It starts at 1, rises only when a page comes
     * back with albums, and a new query sets it back to 1. For example, after two pages that each
     * return albums it holds 3.
     */
    private int page = 1;
    /** Asks for the next page near the end of the list; a new query starts it over. */
    private EndlessScrollListener scrollListener;
    /**
     * Set once a page comes back empty. It stops the scroll listener from asking for more until a
     * new query clears it.
     */
    private Boolean noMoreAlbums = false;
    /**
     * Holds one of three error strings. updateEmptyState compares it against those strings to pick
     * a panel, so it has to be set before that method runs with an empty list.
     */
    private String errorMessage;
    /**
     * False for the first page of a query, so showAlbums creates a new adapter. The scroll path
     * sets it to true so that later pages only notify the existing adapter.
     */
    private Boolean loadingMore = false;
    /**
     * Blocks a second scroll-triggered request while one is in flight. It is cleared once an
     * answer is handled, or at once when there is no network.
     */
    private Boolean requestPending = false;
    /** Counts the requests sent; only the answer to the latest one is shown. */
    private int requestCount = 0;
    /**
     * Handles the network checks, request building, dialogs and ad loading. The listener given to
     * it here opens the tapped album.
     */
    private ApiClient searchHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);
        // Opens SongByCatActivity with the type, id and name extras for the album at the tapped
        // position. That position comes from the grid's touch listener below.
        searchHelper = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent i = new Intent(getActivity(), SongByCatActivity.class);
                i.putExtra("type", getString(R.string.albums));
                i.putExtra("id", albumsAdapter.getItem(position).getId());
                i.putExtra("name", albumsAdapter.getItem(position).getName());
                startActivity(i);
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_albums));

        albums = new ArrayList<Album>();
        emptyLayout = (FrameLayout) rootView.findViewById(R.id.fl_empty);

        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_albums);
        albumsRecycler = rootView.findViewById(R.id.rv_albums);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        albumsRecycler.setLayoutManager(layoutManager);
        albumsRecycler.setItemAnimator(new DefaultItemAnimator());
        albumsRecycler.setHasFixedSize(true);

        // Assigned inline so that queryListener can reset the listener's own counters when a new
        // query starts.
        albumsRecycler.addOnScrollListener(scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page argument here is ignored, because the fragment's own page field decides
                // what is requested.
                if (!noMoreAlbums && !requestPending) {
                    requestPending = true;
                    // A zero delay posts the load to the end of the main thread's queue, so it
                    // runs after the current scroll callback returns instead of inside it.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Marks this as an appended page, so showAlbums notifies the adapter
                            // instead of rebuilding it.
                            loadingMore = true;
                            loadAlbums();
                        }
                    }, 0);
                }
            }
        });

        albumsRecycler.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        searchHelper.performClick(position, "");
                    }
                })
        );

        // Requests the first page for whatever query AppConstants.searchQuery already holds.
        loadAlbums();

        setHasOptionsMenu(true);

        return rootView;
    }

    private void loadAlbums() {
        if (searchHelper.isNetworkAvailable()) {
            // Each request takes the next number, and the callback drops the answer if a newer
            // request has been sent since. For example, query A sends request 3 and query B sends
            // request 4 before A answers; A's answer then sees 3 != 4 and is ignored.
            final int request = ++requestCount;
            AlbumListTask albumListTask = new AlbumListTask(new AlbumListCallback() {
                @Override
                public void onStart() {
                    // The spinner and hidden grid apply only to a query's first page, when the
                    // list is empty. Later pages keep the grid visible while they load.
                    if (albums.size() == 0) {
                        albums.clear();
                        emptyLayout.setVisibility(View.GONE);
                        albumsRecycler.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String status, String code, String message, ArrayList<Album> albums) {
                    // an answer to an older query (or its page) would mix into the new results
                    if (request != requestCount) {
                        return;
                    }
                    // The answer can arrive after the fragment has left its activity, and
                    // getString needs an attached fragment.
                    if (getActivity() != null) {
                        // Status "1" means the server handled the search. Code "-1" brings up the
                        // unauthorised-access dialog with the server's message instead of results.
                        if (status.equals("1")) {
                            if (code.equals("-1")) {
                                searchHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                // The parameter albums hides the field of the same name, so the
                                // fragment's list is reached through AlbumsFragment3.this.
                                if (albums.size() != 0) {
                                    page++;
                                    AlbumsFragment3.this.albums.addAll(albums);
                                    showAlbums();
                                } else {
                                    // An empty page ends paging. If it is the first page, the list
                                    // stays empty and updateEmptyState shows the no-albums panel.
                                    // If it is a later page, the list already has items and the
                                    // grid stays visible.
                                    noMoreAlbums = true;
                                    errorMessage = getString(R.string.err_no_albums_found);
                                    // albumsAdapter is still null when a query's first page is
                                    // itself empty, so the call is guarded.
                                    try {
                                        albumsAdapter.hideLoader();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    updateEmptyState();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }
                        progressBar.setVisibility(View.GONE);
                        requestPending = false;
                    }
                }
            }, searchHelper.buildRequest("song_search", page, "", "", AppConstants.searchQuery, "album", "", "", "", "", "", "", "", "", "", "", "", null));
            albumListTask.execute();
        } else {
            // With no network, nothing is sent and requestCount does not change, so the answer to
            // an earlier request can still be shown.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
            requestPending = false;
        }
    }

    private void showAlbums() {
        if (!loadingMore) {
            albumsAdapter = new AlbumsAdapter(getActivity(), albums, true);
            albumsRecycler.setAdapter(albumsAdapter);
            updateEmptyState();
        } else {
            albumsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Attached to the search box in onCreateOptionsMenu.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String newText) {
            // When offline, a submit only shows a toast and leaves the current results and paging
            // state as they are.
            if (searchHelper.isNetworkAvailable()) {
                // Paging state is reset before the list is cleared and the load starts, so the
                // first page of the new query builds a new adapter.
                page = 1;
                noMoreAlbums = false;
                scrollListener.reset();
                loadingMore = false;
                // spaces are URL-encoded for the request
                AppConstants.searchQuery = newText.replace(" ", "%20");
                // Clearing the list first makes onStart see it empty and show the spinner. The
                // notify keeps the old rows from being drawn over the emptied list.
                albums.clear();
                if (albumsAdapter != null) {
                    albumsAdapter.notifyDataSetChanged();
                }
                loadAlbums();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }
            // Returning true tells SearchView that the submit has been handled.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Typing alone never searches; only a submit does.
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items the host already added, so only the search menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Shows the grid when there are albums. Otherwise it rebuilds the error panel from
     * errorMessage.
     */
    public void updateEmptyState() {
        if (albums.size() > 0) {
            albumsRecycler.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            albumsRecycler.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Removes the previous panel so that repeated failures do not stack panels.
            emptyLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView = null;

            // The panel layout is chosen by which of the three error strings errorMessage equals.
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                rootView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                rootView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                rootView = inflater.inflate(R.layout.layout_err_server, null);
            }

            TextView errorText = (TextView) rootView.findViewById(R.id.tv_empty_msg);
            errorText.setText(errorMessage);

            View tryButton = rootView.findViewById(R.id.btn_empty_try);
            // Retry runs loadAlbums again with the current page and query.
            tryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAlbums();
                }
            });

            emptyLayout.addView(rootView);
        }
    }
}
