package app.adapter;

import android.content.Context;
import android.view.View;

import com.jalriza.AbientSounds.R;
import com.jalriza.utils.AppConstants;

import java.util.ArrayList;

import app.model.Song;
import app.callback.AdapterCallback;

/**
 * A list of songs. A null item shows as a loading row (a page being loaded). The song playing now
 * is marked; the screens redraw the rows when the player posts its song-changed event.
 */
public class SongAdapter extends FilterAdapter<Song> {

    private final AdapterCallback callback;

    /** type: the tag of the list; its rows look the same for every tag. */
    public SongAdapter(Context context, ArrayList<Song> songs, AdapterCallback callback, String type) {
        super(songs, R.layout.row_song, false);
        this.callback = callback;
    }

    @Override
    String nameOf(Song song) {
        return song.getTitle();
    }

    /**
     * A tap hands the callback the song's position in the caller's list, also while a filter
     * narrows the rows: the screens play their list from that position.
     */
    @Override
    void bind(Row row, final Song song) {
        row.show(song.getImageSmall(), song.getTitle());
        row.subtitle.setText(song.getArtist());
        row.playing.setVisibility(isPlaying(song) ? View.VISIBLE : View.GONE);
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onItemClick(items.indexOf(song));
            }
        });
    }

    /** Whether this is the song at the play position of the queue. */
    private static boolean isPlaying(Song song) {
        int pos = AppConstants.playPos;
        Song current = pos >= 0 && pos < AppConstants.playList.size() ? AppConstants.playList.get(pos) : null;
        return current != null && song.getId().equals(current.getId());
    }
}
