/*
 * Runs one combined search for the shared AppConstants.searchQuery and shows songs, artists and
 * albums in three horizontal rows. Each row has a count and a label that opens a search screen for
 * that kind alone. onCreateView sets up the rows, click handlers and two ad slots, then calls
 * loadSearchResults. loadSearchResults sends a single page-1 request, and for the newest request
 * only it appends the three result lists, sets the counts and calls bindResults. bindResults
 * builds new adapters over the fragment's lists, then updateEmptyState shows the rows that have
 * items or an error panel chosen by errorMessage. Submitting a query clears all three lists and
 * searches again, and tapping a song loads the results into the shared playlist and starts
 * PlayerService.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriza.AbientSounds.MainActivity;
import com.jalriza.AbientSounds.PlayerService;
import com.jalriza.AbientSounds.R;
import com.jalriza.AbientSounds.SongByCatActivity;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.RecyclerItemClickListener;

import app.adapter.AlbumAdapter;
import app.adapter.ArtistAdapter2;
import app.adapter.SongAdapter2;
import app.callback.AdapterCallback;
import app.callback.ItemClickListener;
import app.listener.SearchCallback;
import app.model.Album;
import app.model.Artist;
import app.model.Song;
import app.remote.task.SearchTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

    /**
     * The lists that bindResults hands to the adapters. A new query clears them in place and each
     * answer appends to them.
     */
    private ArrayList<Song> songs;
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;
    private RecyclerView songsRecycler;
    private RecyclerView artistsRecycler;
    private RecyclerView albumsRecycler;
    private LinearLayout songsLayout, artistsLayout, albumsLayout;
    private TextView songsAllLabel, artistLabel, albumsLabel, songCountText, artistCountText, albumCountText;
    private FrameLayout emptyLayout;
    private CircularProgressBar progressBar;
    private SongAdapter2 songAdapter;
    private ArtistAdapter2 artistAdapter;
    private AlbumAdapter albumAdapter;
    private LinearLayout resultsLayout;
    /**
     * Holds one of three error strings, which updateEmptyState compares against to pick the error
     * panel.
     */
    private String errorMessage;
    private SearchView searchView;
    private ApiClient searchHelper;
    /** Counts the searches sent; only the answer to the latest one is shown. */
    private int searchCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_search, container, false);
        // type tells which list the position indexes: artists or albums. Any other type starts the
        // activity with no extras. Song taps do not come through here; they go through the song
        // adapter's callback.
        searchHelper = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent i = new Intent(getActivity(), SongByCatActivity.class);
                if (type.equals(getString(R.string.artist))) {
                    i.putExtra("type", getString(R.string.artist));
                    i.putExtra("id", artists.get(position).getId());
                    String name = artists.get(position).getName();
                    i.putExtra("name", name);
                } else if (type.equals(getString(R.string.albums))) {
                    i.putExtra("type", getString(R.string.albums));
                    i.putExtra("id", albums.get(position).getId());
                    String name = albums.get(position).getName();
                    i.putExtra("name", name);
                }

                startActivity(i);
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search));

        songs = new ArrayList<Song>();
        artists = new ArrayList<Artist>();
        albums = new ArrayList<Album>();

        LinearLayout adContainer = rootView.findViewById(R.id.ll_adView);
        LinearLayout adContainer2 = rootView.findViewById(R.id.ll_adView2);
        // Both ad slots are filled through ApiClient.
        searchHelper.loadAd(adContainer);
        searchHelper.loadAd(adContainer2);

        emptyLayout = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_search);

        artistsRecycler = (RecyclerView) rootView.findViewById(R.id.rv_search_artist);
        // All three result rows scroll horizontally.
        LinearLayoutManager artistRecyclerLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        artistsRecycler.setLayoutManager(artistRecyclerLayoutManager);
        artistsRecycler.setItemAnimator(new DefaultItemAnimator());
        artistsRecycler.setHasFixedSize(true);

        albumsRecycler = (RecyclerView) rootView.findViewById(R.id.rv_search_albums);
        LinearLayoutManager albumRecyclerLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        albumsRecycler.setLayoutManager(albumRecyclerLayoutManager);
        albumsRecycler.setItemAnimator(new DefaultItemAnimator());
        albumsRecycler.setHasFixedSize(true);

        songsRecycler = (RecyclerView) rootView.findViewById(R.id.rv_search_songs);
        LinearLayoutManager songsRecyclerLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        songsRecycler.setLayoutManager(songsRecyclerLayoutManager);
        songsRecycler.setItemAnimator(new DefaultItemAnimator());
        songsRecycler.setHasFixedSize(true);

        resultsLayout = (LinearLayout) rootView.findViewById(R.id.ll_search);

        songsLayout = (LinearLayout) rootView.findViewById(R.id.ll_search_song);
        artistsLayout = (LinearLayout) rootView.findViewById(R.id.ll_search_artist);
        albumsLayout = (LinearLayout) rootView.findViewById(R.id.ll_search_albums);

        artistCountText = (TextView) rootView.findViewById(R.id.tv_search_artist_tot);
        albumCountText = (TextView) rootView.findViewById(R.id.tv_search_albums_tot);
        songCountText = (TextView) rootView.findViewById(R.id.tv_search_songs_tot);

        artistLabel = (TextView) rootView.findViewById(R.id.tv_search_artist);
        songsAllLabel = (TextView) rootView.findViewById(R.id.tv_search_songs_all);
        albumsLabel = (TextView) rootView.findViewById(R.id.tv_search_albums);

        // Artist taps are sent through ApiClient with the artist type, which the listener above
        // uses to index artists.
        artistsRecycler.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        searchHelper.performClick(position, getString(R.string.artist));
                    }
                })
        );

        // Album taps are sent with the albums type, which the listener above uses to index albums.
        albumsRecycler.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        searchHelper.performClick(position, getString(R.string.albums));
                    }
                })
        );

        // Opens SongsFragment over this screen and pushes it onto the back stack.
        songsAllLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongsFragment songFragment = new SongsFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The fragment at index getBackStackEntryCount() in the manager's list is treated
                // as the one on screen and hidden. With an empty back stack that is index 0, and
                // after one pushed screen it is index 1.
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                // The new fragment is added rather than swapped in, so this fragment keeps its
                // views and results for when the user goes back.
                transaction.add(R.id.fragment, songFragment, getString(R.string.search_songs));
                transaction.addToBackStack(getString(R.string.search_songs));
                transaction.commit();
            }
        });

        // Opens ArtistSearchFragment in the same way as the songs label.
        artistLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArtistSearchFragment artistFragment = new ArtistSearchFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, artistFragment, getString(R.string.search_artist));
                transaction.addToBackStack(getString(R.string.search_artist));
                transaction.commit();
            }
        });

        // Opens AlbumsFragment3, which reads the same AppConstants.searchQuery, so it starts with
        // the query shown here.
        albumsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumsFragment3 albumFragment = new AlbumsFragment3();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, albumFragment, getString(R.string.search_albums));
                transaction.addToBackStack(getString(R.string.search_albums));
                transaction.commit();
            }
        });

        // Searches for whatever query AppConstants.searchQuery already holds.
        loadSearchResults();
        setHasOptionsMenu(true);

        return rootView;
    }

    private void loadSearchResults() {
        if (searchHelper.isNetworkAvailable()) {
            // Each search takes the next number, and onResult drops the answer if a newer search
            // has been sent since. For example, search 5's answer is ignored once search 6 has
            // been sent.
            final int search = ++searchCount;
            SearchTask searchTask = new SearchTask(new SearchCallback() {
                @Override
                public void onStart() {
                    // Only songs is cleared here. artists and albums are emptied by queryListener
                    // before a new query runs.
                    songs.clear();
                    emptyLayout.setVisibility(View.GONE);
                    resultsLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(String status, ArrayList<Song> songs, ArrayList<Artist> artists, ArrayList<Album> albums) {
                    // an older query's answer would mix into the new one's lists
                    if (search != searchCount) {
                        return;
                    }
                    if (getActivity() != null) {
                        if (status.equals("1")) {
                            // Set before binding, so that if all three lists come back empty,
                            // updateEmptyState shows the no-data panel.
                            errorMessage = getString(R.string.err_no_data_found);
                            SearchFragment.this.songs.addAll(songs);
                            SearchFragment.this.artists.addAll(artists);
                            SearchFragment.this.albums.addAll(albums);
                            // The counts are taken from the fragment's lists after appending. For
                            // example, 4 albums come back, so the label reads "(4)".
                            albumCountText.setText("(" + SearchFragment.this.albums.size() + ")");
                            artistCountText.setText("(" + SearchFragment.this.artists.size() + ")");
                            songCountText.setText("(" + SearchFragment.this.songs.size() + ")");
                            bindResults();
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }
                    }
                    // This sits outside the activity check, so the spinner is hidden even when the
                    // fragment has left its activity.
                    progressBar.setVisibility(View.GONE);
                }
            }, searchHelper.buildRequest("song_search", 1, "", "", AppConstants.searchQuery, "", "", "", "", "", "", "", "", "", "", "", "", null));
            searchTask.execute();
        } else {
            // With no network, nothing is sent and searchCount does not change.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    private void bindResults() {
        // A new set of adapters is built for every answer, each over the fragment's own lists.
        songAdapter = new SongAdapter2(getActivity(), songs, new AdapterCallback() {
            @Override
            public void onItemClick(int position) {
                // Replaces the shared playlist with this search's songs, so the tapped position
                // indexes the same list. The shared fields are set before the service is started
                // with the play action.
                AppConstants.isNewList = true;
                AppConstants.playList.clear();
                AppConstants.playList.addAll(songs);
                AppConstants.currentListType = "search";
                AppConstants.isOnline = true;
                AppConstants.playPos = position;
                Intent playIntent = new Intent(getActivity(), PlayerService.class);
                playIntent.setAction("action.ACTION_PLAY");
                getActivity().startService(playIntent);
            }
            @Override
            public void onUpdate() {

            }
        });
        songsRecycler.setAdapter(songAdapter);

        // These two adapters are built over the lists alone; their taps are caught by the touch
        // listeners set in onCreateView.
        artistAdapter = new ArtistAdapter2(artists);
        artistsRecycler.setAdapter(artistAdapter);

        albumAdapter = new AlbumAdapter(albums);
        albumsRecycler.setAdapter(albumAdapter);

        // Called after the adapters are set, so rows become visible with their data already bound.
        updateEmptyState();
    }


    /**
     * Attached to the search box in onCreateOptionsMenu.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String newText) {

            // When offline, a submit only shows a toast and leaves the current results as they
            // are.
            if (searchHelper.isNetworkAvailable()) {
                // spaces are URL-encoded for the request
                AppConstants.searchQuery = newText.replace(" ", "%20");
                // All three lists are cleared and each existing adapter notified, so the rows show
                // no stale items while the new search runs.
                songs.clear();
                artists.clear();
                albums.clear();

                if (songAdapter != null) {
                    songAdapter.notifyDataSetChanged();
                }

                if (albumAdapter != null) {
                    albumAdapter.notifyDataSetChanged();
                }

                if (artistAdapter != null) {
                    artistAdapter.notifyDataSetChanged();
                }
                loadSearchResults();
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
        // Kept in a field; the listener set here is the only way a new query starts from this
        // screen.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    public void updateEmptyState() {
        // The results area shows if any list has items, and each row is hidden when its own list
        // is empty. For example, 0 songs, 3 artists and 0 albums show only the artist row. The
        // error panel is not touched here, because onStart already hid it when the request began.
        if (songs.size() > 0 || albums.size() > 0 || artists.size() > 0) {
            resultsLayout.setVisibility(View.VISIBLE);

            if (songs.size() > 0) {
                songsLayout.setVisibility(View.VISIBLE);
            } else {
                songsLayout.setVisibility(View.GONE);
            }

            if (artists.size() > 0) {
                artistsLayout.setVisibility(View.VISIBLE);
            } else {
                artistsLayout.setVisibility(View.GONE);
            }

            if (albums.size() > 0) {
                albumsLayout.setVisibility(View.VISIBLE);
            } else {
                albumsLayout.setVisibility(View.GONE);
            }

        } else {
            // resultsLayout is not hidden here; onStart hid it when the request began.
            emptyLayout.setVisibility(View.VISIBLE);
            // Removes the previous panel so that repeated failures do not stack panels.
            emptyLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView = null;

            // The panel layout is chosen by which of the three error strings errorMessage equals.
            if (errorMessage.equals(getString(R.string.err_no_data_found))) {
                rootView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                rootView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                rootView = inflater.inflate(R.layout.layout_err_server, null);
            }

            TextView errorText = (TextView) rootView.findViewById(R.id.tv_empty_msg);
            errorText.setText(errorMessage);

            View tryButton = rootView.findViewById(R.id.btn_empty_try);
            // Retry runs the same query again through loadSearchResults.
            tryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadSearchResults();
                }
            });

            emptyLayout.addView(rootView);
        }
    }


}
