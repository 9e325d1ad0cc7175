/*
 * Searches the server for artists matching the query typed into the action-bar search view and
 * shows them in a three-column grid, fetching further pages as the user scrolls. searchArtists
 * builds a "song_search" request from the shared page counter and the query held in
 * AppConstants.searchQuery. Its callback appends the results and advances the page, then refreshes
 * the grid through showResults or falls back to showEmptyState. Submitting a query resets the
 * paging state and the list before searching again, and requestCount makes sure only the newest
 * request's answer is applied. Tapping a cell opens AlbumsByArtistFragment for that artist on the
 * back stack.
 */
package app.browse;

import android.content.Context;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriza.AbientSounds.MainActivity;
import com.jalriza.AbientSounds.R;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.EndlessScrollListener;
import com.jalriza.utils.RecyclerItemClickListener;

import app.adapter.ArtistAdapter;
import app.model.Artist;
import app.remote.callback.ArtistListCallback;
import app.callback.ItemClickListener;
import app.remote.task.ArtistListTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.Serializable;
import java.util.ArrayList;

public class ArtistSearchFragment extends Fragment {

    private RecyclerView resultsList;
    private ArtistAdapter artistAdapter;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private ArrayList<Artist> artists;
    private ApiClient requestHelper;
    /**
     * Next page number to request; it starts at 1 and only grows after a page returns at least one
     * artist.
     */
    private int page = 1;
    /** Asks for the next page near the end of the list; a new query starts it over. */
    private EndlessScrollListener scrollListener;
    /**
     * Set once a page comes back empty; it blocks scroll loads until a new query clears it.
     */
    private Boolean noMoreResults = false;
    /**
     * Tells showResults whether to notify the existing adapter (true) or build a new one (false).
     */
    private Boolean loadingMore = false;
    /**
     * Chooses which error layout showEmptyState inflates, by comparing it to string resources.
     */
    private String errorMessage;

