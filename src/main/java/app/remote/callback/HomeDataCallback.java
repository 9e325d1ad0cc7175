package app.remote.callback;

import app.model.Album;
import app.model.Artist;
import app.remote.model.Banner;
import app.model.Song;

import java.util.ArrayList;

/** Receives the home sections: banners, albums, artists and trending songs. */
public interface HomeDataCallback {
    void onStart();

    void onResult(String result, ArrayList<Banner> banners, ArrayList<Album> albums, ArrayList<Artist> artists, ArrayList<Song> songs);
}
