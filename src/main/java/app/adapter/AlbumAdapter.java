package app.adapter;

import com.jalriza.AbientSounds.R;

import java.util.ArrayList;

import app.model.Album;

/** The albums row of Home and Search; its screens take the taps. */
public class AlbumAdapter extends RowAdapter<Album> {

    public AlbumAdapter(ArrayList<Album> albums) {
        super(albums, R.layout.row_card);
    }

    @Override
    void bind(Row row, Album album) {
        row.show(album.getImageThumb(), album.getName());
    }
}
