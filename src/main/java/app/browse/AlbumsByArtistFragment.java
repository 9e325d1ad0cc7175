/*
 * Shows a two-column grid of one artist's albums, fetched page by page from a remote list request,
 * with an entry that opens all of that artist's songs. onCreateView wires the views, grid, click
 * handlers and scroll listener, then calls loadAlbums for the first page. The AlbumListTask
 * callback appends results to the shared albums list and hands off to showAlbums or
 * updateEmptyView. The fields page, loading, reloading and endReached carry paging state between
 * calls. The listener given to ApiClient opens SongByCatActivity for either one album or the whole
 * artist.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumsAdapter;
import app.remote.callback.AlbumListCallback;
import app.callback.ItemClickListener;
import app.model.Album;
import app.model.Artist;
import app.remote.task.AlbumListTask;

import com.jalriza.AbientSounds.R;
import com.jalriza.AbientSounds.SongByCatActivity;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.EndlessScrollListener;
import com.jalriza.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumsByArtistFragment extends Fragment {
    private ApiClient apiHelper;
    private AlbumsAdapter adapter;
    private ArrayList<Album> albums;
    private GridLayoutManager layoutManager;
    private FrameLayout emptyLayout;
    private RecyclerView albumsList;
    private CircularProgressBar progressBar;
    private TextView artistName;
    private LinearLayout allSongsLayout;

    private String errorMessage;
    /**
     * Next page to request. It starts at 1 and grows only when a page returns items, so a failed
     * or empty request asks for the same page again.
     */
    private int page = 1;
    /**
     * Set once a page comes back empty; after that, scrolling to the bottom requests nothing more.
     */
    private Boolean endReached = false;
    /**
     * Set to true before every scroll-triggered load and never reset, so later pages notify the
     * existing adapter instead of building a new one.
     */
    private Boolean reloading = false;
    /**
     * Set when a scroll load is queued and cleared when the request finishes or is skipped
     * offline, so only one page request runs at a time.
     */
    private Boolean loading = false;
    private Artist item;

    /**
     * Submitting stores the query in AppConstants.searchQuery with each space replaced by %20,
     * then pushes AlbumsFragment3 onto the back stack above this screen.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            // Returning false leaves typing to the SearchView's default handling, so nothing is
            // searched until submit.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            AppConstants.searchQuery = s.replace(" ", "%20");

            Fragment searchFragment = new AlbumsFragment3();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The fragment to hide is picked by index: with no back stack entries index 0 is
            // hidden, with one entry index 1.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, searchFragment, getString(R.string.search_albums));
            transaction.addToBackStack(getString(R.string.search_albums));
            transaction.commit();

            return true;
        }
    };

    public AlbumsByArtistFragment() {
        // Required empty public constructor
    }

    /**
     * Requests the current page of this artist's albums. Without a network it shows the offline
     * panel and clears loading so a later scroll or retry can try again.
     */
    private void loadAlbums() {
        if (apiHelper.isNetworkAvailable()) {
            AlbumListTask albumListTask = new AlbumListTask(new AlbumListCallback() {
                @Override
                public void onResult(String success, String result, String message, ArrayList<Album> itemList) {
                    // Results that arrive after the fragment has left its activity are dropped,
                    // since getString and the views need an attached activity.
                    if (getActivity() != null) {
                        if (success.equals("1")) {
                            // A success flag of "1" with result "-1" means access was refused: a
                            // dialog shows the server message and the list is left as it was.
                            if (result.equals("-1")) {
                                apiHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                if (itemList.size() != 0) {
                                    page = page + 1;
                                    albums.addAll(itemList);
                                    showAlbums();
                                } else {
                                    // An empty page ends paging. The empty panel appears only when
                                    // no album was loaded at all, because updateEmptyView checks
                                    // the whole list.
                                    endReached = true;
                                    errorMessage = getString(R.string.err_no_albums_found);

                                    // The adapter is created only in showAlbums, so it is still
                                    // null when the very first page is empty; the catch keeps that
                                    // case from stopping the callback.
                                    try {
                                        adapter.hideLoader();
                                    }catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    updateEmptyView();
                                }

                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }

                        // Runs on every outcome, the refused-access case included, so the spinner
                        // hides and the next scroll can load again.
                        progressBar.setVisibility(View.GONE);
                        loading = false;

                    }
                }

                @Override
                public void onStart() {
                    // The full-screen spinner appears only while nothing is loaded; later pages
                    // rely on the adapter's loader row instead.
                    if(albums.size() == 0) {
                        albums.clear();
                        emptyLayout.setVisibility(View.GONE);
                        albumsList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, apiHelper.buildRequest("artist_album_list", page, "", item.getId(), "", "", "", "", "", "", "", "", "", "", "", "", "", null));
            albumListTask.execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
            loading = false;
        }
    }

    /**
     * The first page creates the adapter over albums and attaches it. Later pages only tell the
     * existing adapter that its data changed.
     */
    private void showAlbums() {
        if (!reloading) {
            adapter = new AlbumsAdapter(getActivity(), albums, true);
            albumsList.setAdapter(adapter);

            updateEmptyView();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_albums_by_art, container, false);
        apiHelper = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String itemType) {
                Intent i = new Intent(getActivity(), SongByCatActivity.class);
                // An empty type comes from an album tile and opens that album. "all" comes from
                // the all-songs row and opens every song of the artist. Any other type starts the
                // activity with no extras.
                switch (itemType) {
                    case "":
                        i.putExtra("type", getString(R.string.albums));
                        i.putExtra("id", adapter.getItem(position).getId());
                        i.putExtra("name", adapter.getItem(position).getName());
                        break;
                    case "all":
                        i.putExtra("type", getString(R.string.artist));
                        i.putExtra("id", item.getId());
                        i.putExtra("name", item.getName());
                        break;
                }

                startActivity(i);
            }
        });

        albums = new ArrayList<>();
        // The fragment must be created with an "item" argument holding an Artist. Its id drives
        // the request, and its name fills the header and the all-songs extras.
        item = (Artist)getArguments().getSerializable("item");

        progressBar = (CircularProgressBar) view.findViewById(R.id.pb_albums);
        emptyLayout = (FrameLayout) view.findViewById(R.id.fl_empty);
        artistName = (TextView) view.findViewById(R.id.tv_artist);
        allSongsLayout = (LinearLayout) view.findViewById(R.id.ll_artist_all_songs);
        albumsList = (RecyclerView) view.findViewById(R.id.rv_albums);

        // Two albums per row; the span lookup below widens the loader row to both columns.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the loader row takes the whole width of the grid
                return adapter.isLoaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        albumsList.setNestedScrollingEnabled(false);
        albumsList.setLayoutManager(layoutManager);
        albumsList.setItemAnimator(new DefaultItemAnimator());
        albumsList.setHasFixedSize(true);

        artistName.setText(item.getName());
        allSongsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is only a placeholder, since the "all" branch reads item rather than
                // the adapter.
                apiHelper.performClick(0, "all");
            }
        });

        albumsList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                apiHelper.performClick(position, "");
            }
        }));

        albumsList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int firstVisibleItem, int visibleItemCount) {
                // Both guards are checked and loading is set right away, before the posted
                // runnable runs. Further scroll callbacks in between therefore queue no second
                // request.
                if (!endReached) {
                    if (!loading) {
                        loading = true;
                        // A zero delay still defers the load to a later main-thread message,
                        // outside the scroll callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reloading = true;
                                loadAlbums();
                            }
                        }, 0);
                    }
                }
            }
        });

        // Runs the first load while reloading is false, so showAlbums builds and attaches the
        // adapter.
        loadAlbums();

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by other fragments, so only the search action shows on
        // this screen.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem mi = menu.findItem(R.id.menu_search);
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Chooses between the grid and the error panel by whether any album is loaded, not by the last
     * request's result. errorMessage picks the panel layout by comparing it with three known
     * strings.
     */
    public void updateEmptyView() {
        if (albums.size() > 0) {
            albumsList.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            albumsList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Old panels are removed so that repeated errors or retries do not stack views.
            emptyLayout.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = null;
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }

            TextView emptyTitle = (TextView) view.findViewById(R.id.tv_empty_msg);
            emptyTitle.setText(errorMessage);
            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry asks again for the current page, because page only advances on a
                    // non-empty result.
                    loadAlbums();
                }
            });

            emptyLayout.addView(view);
        }
    }
}
