package app.adapter;

import android.content.Context;

import com.jalriza.AbientSounds.R;

import java.util.ArrayList;

import app.model.Album;

/** The albums grid; a paged grid ends in a loader row until its last page has come. */
public class AlbumsAdapter extends FilterAdapter<Album> {

    /** withLoader: the grid is paged and shows a loader row after its albums. */
    public AlbumsAdapter(Context context, ArrayList<Album> albums, boolean withLoader) {
        super(albums, R.layout.row_grid, withLoader);
    }

    /** Whether the row at this position is the loader row (the screens let it span the grid). */
    public boolean isLoaderPosition(int position) {
        return isLoaderRow(position);
    }

    /** Removes the loader row: no page follows. */
    public void hideLoader() {
        removeLoader();
    }

    @Override
    String nameOf(Album album) {
        return album.getName();
    }

    @Override
    void bind(Row row, Album album) {
        row.show(album.getImageThumb(), album.getName());
    }
}
