/*
 * Shows the recently played songs in a vertical list and plays a tapped one through PlayerService.
 * onCreateView starts a background read of up to AppConstants.recentSongsLimit songs from
 * PlaylistRepository; when the read finishes, the adapter is built and bound and the empty state
 * is set. A tap copies the list into the shared AppConstants play queue when needed, sets the play
 * position and starts the service with a play action. Between onStart and onStop the fragment is
 * registered on the event bus, so a sticky Album event makes the list redraw.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.jalriza.utils.BusProvider;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.Album;
import app.model.Song;

public class RecentSongsFragment extends Fragment {

    private RecyclerView recentList;
    private FrameLayout emptyView;
    private com.jalriza.utils.ApiClient clickHandler;
    private app.adapter.SongAdapter recentAdapter;
    private ArrayList<Song> recentSongs;
    /**
     * The tag written to AppConstants.currentListType when this list becomes the play queue, and
     * compared against it on later taps.
     */
    private String playlistSource = "recent";
    private com.jalriza.utils.PlaylistRepository songStore;
    private SearchView searchView;

    public RecentSongsFragment() {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Because of this pairing with unregister in onStop, events arrive only while the fragment
        // is started; a sticky event posted in the meantime is delivered at the next registration.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_recent_songs, container, false);
        setHasOptionsMenu(true);
        songStore = new com.jalriza.utils.PlaylistRepository(getActivity());
        clickHandler = new com.jalriza.utils.ApiClient(getActivity(), new app.callback.ItemClickListener() {
            @Override
            public void onItemClick(int position, String itemData) {
                // Each tap sets isOnline and playPos, while the queue fields change only in the
                // branch below.
                com.jalriza.utils.AppConstants.isOnline = true;
                // The queue is rebuilt only when switching from another source. When it already
                // came from "recent", only the index changes.
                // An older load of "recent" counts as another source.
                if (!com.jalriza.utils.AppConstants.currentListType.equals(playlistSource)
                        || !com.jalriza.utils.AppConstants.playList.equals(recentSongs)) {
                    // For example, if currentListType is "album", tapping position 2 replaces the
                    // queue with recentSongs, sets the type to "recent" and flags isNewList, and
                    // then playPos becomes 2; a repeat tap leaves isNewList untouched.
                    com.jalriza.utils.AppConstants.playList.clear();
                    com.jalriza.utils.AppConstants.playList.addAll(recentSongs);
                    com.jalriza.utils.AppConstants.currentListType = playlistSource;
                    com.jalriza.utils.AppConstants.isNewList = true;
                }
                com.jalriza.utils.AppConstants.playPos = position;
                // The intent carries only the action string and no extras; the queue and position
                // are set in AppConstants beforehand.
                Intent modeIntent = new Intent(getActivity(), PlayerService.class);
                modeIntent.setAction("action.ACTION_PLAY");
                getActivity().startService(modeIntent);
            }
        });
        // Empty until the background read completes; taps can't reach it before then because no
        // adapter is set.
        recentSongs = new ArrayList<>();
        emptyView = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        recentList = (RecyclerView) rootView.findViewById(R.id.rv_recent);
        recentList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recentList.setItemAnimator(new DefaultItemAnimator());
        recentList.setHasFixedSize(true);
        recentList.setNestedScrollingEnabled(false);
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... strings) {
                // The repository read runs off the main thread, and AsyncTask makes the filled
                // list visible to onPostExecute on the main thread.
                recentSongs.addAll(songStore.getRecentSongs(true, com.jalriza.utils.AppConstants.recentSongsLimit));
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // If the fragment was detached during the read, no adapter is created, so
                // recentAdapter stays null and both search and the equalizer handler do nothing.
                if (getActivity() != null) {
                    // onUpdate is left empty, so adapter updates don't recompute the empty state.
                    recentAdapter = new app.adapter.SongAdapter(getActivity(), recentSongs, new app.callback.AdapterCallback() {
                        @Override
                        public void onUpdate() {
                        }

                        @Override
                        public void onItemClick(int position) {
                            clickHandler.performClick(position, "");
                        }
                    }, "online");
                    recentList.setAdapter(recentAdapter);
                    updateEmptyState();
                }
                super.onPostExecute(result);
            }
        }.execute();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces any items from the activity or other pages with the search action alone.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            // recentAdapter stays null until the background read ends, so text typed before then
            // is dropped.
            if (recentAdapter != null && !searchView.isIconified()) {
                recentAdapter.getFilter().filter(s);
                recentAdapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }
    };

    public void updateEmptyState() {
        // The empty layout gets no custom message here, only a hidden retry button, so it shows
        // whatever text the layout itself holds.
        if (recentSongs.size() > 0) {
            recentList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recentList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View inflatedLayout = inflater.inflate(R.layout.layout_err_nodata, null);
            inflatedLayout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(inflatedLayout);
        }
    }

    // Redraws the list for the new equalizer state, then drops the sticky event.
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        // A sticky event can arrive at registration in onStart, before the adapter exists; in that
        // case only the event is removed.
        if (recentAdapter != null) {
            recentAdapter.notifyDataSetChanged();
        }
        // Without this removal, the same Album would be delivered again at every onStart.
        BusProvider.getBus().removeStickyEvent(album);
    }

}
