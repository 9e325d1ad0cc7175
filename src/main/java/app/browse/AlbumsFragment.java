/*
 * Shows a two-column grid of albums fetched page by page from the server, with an empty-state
 * panel for no data, no connection or server errors, and a search box that opens a results
 * fragment on top. onCreateView wires up the views and the scroll listener, then calls loadAlbums.
 * loadAlbums runs an AlbumListTask whose callback appends results to the shared albums list and
 * then calls showAlbums or updateEmptyView. The fields page, endReached, loading and reloading are
 * shared by the scroll listener, the task callback and the retry button. Together they decide
 * which page is requested next and whether another request may start.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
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
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumsAdapter;
import app.remote.task.AlbumListTask;
import app.remote.callback.AlbumListCallback;
import app.callback.ItemClickListener;
import app.model.Album;

import com.jalriza.AbientSounds.R;
import com.jalriza.AbientSounds.SongByCatActivity;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.EndlessScrollListener;
import com.jalriza.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumsFragment extends Fragment {

    private CircularProgressBar progressBar;
    private FrameLayout emptyView;
    private RecyclerView albumsView;

    private GridLayoutManager layoutManager;
    private AlbumsAdapter albumsAdapter;
    private ApiClient requestHelper;

    /**
     * Next page to request. It starts at 1 and grows only after a non-empty page arrives, so a
     * retry after an error or no connection asks for the same page again.
     */
    private int page = 1;
    private String errorMessage;
    private ArrayList<Album> albums;
    /**
     * endReached stops further paging once an empty page comes back. loading blocks overlapping
     * scroll-triggered requests until the callback or the offline branch clears it. reloading is
     * set by the scroll listener so showAlbums updates the existing adapter instead of replacing
     * it.
     */
    private Boolean endReached = false, reloading = false, loading = false;

    public AlbumsFragment() {
    }

    /**
     * Either starts an AlbumListTask for the current page or, when offline, shows the
     * no-connection panel. The request is built from page at call time, so page must be advanced
     * only after a successful result.
     */
    private void loadAlbums() {
        if (requestHelper.isNetworkAvailable()) {
              AlbumListTask albumsListTask = new AlbumListTask(new AlbumListCallback() {
                @Override
                public void onResult(String response, String succMsg, String messageText, ArrayList<Album> fetchedAlbums) {
                    // The callback can arrive after the fragment is detached; getString and the
                    // views need an attached fragment, so the result is dropped in that case.
                    if (getActivity() != null) {
                        // "1" is the task's result code. Within it, a status of "-1" means the
                        // server refused the request, which is shown as a dialog with the server's
                        // message rather than in the empty panel.
                        if (response.equals("1")) {
                            if (succMsg.equals("-1")) {
                                requestHelper.showErrorDialog(getString(R.string.error_unauth_access), messageText);
                            } else {
                                // Example: page 1 returns 10 albums, so page becomes 2 and the
                                // list holds 10. If page 2 then returns none, endReached is set
                                // and no further scroll loads start.
                                if (fetchedAlbums.size() != 0) {
                                    page = page + 1;
                                    albums.addAll(fetchedAlbums);
                                    showAlbums();
                                } else {
                                    endReached = true;
                                    errorMessage = getString(R.string.err_no_albums_found);
                                    // If hideLoader throws, for instance when the very first page
                                    // is empty and no adapter was ever created, the catch lets
                                    // updateEmptyView still show the no-data panel.
                                    try {
                                        albumsAdapter.hideLoader();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    updateEmptyView();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }
                        // Runs on every outcome that reaches this point, so the full-screen
                        // spinner is hidden and the scroll listener may request again.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }

                @Override
                public void onStart() {
                    // Only the first load, with nothing shown yet, hides the grid and empty panel
                    // behind the full-screen spinner; later pages keep the grid visible.
                    if (albums.size() == 0) {
                        albums.clear();
                        emptyView.setVisibility(View.GONE);
                        albumsView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, requestHelper.buildRequest("album_list", page, "",
                      "","","",
                      "", "",
                      "", "",
                      "" , "",
                      "", "",
                      "", "",
                      "", null));
              albumsListTask.execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
            loading = false;
        }
    }

    /**
     * On the first load, or a retry from the empty panel, reloading is still false, so a new
     * adapter is attached and visibility is updated. After a scroll-triggered load the existing
     * adapter is only told to redraw.
     */
    private void showAlbums() {
        if (!reloading) {
            albumsAdapter = new AlbumsAdapter(getActivity(), albums, true);
            albumsView.setAdapter(albumsAdapter);
            updateEmptyView();
        } else {
            albumsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);

        // Tapping an album opens SongByCatActivity with the albums type label and the tapped
        // album's id and name, read from the adapter at that position.
        requestHelper = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                intent.putExtra("type", getString(R.string.albums));
                intent.putExtra("id", albumsAdapter.getItem(position).getId());
                intent.putExtra("name", albumsAdapter.getItem(position).getName());
                startActivity(intent);
            }
        });
        albums = new ArrayList<>();
        progressBar = rootView.findViewById(R.id.pb_albums);
        emptyView = rootView.findViewById(R.id.fl_empty);
        albumsView = rootView.findViewById(R.id.rv_albums);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // The adapter's loader row takes all columns while each album takes one. With a span count
        // of 2, the loader position returns 2 and any other position returns 1.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return albumsAdapter.isLoaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        albumsView.setLayoutManager(layoutManager);
        albumsView.setItemAnimator(new DefaultItemAnimator());
        albumsView.setHasFixedSize(true);
        albumsView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                requestHelper.performClick(position, "");
            }
        }));
        albumsView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The listener's own page argument is not used; the fragment's page field drives
                // the request. loading is set here, before the deferred load runs, so repeated
                // scroll events do not queue duplicates.
                if (!endReached && !loading) {
                    loading = true;
                    // A zero delay still moves the load out of the scroll callback to a later pass
                    // of the main thread's message queue.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            reloading = true;
                            loadAlbums();
                        }
                    }, 0);
                }
            }
        });
        loadAlbums();
        setHasOptionsMenu(true);
        return rootView;
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Spaces become %20 before the query is stored in the shared static
            // AppConstants.searchQuery, so "rain forest" is stored as "rain%20forest".
            AppConstants.searchQuery = query.replace(" ", "%20");
            Fragment fragment = new AlbumsFragment3();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment at the index equal to the back stack count, which is index 0 when
            // nothing has been pushed yet. Adding the transaction to the back stack lets Back
            // remove the search results and show the hidden fragment again.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, fragment, getString(R.string.search_albums));
            transaction.addToBackStack(getString(R.string.search_albums));
            transaction.commit();
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), 9);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Shows the grid when any album is loaded. Otherwise it rebuilds the empty panel from scratch,
     * removing the previous error view so only one is shown.
     */
    public void updateEmptyView() {
        if (albums.size() > 0) {
            albumsView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            albumsView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();

            LayoutInflater vi = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            // The layout is chosen by comparing errorMessage with the three known error strings,
            // so errorMessage must already hold one of them when this runs with an empty list.
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                view = vi.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = vi.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = vi.inflate(R.layout.layout_err_server, null);
            }
            TextView emptyMsgText = view.findViewById(R.id.tv_empty_msg);
            emptyMsgText.setText(errorMessage);
            // The retry button calls loadAlbums again with the unchanged page; reloading keeps
            // whatever value it already had.
            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAlbums();
                }
            });
            emptyView.addView(view);
        }
    }
}
