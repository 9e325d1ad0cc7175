/*
 * Lists downloaded songs found on external storage and plays a tapped one through PlayerService in
 * offline mode. LoadDownloadsTask clears the songs list and shows the progress bar on the main
 * thread, fills songs in the background through loadDownloads, then builds the adapter in
 * setupAdapter. setupAdapter also decides between the list and the empty layout. The search box
 * filters that adapter, and while started the fragment listens on the event bus to redraw rows.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.BusProvider;
import com.jalriza.utils.PlaylistRepository;

import app.adapter.DownloadsAdapter;
import app.callback.AdapterCallback;
import app.callback.ItemClickListener;
import app.model.Album;
import app.model.Song;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadsFragment extends Fragment {
    private ApiClient musicHelper;
    private RecyclerView recyclerView;
    private DownloadsAdapter downloadsAdapter;
    private ArrayList<Song> songs;
    private FrameLayout emptyView;
    private CircularProgressBar progressBar;
    /**
     * Message shown in the no-data layout; it is set from a string resource in onCreateView.
     */
    private String emptyMessage = "";
    private PlaylistRepository downloadsHelper;
    private SearchView searchView;
    /**
     * Compared with AppConstants.currentListType to tell whether the shared playlist already holds
     * this list.
     */
    private String listType = "download";
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            // Filtering applies only while the search view is expanded and once the adapter
            // exists, which is after the background load finishes.
            if (downloadsAdapter != null && !searchView.isIconified()) {
                downloadsAdapter.getFilter().filter(s);
                downloadsAdapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_song_by_cat, container, false);

        downloadsHelper = new PlaylistRepository(getActivity());
        musicHelper = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String imageUrl) {
                // Playback is marked offline. The shared playlist is replaced only when a
                // different list type was played last; otherwise only playPos changes, so position
                // must still index the songs copied then.
                // A queue from an older load of this list counts as a different list.
                AppConstants.isOnline = false;
                if (!AppConstants.currentListType.equals(listType) || !AppConstants.playList.equals(songs)) {
                    AppConstants.playList.clear();
                    AppConstants.playList.addAll(songs);
                    AppConstants.currentListType = listType;
                    AppConstants.isNewList = true;
                }
                AppConstants.playPos = position;
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });

        emptyMessage = getString(R.string.err_no_songs_found);

        songs = new ArrayList<>();

        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_song_by_cat);
        emptyView = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_song_by_cat);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // The list starts empty. Only this task fills songs, and the adapter is created in its
        // onPostExecute.
        new LoadDownloadsTask().execute();

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search),
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events posted while the fragment is
        // stopped arrive later only if they are sticky.
        BusProvider.getBus().register(this);

    }

    @Override
    public void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    private void setupAdapter() {
        // Taps from the adapter go through musicHelper.performClick with an empty image URL, and
        // onUpdate does nothing here.
        downloadsAdapter = new DownloadsAdapter(getActivity(), songs, new AdapterCallback() {
            @Override
            public void onItemClick(int position) {
                musicHelper.performClick(position, "");
            }

            @Override
            public void onUpdate() {
            }
        }, "downloads");
        recyclerView.setAdapter(downloadsAdapter);
        updateEmptyView();
    }


    public void updateEmptyView() {
        // With no songs, the no-data layout is rebuilt on each call and its retry button is
        // hidden, since nothing here reloads.
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            View noDataView;
            LayoutInflater inflater;
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            noDataView = inflater.inflate(R.layout.layout_err_nodata, null);
            ((TextView) noDataView.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            noDataView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(noDataView);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album event) {
        if (downloadsAdapter != null) {
            downloadsAdapter.notifyDataSetChanged();
        }
        // The sticky event is removed after handling, so it is not delivered again when the
        // fragment next registers.
        BusProvider.getBus().removeStickyEvent(event);
    }

    class LoadDownloadsTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so a reload starts from an empty
            // list.
            songs.clear();
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // loadDownloads adds to songs off the main thread; the list is read again only in
            // onPostExecute.
            loadDownloads();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // If the fragment has left its activity by then, the adapter is not built and the
            // progress bar stays visible.
            if (getActivity() != null) {
                setupAdapter();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void loadDownloads() {
        try {
            // Only downloads recorded by the repository that also have a file in the temp folder
            // are listed. Files without a record, and records without a file, are skipped.
            ArrayList<Song> downloads = downloadsHelper.getDownloads();
            // The folder is the app name's temp directory under external storage. listFiles
            // returns null when it is missing or unreadable, which leaves the list empty.
            File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getString(R.string.app_name) + File.separator + "temp").listFiles();
            if (files != null) {
                // Songs are listed in the order listFiles returns files, and the break keeps a
                // file from matching a second record.
                for (File file : files) {
                    for (int i = 0; i < downloads.size(); i++) {
                        // a download is saved as its id + ".mp3", so "12" names only "12.mp3"
                        if (file.getName().equals(downloads.get(i).getId() + ".mp3")) {
                            Song song = downloads.get(i);
                            // The record's URL is overwritten with the file's absolute path before
                            // it is listed.
                            song.setUrl(file.getAbsolutePath());
                            songs.add(song);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is only logged; songs keeps whatever was added before it.
            e.printStackTrace();
        }
    }
}
