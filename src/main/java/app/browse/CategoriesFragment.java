/*
 * Lists artists in a three-column grid, loading them page by page from a remote list request.
 * Tapping an artist pushes an AlbumsByArtistFragment for it onto the back stack. onCreateView sets
 * up the grid, listeners and first load. loadCategories runs an ArtistListTask whose callback
 * grows the shared categories list and calls showCategories or updateEmptyView. The page, loading,
 * reloading and endReached fields keep paging state between scroll-triggered loads, and a search
 * submit swaps in ArtistSearchFragment.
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

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ArtistAdapter;
import app.remote.callback.ArtistListCallback;
import app.callback.ItemClickListener;
import app.model.Artist;
import app.remote.task.ArtistListTask;

import com.jalriza.AbientSounds.MainActivity;
import com.jalriza.AbientSounds.R;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.EndlessScrollListener;
import com.jalriza.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class CategoriesFragment extends Fragment {
    private ApiClient apiHelper;
    private ArtistAdapter adapter;
    private ArrayList<Artist> categories;
    private GridLayoutManager layoutManager;
    private FrameLayout emptyLayout;
    private RecyclerView categoriesList;
    private CircularProgressBar progressBar;

    private String errorMessage;
    /**
     * The page number sent with the next request. It moves forward only after a page that returned
     * artists.
     */
    private int page = 1;
    /**
     * True once a page comes back empty; the scroll listener then stops asking for more.
     */
    private Boolean endReached = false;
    /**
     * Turned on before every load started by scrolling and never turned off, so showCategories
     * only notifies the adapter from then on.
     */
    private Boolean reloading = false;
    /**
     * Guards against overlapping requests. The scroll listener sets it, and the callback or the
     * offline branch clears it.
     */
    private Boolean loading = false;

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Spaces become %20 before the query is shared through AppConstants.searchQuery for
            // ArtistSearchFragment.
            AppConstants.searchQuery = s.replace(" ", "%20");

            Fragment searchFragment = new ArtistSearchFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment whose index equals the back stack entry count, for example the
            // first added fragment when the back stack is empty.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, searchFragment, getString(R.string.search_artist));
            transaction.addToBackStack(getString(R.string.search_artist));
            transaction.commit();

            // Returning true tells SearchView that the submit was handled here.
            return true;
        }
    };

    public CategoriesFragment() {
        // Required empty public constructor
    }

    /**
     * Fetches the current page of artists, or shows the offline panel and releases loading when no
     * network is available.
     */
    private void loadCategories() {
        if (apiHelper.isNetworkAvailable()) {
            ArtistListTask artistListTask = new ArtistListTask(new ArtistListCallback() {
                @Override
                public void onEnd(String success, String result, String message, ArrayList<Artist> itemList) {
                    // Skips all work once the fragment is no longer attached to an activity.
                    if (getActivity() != null) {
                        if (success.equals("1")) {
                            // "1" with "-1" is treated as refused access: only the dialog appears
                            // and the list stays unchanged.
                            if (result.equals("-1")) {
                                apiHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                if (itemList.size() != 0) {
                                    page = page + 1;
                                    categories.addAll(itemList);
                                    showCategories();
                                } else {
                                    // An empty page stops further paging. The no-data panel
                                    // appears only when the list is still empty overall.
                                    endReached = true;
                                    errorMessage = getString(R.string.err_no_artist_found);
                                    updateEmptyView();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }

                        // Runs for every server answer, so the spinner never stays visible and
                        // scrolling can request again.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }

                @Override
                public void onStart() {
                    // The spinner covers the screen only before any artist has been shown.
                    if(categories.size() == 0) {
                        categories.clear();
                        emptyLayout.setVisibility(View.GONE);
                        categoriesList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, apiHelper.buildRequest("artist_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null));
            artistListTask.execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
            loading = false;
        }
    }

    private void showCategories() {
        if (!reloading) {
            // The adapter is built once, on the first successful page. Later pages just signal
            // that the shared list has changed.
            adapter = new ArtistAdapter(getActivity(), categories);
            categoriesList.setAdapter(adapter);

            updateEmptyView();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        apiHelper = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String itemType) {
                // Passes the tapped Artist under the "item" key that AlbumsByArtistFragment reads,
                // then adds the new fragment above the visible one with a back stack entry and
                // renames the action bar.
                Fragment fragment = new AlbumsByArtistFragment();
                Bundle bundle = new Bundle();
                // position indexes categories directly, so it matches the adapter order as long as
                // both use the same list.
                bundle.putSerializable("item", categories.get(position));
                fragment.setArguments(bundle);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, fragment, getString(R.string.albums));
                transaction.addToBackStack(getString(R.string.albums));
                transaction.commit();

                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
            }
        });

        categories = new ArrayList<>();

        progressBar = (CircularProgressBar) view.findViewById(R.id.pb_cat);
        emptyLayout = (FrameLayout) view.findViewById(R.id.fl_empty);
        categoriesList = (RecyclerView) view.findViewById(R.id.rv_cat);

        // Three artists per row; the loader row spans all three.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the loader row takes the whole width of the grid
                return adapter.isLoaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        categoriesList.setLayoutManager(layoutManager);
        categoriesList.setItemAnimator(new DefaultItemAnimator());
        categoriesList.setHasFixedSize(true);

        categoriesList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                apiHelper.performClick(position, "");
            }
        }));

        categoriesList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int firstVisibleItem, int visibleItemCount) {
                // loading is set before the runnable is posted, so extra scroll callbacks in
                // between are ignored.
                if (!endReached) {
                    if (!loading) {
                        loading = true;
                        // A zero delay moves the load out of the scroll callback into a later
                        // main-thread message.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reloading = true;
                                loadCategories();
                            }
                        }, 0);
                    }
                }
            }
        });

        // First load, with reloading still false, so the adapter gets created.
        loadCategories();

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes menu items left by other fragments before inflating the search menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem mi = menu.findItem(R.id.menu_search);
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Shows the grid when any artist is loaded; otherwise it rebuilds the error panel chosen by
     * matching errorMessage against the no-artist, offline and server strings.
     */
    public void updateEmptyView() {
        if (categories.size() > 0) {
            categoriesList.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            categoriesList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Clears the previous panel so that each error shows exactly one.
            emptyLayout.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = null;
            if (errorMessage.equals(getString(R.string.err_no_artist_found))) {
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
                    // The retry button asks for the current page again, with the same paging
                    // state.
                    loadCategories();
                }
            });

            emptyLayout.addView(view);
        }
    }
}
