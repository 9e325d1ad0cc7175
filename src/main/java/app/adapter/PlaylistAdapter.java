package app.adapter;

import android.content.Context;
import android.view.View;

import com.jalriza.AbientSounds.R;
import com.jalriza.utils.PlaylistRepository;

import java.util.ArrayList;

import app.model.Playlist;
import app.callback.AdapterCallback;

/**
 * The grid of playlists kept on the phone, online (My playlists) or offline (music library) by
 * its flag. A tap hands the row's position to the callback (getItem gives its playlist); the
 * delete action removes the playlist from the repository and the list, then calls onUpdate.
 */
public class PlaylistAdapter extends FilterAdapter<Playlist> {

    private final Context context;
    private final AdapterCallback callback;
    private final boolean online;
    private final PlaylistRepository repository;

    public PlaylistAdapter(Context context, ArrayList<Playlist> playlists, AdapterCallback callback, boolean online) {
        super(playlists, R.layout.row_playlist, false);
        this.context = context;
        this.callback = callback;
        this.online = online;
        this.repository = new PlaylistRepository(context);
    }

    @Override
    String nameOf(Playlist playlist) {
        return playlist.getName();
    }

    @Override
    void bind(Row row, final Playlist playlist) {
        row.title.setText(playlist.getName());
        int count = playlist.getSongs() == null ? 0 : playlist.getSongs().size();
        row.subtitle.setText(context.getString(R.string.row_song_count, count));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onItemClick(shown().indexOf(playlist));
            }
        });
        row.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repository.removePlaylist(playlist.getId(), online);
                items.remove(playlist);
                notifyDataSetChanged();
                callback.onUpdate();
            }
        });
    }
}
