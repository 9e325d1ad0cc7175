/*
 * Loads the server's playlists page by page into a two-column grid and opens a tapped playlist in
 * SongByServerPlaylistActivity. searchPlaylists sends a "playlist" request for the current page.
 * Its callback appends the results and advances the page, or marks the end and shows a layout
 * through showEmptyState. An endless scroll listener asks for the next page until an empty page
 * sets noMoreResults. The search view filters the items already loaded through the adapter's
 * filter instead of asking the server, and loadingMore decides whether showResults builds a new
 * adapter or notifies the existing one.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriza.AbientSounds.R;
import com.jalriza.AbientSounds.SongByServerPlaylistActivity;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.EndlessScrollListener;
import com.jalriza.utils.RecyclerItemClickListener;

import app.adapter.PlaylistAdapter2;
import app.model.Playlist2;
import app.callback.ItemClickListener;
import app.remote.callback.PlaylistSearchListener;
import app.remote.task.PlaylistsTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class PlaylistListFragment extends Fragment {
    private RecyclerView resultsList;
    private PlaylistAdapter2 playlistAdapter;
    private ApiClient requestHelper;
    private CircularProgressBar progressBar;
    private ArrayList<Playlist2> playlists;
    private GridLayoutManager layoutManager;
    private SearchView searchView;
    private FrameLayout emptyContainer;
    private String errorMessage;
    /**
     * Next page to request; it grows only after a page returns at least one playlist.
     */
    private int page = 1;
    /**
     * Set by an empty page; after that, scroll loads only hide the footer.
     */
    private Boolean noMoreResults = false;
    private Boolean loadingMore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);
        // The tapped item is taken from the adapter, not from the playlists list, and is passed to
        // the activity as the "item" extra.
        requestHelper = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent i = new Intent(getActivity(), SongByServerPlaylistActivity.class);
                i.putExtra("type", getString(R.string.playlist));
                i.putExtra("item", playlistAdapter.getItem(position));
                startActivity(i);
            }

        });

        playlists = new ArrayList<>();
        // a new view starts its list again from page 1 with a new adapter
        page = 1;
        noMoreResults = false;
        loadingMore = false;

        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_albums);
        resultsList = (RecyclerView) rootView.findViewById(R.id.rv_albums);
        // Two columns; the span lookup below lets footer rows stretch across both.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // footer items take the full row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // playlistAdapter is assigned in showResults just before setAdapter, so it exists
                // whenever the grid lays out items.
                return playlistAdapter.isFooter(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        resultsList.setLayoutManager(layoutManager);
        resultsList.setItemAnimator(new DefaultItemAnimator());
        resultsList.setHasFixedSize(true);
        resultsList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                requestHelper.performClick(pos, "");
            }
        }));
        // Each load request near the end of the list posts another page fetch until noMoreResults
        // is set.
        resultsList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if(!noMoreResults) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // loadingMore makes showResults notify the current adapter instead of
                            // replacing it.
                            loadingMore = true;
                            searchPlaylists();
                        }
                    }, 0);
                } else {
                    // Once the end is reached, the loading footer is removed instead of fetching.
                    playlistAdapter.hideFooter();

                }
            }
        });
        searchPlaylists();

        setHasOptionsMenu(true);

        return rootView;
    }

    private void searchPlaylists() {
        if (requestHelper.isNetworkAvailable()) {
            new PlaylistsTask(new PlaylistSearchListener() {
                @Override
                public void onStart() {
                    // The spinner appears only for a first page, while the list is still empty.
                    if(playlists.size() == 0){
                        playlists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        resultsList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String success, String key, String message, ArrayList<Playlist2> results) {
                    if (getActivity() != null) {
                        // Success "1" with key "-1" shows the unauthorized dialog; a success other
                        // than "1" shows the server-error layout.
                        if (success.equals("1")) {
                            if (key.equals("-1")) {
                                requestHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                if (results.size() != 0) {
                                    // The page advances only after a non-empty result, so a retry
                                    // asks for the same page again.
                                    page = page + 1;
                                    playlists.addAll(results);
                                    showResults();
                                } else {
                                    noMoreResults = true;
                                    errorMessage = getString(R.string.err_no_playlist_found);
                                    // If the very first page is empty, showResults never ran and
                                    // playlistAdapter is still null; the exception is printed and
                                    // the empty layout is still shown.
                                    try {
                                        playlistAdapter.hideFooter();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    showEmptyState();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            showEmptyState();
                        }
                        // The spinner is hidden for every outcome, but only while the fragment is
                        // attached.
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }, requestHelper.buildRequest("playlist", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute(String.valueOf(page));
        } else {
            // No request is sent without a network; the offline layout offers a retry instead.
            errorMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
        }
    }

    private void showResults() {
        // A first page builds a new adapter over playlists; later pages only notify, because the
        // adapter already holds the same list.
        if(!loadingMore) {
            playlistAdapter = new PlaylistAdapter2(getActivity(), playlists);
            resultsList.setAdapter(playlistAdapter);
            showEmptyState();
        }else {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // 9 = show if room, collapsible action view
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The search view is kept in a field so onQueryTextChange can check whether it is
        // expanded.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // Filtering runs only when an adapter exists and the search view is expanded; it
            // narrows the loaded items locally.
            if (playlistAdapter != null) {
                if (!searchView.isIconified()) {
                    playlistAdapter.getFilter().filter(query);
                    playlistAdapter.notifyDataSetChanged();
                }
            }

            // Text changes are reported as handled; submit returns false, so the search view's
            // default submit behavior applies.
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String newText) {
            return false;
        }
    };

    /**
     * When there are results, it shows the grid. Otherwise it rebuilds the empty container with
     * the layout matching errorMessage, and its retry button calls searchPlaylists with the
     * current page.
     */
    public void showEmptyState() {
        if (playlists.size() > 0) {
            resultsList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            resultsList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);

            emptyContainer.removeAllViews();
            View viewToInflate = null;
            LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.
                    LAYOUT_INFLATER_SERVICE);

            // The layout is chosen by string equality against the three error resources that
            // searchPlaylists assigns.
            if (errorMessage.equals(getString(R.string.err_no_playlist_found))) {
                viewToInflate = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                viewToInflate = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                viewToInflate = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView tv = (TextView) viewToInflate.findViewById(R.id.tv_empty_msg);
            tv.setText(errorMessage);

            // The retry button requests the same page again.
            viewToInflate.findViewById(R.id.btn_empty_try).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchPlaylists();
                        }
                    });
            emptyContainer.addView(viewToInflate);
        }
    }

}
