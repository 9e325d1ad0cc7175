/*
 * Lists the user's favorite songs from PlaylistRepository and plays a tapped one through
 * PlayerService. Favorites are read once, synchronously, in onCreateView, so the progress bar is
 * hidden at once and the adapter and empty layout are set up there. The search box filters the
 * adapter, and while started the fragment listens on the event bus to redraw rows.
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

import app.adapter.SongAdapter;
import app.callback.AdapterCallback;
import app.callback.ItemClickListener;
import app.model.Album;
import app.model.Song;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoritesFragment extends Fragment {
    private ApiClient musicHelper;
    private RecyclerView recyclerView;
    private SongAdapter songAdapter;
    private ArrayList<Song> favorites;
    private FrameLayout emptyView;
    private CircularProgressBar progressBar;
    private SearchView searchView;
    /**
     * Compared with AppConstants.currentListType to tell whether the shared playlist already holds
     * the favorites.
     */
    private String listType = "fav";
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Filtering applies only while the search view is expanded; returning true marks the
            // change as handled either way.
            if (songAdapter != null && !searchView.isIconified()) {
                songAdapter.getFilter().filter(newText);
                songAdapter.notifyDataSetChanged();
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
        PlaylistRepository favoritesRepository = new PlaylistRepository(getActivity());
        musicHelper = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String imageUrl) {
                // Unlike downloads, playback is marked online. The shared playlist is replaced
                // only when a different list type was played last, so position must index the
                // favorites copied then.
                // A queue from an older load of the favorites counts as a different list.
                AppConstants.isOnline = true;
                if (!AppConstants.currentListType.equals(listType) || !AppConstants.playList.equals(favorites)) {
                    AppConstants.playList.clear();
                    AppConstants.playList.addAll(favorites);
                    AppConstants.currentListType = listType;
                    AppConstants.isNewList = true;
                }
                // Set on every tap, whether or not the playlist was replaced, before the service
                // is started with action.ACTION_PLAY.
                AppConstants.playPos = position;
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });

        favorites = new ArrayList<>();
        // Filled once here; nothing in this class reloads it while the view exists.
        favorites.addAll(favoritesRepository.getFavorites());

        emptyView = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_song_by_cat);
        // There is no asynchronous load, so the progress bar is hidden straight away.
        progressBar.setVisibility(View.GONE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // With nested scrolling off, the list does not pass its scrolls to an enclosing scrolling
        // parent.
        recyclerView.setNestedScrollingEnabled(false);
        // The adapter gets the favorites list tagged fav. Its taps go through
        // musicHelper.performClick with an empty image URL, and onUpdate does nothing.
        songAdapter = new SongAdapter(getActivity(), favorites, new AdapterCallback() {
            @Override
            public void onItemClick(int position) {
                musicHelper.performClick(position, "");
            }

            @Override
            public void onUpdate() {

            }
        }, "fav");
        recyclerView.setAdapter(songAdapter);

        // Unlike DownloadsFragment, the no-data layout's message text is not set here; only its
        // retry button is hidden.
        if (favorites.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyView.removeAllViews();
            LayoutInflater systemInflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View noDataView = systemInflater.inflate(R.layout.layout_err_nodata, null);
            noDataView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(noDataView);
        }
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
        // Unlike the other browse fragments, this one also calls the superclass hook after
        // building the menu.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started; sticky events posted in the meantime are delivered on
        // registration.
        BusProvider.getBus().register(this);

    }

    @Override
    public void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album event) {
        // songAdapter exists from onCreateView onward, before onStart registers this handler. The
        // sticky event is removed after redrawing so it is not delivered again.
        songAdapter.notifyDataSetChanged();
        BusProvider.getBus().removeStickyEvent(event);
    }

}
