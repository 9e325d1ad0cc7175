package app.adapter;

import com.jalriza.AbientSounds.R;

import java.util.ArrayList;

import app.model.Artist;

/** The artists row of Home and Search; its screens take the taps. */
public class ArtistAdapter2 extends RowAdapter<Artist> {

    public ArtistAdapter2(ArrayList<Artist> artists) {
        super(artists, R.layout.row_card);
    }

    @Override
    void bind(Row row, Artist artist) {
        row.show(artist.getImageThumb(), artist.getName());
    }
}
