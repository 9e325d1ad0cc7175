/*
 * Shows the albums found in the device's MediaStore in a two-column grid and opens
 * SongByOfflineActivity for a tapped album. Albums are read once on a background LoadAlbumsTask
 * into the shared static AppConstants.offlineAlbums list. The task starts from onCreateView when
 * the page is already visible, or from setUserVisibleHint once the view exists, and the loaded
 * flag keeps both paths from starting a second task. When the task ends, showAlbums builds the
 * adapter once and updateEmptyView switches between the grid and a no-albums message. The search
 * box filters the adapter's rows while it is expanded.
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

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import app.adapter.AlbumsAdapter;
import app.callback.ItemClickListener;
import app.model.Album;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.RecyclerItemClickListener;

public class AlbumsFragment2 extends Fragment {
    private RecyclerView list;
    private AlbumsAdapter adapter;
    private CircularProgressBar progressBar;
    private FrameLayout emptyView;
    private String emptyMessage = "";
    /**
     * Set to true only in showAlbums, when the adapter is first created; until then both load
     * triggers may start a task.
     */
    private Boolean loaded = false;
    private ApiClient itemClicks;
    private SearchView searchView;

    public AlbumsFragment2() {

    }

    public static AlbumsFragment2 newInstance(int sectionNumber) {
        AlbumsFragment2 fragment = new AlbumsFragment2();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);
        // The callback reads the adapter at click time, so taps only resolve once showAlbums has
        // created it; the position maps to an album through adapter.getItem.
        itemClicks = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent album = new Intent(getActivity(), SongByOfflineActivity.class);
                album.putExtra("id", adapter.getItem(position).getId());
                album.putExtra("name", adapter.getItem(position).getName());
                // The type extra is the localized albums string, not a fixed key.
                album.putExtra("type", getString(R.string.albums));
                startActivity(album);
            }
        });
        emptyMessage = getString(R.string.err_no_albums_found);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_albums);
        emptyView = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        list = (RecyclerView) rootView.findViewById(R.id.rv_albums);
        GridLayoutManager lm = new GridLayoutManager(getActivity(), 2);
        list.setLayoutManager(lm);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setHasFixedSize(true);
        list.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps on a grid cell reach the ItemClickListener above by way of
                // ApiClient.performClick, with an empty type string.
                itemClicks.performClick(position, "");
            }
        }));
        // Enable options menu
        setHasOptionsMenu(true);
        // a pager marks its first page visible before the page has a view: load it now
        if (getUserVisibleHint() && !loaded) {
            // This path and setUserVisibleHint can both run for one page; the loaded check stops a
            // second task only after a first one has finished.
            new LoadAlbumsTask().execute();
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items the host added, so this page's bar shows just the search
        // item.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String text) {
            // The adapter is null until the first load finishes, and text is only applied while
            // the search view is expanded; otherwise the change is consumed and ignored.
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(text);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView itself; filtering happens
            // as the text changes.
            return false;
        }
    };

    /**
     * Runs on the AsyncTask worker thread and appends to the shared static list rather than to a
     * field of this fragment, so its results outlive this instance.
     */
    private void loadAlbums() {
        Uri albumUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS};
        Cursor cursor = getActivity().getContentResolver().query(albumUri, projection, null, null,
                null);
        // moveToFirst returns false for an empty result, so a query with no albums adds nothing
        // and the list stays empty.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = String.valueOf(cursor.getLong(cursor.getColumnIndex(
                        MediaStore.Audio.Albums._ID)));
                String name = cursor.getString(cursor.getColumnIndex(
                        MediaStore.Audio.Albums.ALBUM));
                String cover = "file://" + cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                String artists = cursor.getString(cursor.getColumnIndex(
                        MediaStore.Audio.Albums.ARTIST));
                // The same cover string is passed for both image arguments of Album.
                AppConstants.offlineAlbums.add(new Album(id, name, cover, cover, artists));
            } while (cursor.moveToNext());
        }
        // no cursor at all, e.g. without the storage permission: no albums
        if (cursor == null) {
            return;
        }
        //noinspection ConstantConditions
        cursor.close();
    }

    private void showAlbums() {
        if (adapter == null) {
            // The adapter is built only once per fragment, so later calls just refresh the empty
            // view.
            adapter = new AlbumsAdapter(getActivity(), AppConstants.offlineAlbums, false);
            list.setAdapter(adapter);
            loaded = true;
        }
        updateEmptyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A null list means onCreateView has not run yet; the hint can arrive before the view
        // exists, and that case is left to onCreateView.
        if (isVisibleToUser && list != null && !loaded) {
            new LoadAlbumsTask().execute();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void updateEmptyView() {
        // Visibility follows the shared static list, not the adapter, so any filter applied in the
        // adapter does not affect it.
        if (AppConstants.offlineAlbums.size() > 0) {
            list.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            list.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Old content is removed so repeated calls do not stack several messages.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View emptyMsg = inflater.inflate(R.layout.layout_err_nodata, null);
            ((TextView)emptyMsg.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            // The retry button is hidden because reloading would not query again once the shared
            // list holds albums.
            emptyMsg.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(emptyMsg);
        }
    }

    class LoadAlbumsTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // The query runs only while the shared list is empty; if an earlier instance already
            // filled it, this task returns at once and shows those albums without rescanning.
            if (AppConstants.offlineAlbums.size() == 0) {
                loadAlbums();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the worker starts, hiding both the grid and the empty
            // view behind the spinner.
            emptyView.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // If the fragment was detached while the query ran, nothing is shown, the spinner is
            // left as is and loaded stays false.
            if (getActivity() != null) {
                showAlbums();
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
