/*
 * Lists the user's saved playlists in a two-column grid, lets the user create new ones through a
 * dialog, and opens SongByOFFPlaylistActivity for a tapped playlist. The playlists field is read
 * from PlaylistRepository and refilled in place by onCreateView, setUserVisibleHint, onResume and
 * the dialog's add button, each followed by notifyDataSetChanged on the adapter built over it.
 * updateEmptyState switches between the grid and an error layout by the list's size, and it also
 * runs when the adapter reports an update through its callback. The search box filters the adapter
 * while it is expanded.
 */
package app.browse;

import android.app.Dialog;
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriza.AbientSounds.R;
import com.jalriza.AbientSounds.SongByOFFPlaylistActivity;

import java.util.ArrayList;

import app.model.Playlist;

public class MyPlaylistFragment2 extends Fragment {

    /**
     * After onCreateView this is always the same object: refreshes call clear and addAll instead
     * of assigning a new list, so the reference handed to the adapter is the one that changes.
     */
    private ArrayList<Playlist> playlists;
    private Button addButton;
    private RecyclerView playlistList;
    private app.adapter.PlaylistAdapter playlistAdapter;
    private FrameLayout emptyView;
    private com.jalriza.utils.PlaylistRepository playlistStore;
    private com.jalriza.utils.ApiClient clickHandler;
    private SearchView searchView;
    /**
     * False until the first onResume, so that call skips a reload right after onCreateView has
     * already read the playlists.
     */
    private Boolean initialized = false;

    public MyPlaylistFragment2() {

    }

    public static MyPlaylistFragment2 newInstance(int sectionNumber) {
        MyPlaylistFragment2 fragment = new MyPlaylistFragment2();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_playlist, container,
                false);
        playlistStore = new com.jalriza.utils.PlaylistRepository(getActivity());
        // The tapped Playlist goes to the next activity as the "item" extra, taken from the
        // adapter's getItem at the tapped position.
        clickHandler = new com.jalriza.utils.ApiClient(getActivity(), new app.callback.ItemClickListener() {
            @Override
            public void onItemClick(int position, String itemData) {
                Intent modeIntent = new Intent(getActivity(), SongByOFFPlaylistActivity.class);
                modeIntent.putExtra("item", playlistAdapter.getItem(position));
                startActivity(modeIntent);
            }
        });
        // Read synchronously on the main thread before the adapter exists, so the first bind
        // already has data.
        playlists = new ArrayList<>();
        playlists.addAll(playlistStore.getPlaylists(false));
        addButton = (Button) rootView.findViewById(R.id.button_add_myplaylist);
        emptyView = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        playlistList = (RecyclerView) rootView.findViewById(R.id.rv_myplaylist);
        // Two columns per row.
        playlistList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        playlistList.setItemAnimator(new DefaultItemAnimator());
        playlistList.setHasFixedSize(true);
        playlistList.setNestedScrollingEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPlaylistDialog();
            }
        });
        // onUpdate lets the adapter ask for the empty state to be recomputed; item clicks go
        // through clickHandler with the adapter position.
        playlistAdapter = new app.adapter.PlaylistAdapter(getActivity(), playlists, new app.callback.AdapterCallback() {
            @Override
            public void onUpdate() {
                updateEmptyState();
            }

            @Override
            public void onItemClick(int position) {
                clickHandler.performClick(position, "");
            }
        }, false);
        playlistList.setAdapter(playlistAdapter);
        // Run once here so an empty store shows the message as soon as the view appears.
        updateEmptyState();
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the activity or other pages, adds only the search action, and then
        // calls super.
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
            // Typing is ignored while the search view is collapsed; the adapter exists from
            // onCreateView on, so in practice the iconified check decides.
            if (playlistAdapter != null && !searchView.isIconified()) {
                playlistAdapter.getFilter().filter(s);
                playlistAdapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Reloads from the store when the page is shown in a pager, but only once the adapter
        // exists; before onCreateView it does nothing, because onCreateView reads the store
        // itself.
        if (isVisibleToUser) {
            if (playlistAdapter != null) {
                playlists.clear();
                playlists.addAll(playlistStore.getPlaylists(false));
                playlistAdapter.notifyDataSetChanged();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void updateEmptyState() {

        // Uses the size of the fragment's own playlists list.
        if (playlists.size() > 0) {
            emptyView.setVisibility(View.GONE);
            playlistList.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            playlistList.setVisibility(View.GONE);
            // Clearing first means repeated calls leave a single error layout in the frame.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View inflatedLayout = inflater.inflate(R.layout.layout_err_nodata, null);
            TextView emptyText = (TextView) inflatedLayout.findViewById(R.id.tv_empty_msg);
            emptyText.setText(getString(R.string.err_no_playlist_found));
            inflatedLayout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(inflatedLayout);
        }

    }

    private void showAddPlaylistDialog() {

        // Captured now so that the posted runnable can open the keyboard after the dialog is on
        // screen.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);

        final EditText input = dialog.findViewById(R.id.et_dialog_addplay);
        Button addButton = dialog.findViewById(R.id.button_addplay_add);
        ImageView cancelButton = (ImageView) dialog.findViewById(R.id.iv_addplay_close);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A name that is blank after trimming does nothing and the dialog stays open; a
                // valid name is passed to addPlaylist untrimmed, so " Road " reaches the
                // repository with its spaces.
                if (!input.getText().toString().trim().isEmpty()) {
                    playlists.clear();
                    // addPlaylist returns the list whose contents replace the current ones, so the
                    // grid shows the new playlist without a second read.
                    playlists.addAll(playlistStore.addPlaylist(input.getText().toString(), false));
                    Toast.makeText(getActivity(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    playlistAdapter.notifyDataSetChanged();
                    updateEmptyState();
                    dialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Gives the dialog a transparent window and a custom animation; setLayout follows show so
        // that the dialog spans the full width with a height that fits its content.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Posting defers the focus and keyboard request until after the current message, by which
        // time the dialog has been shown.
        new Handler().post(new Runnable() {
            public void run() {
                input.requestFocus();
                imm.showSoftInput(input, 0);
            }
        });
    }

    @Override
    public void onResume() {
        // Every resume after the first reloads from the store, for example on return from the
        // playlist screen, and rechecks the empty state.
        if (initialized && playlistAdapter != null) {
            playlists.clear();
            playlists.addAll(playlistStore.getPlaylists(false));
            playlistAdapter.notifyDataSetChanged();
            updateEmptyState();
        } else {
            initialized = true;
        }
        super.onResume();
    }

}
