/*
 * Binds each card to its song's big picture, title and artist, with a tap that reports the song's
 * index in the caller's list, the same list the rows show, as nothing filters here.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import com.jalriza.AbientSounds.R;

import java.util.ArrayList;

import app.model.Song;
import app.callback.AdapterCallback;

/** The song cards of Home and Search; a tap hands the song's position to the callback. */
public class SongAdapter2 extends RowAdapter<Song> {

    private final AdapterCallback callback;

    public SongAdapter2(Context context, ArrayList<Song> songs, AdapterCallback callback) {
        super(songs, R.layout.row_song_card);
        this.callback = callback;
    }

    @Override
    void bind(Row row, final Song song) {
        row.show(song.getImageBig(), song.getTitle());
        // Needs row_song_card to hold a subtitle view, because Row leaves views missing from its
        // layout null.
        row.subtitle.setText(song.getArtist());
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onItemClick(items.indexOf(song));
            }
        });
    }
}