    /**
     * True while a page load is pending, so scrolling cannot queue a second one; onEnd or the
     * no-network branch clears it.
     */
    private Boolean requesting = false;
    /** Counts the requests sent; only the answer to the latest one is shown. */
    private int requestCount = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_categories, container, false);
        // performClick, called from the grid's touch listener, routes taps here; pos indexes
        // artists, which is also the adapter's list.
        requestHelper = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int pos, String type) {
                Fragment fragment = new AlbumsByArtistFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", (Serializable) artists.get(pos));
                fragment.setArguments(bundle);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // 4097 = fragment open transition
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Hides the fragment whose index equals the back-stack count; with one entry on
                // the stack, for example, index 1 is hidden.
                ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                // The new fragment is added rather than swapped in, so the hidden search keeps its
                // results when the user goes back.
                ft.add(R.id.fragment, fragment, getString(R.string.albums));
                ft.addToBackStack(getString(R.string.albums));
                ft.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
            }
        });

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_artist));

        artists = new ArrayList<>();

        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_cat);
        resultsList = (RecyclerView) rootView.findViewById(R.id.rv_cat);

        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        resultsList.setLayoutManager(layoutManager);
        resultsList.setItemAnimator(new DefaultItemAnimator());
        resultsList.setHasFixedSize(true);
        // The listener is kept in a field so a submitted query can reset its paging.
        resultsList.addOnScrollListener(scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // requesting is set before posting, so scroll events that arrive during the delay
                // do not post duplicate loads.
                if(!noMoreResults && !requesting) {
                    requesting = true;
                    final Handler handler = new Handler();
                    // A zero delay runs the load on a later main-loop turn instead of inside the
                    // scroll callback.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                loadingMore = true;
                                searchArtists();
                        }
                    }, 0);
                }
            }
        });


        resultsList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                requestHelper.performClick(pos, "");
            }
        }));
        // The first search uses page 1 and whatever query AppConstants.searchQuery holds at this
        // point.
        searchArtists();

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so only the search item inflated below is shown for this
        // fragment.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // 9 = show if room, collapsible action view
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }


    private void searchArtists() {
        if (requestHelper.isNetworkAvailable()) {
            // Each call captures its own number. For example, if a query is submitted while
            // request 2 (a later page) is pending, requestCount becomes 3 and the answer tagged 2
            // is dropped.
            final int request = ++requestCount;
            new ArtistListTask(new ArtistListCallback() {
                @Override
                public void onStart() {
                    // The spinner is shown only when the list is empty, that is, for a first page;
                    // later pages load without it.
                    if(artists.size() == 0) {
                        artists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        resultsList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String success, String key, String message, ArrayList<Artist> results) {
                    // an answer to an older query (or its page) would mix into the new results
                    if (request != requestCount) {
                        return;
                    }
                    if (getActivity() != null) {
                        // Success "1" with key "-1" means unauthorized access and only shows a
                        // dialog; any other success value counts as a server error.
                        if (success.equals("1")) {
                            if (key.equals("-1")) {
                                requestHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                // Because page advances only here, an empty or failed page is
                                // requested again on retry.
                                if (results.size() != 0) {
                                    page = page + 1;
                                    artists.addAll(results);
                                    showResults();
                                } else {
                                    // With artists already shown, showEmptyState just keeps the
                                    // grid visible; with none, it shows the no-artist layout.
                                    noMoreResults = true;
                                    errorMessage = getString(R.string.err_no_artist_found);
                                    showEmptyState();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            showEmptyState();
                        }
                        // The spinner and the requesting flag are reset for every outcome, but
                        // only while the fragment is attached.
                        progressBar.setVisibility(View.GONE);
                        requesting = false;
                    }
                }
            }, requestHelper.buildRequest("song_search", page, "", "", AppConstants.searchQuery, "artist", "", "", "", "", "", "", "", "", "", "", "", null)).execute();
        } else {
            // No request is sent, so requesting has to be cleared here.
            errorMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
            requesting = false;
        }
    }

    private void showResults() {
        // For a first page, a new adapter is built over the same artists list; for later pages,
        // the existing adapter only needs notifying.
        if (!loadingMore){
            artistAdapter = new ArtistAdapter(getActivity(), artists);
            resultsList.setAdapter(artistAdapter);
            // artists is non-empty here, so this only swaps the grid in for the spinner or error
            // view.
            showEmptyState();
        }else {
            artistAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Text changes are ignored; only a submitted query starts a server search.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
                if(requestHelper.isNetworkAvailable()) {
                    // Paging restarts at page 1, with the end flag and scroll listener cleared, so
                    // the new query is fetched from its first page.
                    page = 1;
                    loadingMore = false;
                    noMoreResults = false;
                    scrollListener.reset();
                    // spaces are encoded for the request
                    AppConstants.searchQuery = query.replace(" ", "%20");
                    // Clearing the list makes onStart show the spinner and empties the grid before
                    // the new results arrive.
                    artists.clear();
                    if(artistAdapter != null) {
                        artistAdapter.notifyDataSetChanged();
                    }
                    searchArtists();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                }

            // Returning true marks the submit as handled.
            return true;
        }
    };

    /**
     * When there are results, it shows the grid. Otherwise it rebuilds the empty container with
     * the layout matching errorMessage, and its retry button repeats searchArtists with the
     * current page and query.
     */
    public void showEmptyState() {
        if (artists.size() > 0) {
            resultsList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            resultsList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);

            emptyContainer.removeAllViews();
            View viewToInflate = null;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.
                    LAYOUT_INFLATER_SERVICE);

            // The layout is chosen by string equality against the three error resources that
            // searchArtists assigns.
            if (errorMessage.equals(getString(R.string.err_no_artist_found))) {
                viewToInflate = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                viewToInflate = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                viewToInflate = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView tv = (TextView) viewToInflate.findViewById(R.id.tv_empty_msg);
            tv.setText(errorMessage);

            // Retry resends the same page, because page did not advance on the failed attempt.
            viewToInflate.findViewById(R.id.btn_empty_try).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchArtists();
                        }
                    });
            emptyContainer.addView(viewToInflate);
        }
    }
}
