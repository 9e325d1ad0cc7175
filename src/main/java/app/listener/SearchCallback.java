package app.listener;

import app.model.Album;
import app.model.Artist;
import app.model.Song;

import java.util.ArrayList;

/** Receives the combined search: songs, artists and albums. */
public interface SearchCallback {
    void onStart();

    void onResult(String result, ArrayList<Song> songs, ArrayList<Artist> artists, ArrayList<Album> albums);
}
