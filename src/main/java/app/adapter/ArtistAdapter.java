package app.adapter;

import android.content.Context;

import com.jalriza.AbientSounds.R;

import java.util.ArrayList;

import app.model.Artist;

/**
 * The artists grid of the paged artist screens and of the device's artists. Its screens never say
 * when paging ends, so the loader row shows while the list holds whole pages: a shorter last page
 * (or none) means no more will come.
 */
public class ArtistAdapter extends FilterAdapter<Artist> {

    public ArtistAdapter(Context context, ArrayList<Artist> artists) {
        super(artists, R.layout.row_grid, true);
    }

    /** Whether the row at this position is the loader row (the screens let it span the grid). */
    public boolean isLoaderPosition(int position) {
        return isLoaderRow(position);
    }

    @Override
    boolean showsLoader() {
        return super.showsLoader() && !items.isEmpty() && items.size() % PAGE_SIZE == 0;
    }

    @Override
    String nameOf(Artist artist) {
        return artist.getName();
    }

    @Override
    void bind(Row row, Artist artist) {
        row.show(artist.getImageThumb(), artist.getName());
    }
}
