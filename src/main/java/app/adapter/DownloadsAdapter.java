package app.adapter;

import android.content.Context;

import java.util.ArrayList;

import app.model.Song;
import app.callback.AdapterCallback;

/** The downloaded songs: rows, playing mark, taps and filter as in SongAdapter. */
public class DownloadsAdapter extends SongAdapter {

    public DownloadsAdapter(Context context, ArrayList<Song> songs, AdapterCallback callback, String type) {
        super(context, songs, callback, type);
    }
}
