/*
 * Shows the device's music artists in a three-column grid and opens SongByOfflineActivity for the
 * tapped artist. A LoadArtistsTask, started from onCreateView or setUserVisibleHint, reads artists
 * from MediaStore on a background thread into the shared static AppConstants.artists list. Back on
 * the main thread, refreshArtists binds that list to an adapter and updateEmptyState picks between
 * the grid and an error message. The dataLoaded flag, set once the adapter exists, stops further
 * loads. The search box in the options menu filters the adapter while it is expanded.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.jalriza.AbientSounds.SongByOfflineActivity;

import app.model.Artist;
import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class ArtistFragment extends Fragment {

    private RecyclerView artistList;
    private FrameLayout emptyView;
    /**
     * Built in onCreateView with the listener that starts SongByOfflineActivity; each grid tap
     * hands its adapter position to performClick.
     */
    private com.jalriza.utils.ApiClient clickHandler;
    /**
     * Filled from string resources in onCreateView; updateEmptyState shows it when no artists
     * exist.
     */
    private String emptyMessage = "";
    /**
     * Becomes true only in refreshArtists, once the adapter is bound; both load triggers check it,
     * so later visibility changes don't start another task.
     */
    private Boolean dataLoaded = false;
    private SearchView searchView;
    private app.adapter.ArtistAdapter artistAdapter;
    private CircularProgressBar progressBar;

    public ArtistFragment() {

    }

    public static ArtistFragment newInstance(int sectionNumber) {
        ArtistFragment fragment = new ArtistFragment();
        return fragment;
    }

    /**
     * Works in three phases: on the main thread it hides the grid and empty view and shows the
     * spinner, then it queries MediaStore in the background, then it binds the results on the main
     * thread.
     */
    class LoadArtistsTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            artistList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The artist list is static and loadArtists only appends to it, so it is filled only
            // while empty; a recreated fragment reuses the rows already there instead of adding
            // them twice.
            if (com.jalriza.utils.AppConstants.artists.size() == 0) {
                loadArtists();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The fragment may have been detached while the query ran; without an activity the
            // adapter and views are not touched, and the spinner is left as it is.
            if (getActivity() != null) {
                refreshArtists();
                progressBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Creates the adapter at most once, over the shared list, and marks the data loaded; later
     * calls only recompute the empty state.
     */
    private void refreshArtists() {
        if (artistAdapter == null) {
            artistAdapter = new app.adapter.ArtistAdapter(getActivity(), com.jalriza.utils.AppConstants.artists);
            artistList.setAdapter(artistAdapter);
            dataLoaded = true;
        }
        updateEmptyState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_categories, container, false);
        // On a tap, reads the artist's id and name from the adapter at that position and passes
        // them as extras, together with the artist type string.
        clickHandler = new com.jalriza.utils.ApiClient(getActivity(), new app.callback.ItemClickListener() {
            @Override
            public void onItemClick(int position, String itemData) {
                Intent modeIntent = new Intent(getActivity(), SongByOfflineActivity.class);
                modeIntent.putExtra("type", getString(R.string.artist));
                modeIntent.putExtra("id", artistAdapter.getItem(position).getId());
                modeIntent.putExtra("name", artistAdapter.getItem(position).getName());
                startActivity(modeIntent);
            }
        });
        emptyMessage = getString(R.string.err_no_artist_found);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_cat);
        emptyView = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        artistList = (RecyclerView) rootView.findViewById(R.id.rv_cat);
        // Three columns per row.
        artistList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        artistList.setItemAnimator(new DefaultItemAnimator());
        artistList.setHasFixedSize(true);
        artistList.addOnItemTouchListener(new com.jalriza.utils.RecyclerItemClickListener(getActivity(), new com.jalriza.utils.RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clickHandler.performClick(position, "");
            }
        }));
        setHasOptionsMenu(true);
        // a pager marks its first page visible before the page has a view: load it now
        if (getUserVisibleHint() && !dataLoaded) {
            new LoadArtistsTask().execute();
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the items added by the activity or other pages, so only the search action shows
        // while this page is current.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // searchView is assigned only here, and queryListener dereferences it, so filtering relies
        // on this menu having been created first.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            // Before the load finishes the adapter is null, so typed text is ignored; a collapsed
            // search view also skips filtering.
            if (artistAdapter != null && !searchView.isIconified()) {
                artistAdapter.getFilter().filter(s);
                artistAdapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves submit handling to the SearchView itself; results already
            // follow each keystroke in onQueryTextChange.
            return false;
        }
    };

    // Loads the artists the first time the page becomes visible.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        if (isVisibleToUser) {
            // Before onCreateView runs, artistList is null, so a visible hint that arrives early
            // starts nothing here.
            if (artistList != null && !dataLoaded)
                new LoadArtistsTask().execute();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void loadArtists() {
        try {
            Uri
                    uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            // Only _ID and ARTIST are requested; each row becomes an Artist whose numeric id is
            // turned into a string.
            String[] projections = {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST};
            Cursor cursor = getActivity()
                    .getContentResolver().query(uri, projections
                            , null, null, null);
            // moveToFirst returns false for an empty result, so no rows are added, the list stays
            // empty and updateEmptyState then shows the message.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID)));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));

                    com.jalriza.utils.AppConstants.artists.add(new Artist(id, name, "null", "null"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateEmptyState() {
        // Decides from the size of the shared static list rather than from anything the adapter
        // reports.
        if (com.jalriza.utils.AppConstants.artists.size() > 0) {
            artistList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            artistList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Removing the old children first keeps repeated calls from stacking several copies of
            // the error layout.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View inflatedLayout = inflater.inflate(R.layout.layout_err_nodata, null);
            TextView emptyText = (TextView) inflatedLayout.findViewById(R.id.tv_empty_msg);
            emptyText.setText(emptyMessage);
            // The retry button in the error layout is hidden, so the message is the only content
            // of the empty view.
            inflatedLayout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(inflatedLayout);
        }
    }

}
