/*
 * Lists the user's playlists from PlaylistRepository in a two-column grid, adds new ones through a
 * dialog, and opens SongByMyPlaylistActivity for a tapped playlist. The playlists list is filled
 * from the repository once in onCreateView and refilled in place from the repository's result
 * after each add, so the adapter built over it only needs notifying. The adapter reports its own
 * changes through onUpdate, which reruns updateEmptyView to switch between the grid and a
 * no-playlist message. The search box filters the adapter's rows while it is expanded.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalriza.AbientSounds.R;
import com.jalriza.AbientSounds.SongByMyPlaylistActivity;

import java.util.ArrayList;

import app.adapter.PlaylistAdapter;
import app.callback.AdapterCallback;
import app.callback.ItemClickListener;
import app.model.Playlist;
import com.jalriza.utils.ApiClient;
import com.jalriza.utils.PlaylistRepository;

public class MyPlaylistFragment extends Fragment {
    private PlaylistAdapter adapter;
    /**
     * The same list object is given to the adapter, so it is changed only in place with clear and
     * addAll.
     */
    private ArrayList<Playlist> playlists;
    private PlaylistRepository playlistRepo;
    private RecyclerView list;
    private Button addButton;
    private FrameLayout emptyView;
    private ApiClient itemClicks;
    private SearchView searchView;

    public MyPlaylistFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.fragment_my_playlist, container, false);
        playlistRepo = new PlaylistRepository(getActivity());
        itemClicks = new ApiClient(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent playlist = new Intent(getActivity(), SongByMyPlaylistActivity.class);
                // The whole Playlist object goes into the extra; for this putExtra call to
                // compile, Playlist must be Serializable or Parcelable.
                playlist.putExtra("item", adapter.getItem(position));
                startActivity(playlist);
            }
        });
        playlists = new ArrayList<>();
        // Loaded once per view creation; playlists added elsewhere appear only when the view is
        // created again or after an add here.
        playlists.addAll(playlistRepo.getPlaylists(true));
        addButton = (Button) rootView.findViewById(R.id.button_add_myplaylist);
        emptyView = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        list = (RecyclerView) rootView.findViewById(R.id.rv_myplaylist);
        GridLayoutManager lm = new GridLayoutManager(getActivity(), 2);
        list.setLayoutManager(lm);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setHasFixedSize(true);
        list.setNestedScrollingEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPlaylistDialog();
            }
        });
        adapter = new PlaylistAdapter(getActivity(), playlists, new AdapterCallback() {
            @Override
            public void onUpdate() {
                // Lets adapter-side changes show or hide the empty message without a reload here.
                updateEmptyView();
            }

            @Override
            public void onItemClick(int position) {
                // Taps go through ApiClient.performClick with an empty type to the
                // ItemClickListener above.
                itemClicks.performClick(position, "");
            }
        }, true);
        list.setAdapter(adapter);
        // Sets the first visible state before any adds: grid if the repository returned playlists,
        // message otherwise.
        updateEmptyView();
        // Enable options menu
        setHasOptionsMenu(true);
        return rootView;
    }

    private void showAddPlaylistDialog() {
        // Final so the posted Runnable at the end can use it after this method returns.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);
        final EditText playlistName = (EditText) dialog.findViewById(R.id.et_dialog_addplay);
        ImageView closeDialog = (ImageView) dialog.findViewById(R.id.iv_addplay_close);
        Button addPlaylist = (Button) dialog.findViewById(R.id.button_addplay_add);
        addPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only names are ignored and the dialog stays open; a valid
                // name is stored as typed, untrimmed.
                if (!playlistName.getText().toString().trim().isEmpty()) {
                    playlists.clear();
                    // The list is replaced with what addPlaylist returns, so its contents follow
                    // the repository rather than a local append.
                    playlists.addAll(
                            playlistRepo.addPlaylist(playlistName.getText().toString(), true)
                    );
                    Toast.makeText(getActivity(), getString(R.string.playlist_added),
                            Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                    updateEmptyView();
                    dialog.dismiss();
                }
            }
        });
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // A transparent window background lets the dialog layout's own background show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations =
                R.style.DialogAnimation;
        dialog.show();
        // The size is set after show(), so the dialog spans the full width and wraps its height.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // Posting runs focus and the keyboard request in a later pass of the message loop, after
        // show() has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                playlistName.requestFocus();
                imm.showSoftInput(playlistName, 0);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String text) {
            // The adapter is set before the menu exists, but text is applied only while the search
            // view is expanded.
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(text);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    /**
     * There is no retry here, so the try button is hidden and a fixed no-playlist message is
     * shown.
     */
    private void updateEmptyView() {
        if (playlists.size() > 0) {
            emptyView.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyMsg = inflater.inflate(R.layout.layout_err_nodata, null);
            ((TextView) emptyMsg.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_playlist_found));
            emptyMsg.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(emptyMsg);
        }
    }
}
