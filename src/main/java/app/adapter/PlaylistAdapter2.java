package app.adapter;

import android.content.Context;

import com.jalriza.AbientSounds.R;

import java.util.ArrayList;

import app.model.Playlist2;

/** The paged grid of the server's playlists, ending in a footer (loader) row until its last page. */
public class PlaylistAdapter2 extends FilterAdapter<Playlist2> {

    public PlaylistAdapter2(Context context, ArrayList<Playlist2> playlists) {
        super(playlists, R.layout.row_grid, true);
    }

    /** Whether the row at this position is the footer row (the screen lets it span the grid). */
    public boolean isFooter(int position) {
        return isLoaderRow(position);
    }

    /** Removes the footer row: no page follows. */
    public void hideFooter() {
        removeLoader();
    }

    @Override
    String nameOf(Playlist2 playlist) {
        return playlist.getName();
    }

    @Override
    void bind(Row row, Playlist2 playlist) {
        row.show(playlist.getImageThumb(), playlist.getName());
    }
}
