package app.remote.callback;

import app.model.Artist;

import java.util.ArrayList;

/** Receives a page of artists with the result, status and message. */
public interface ArtistListCallback {
    void onStart();

    void onEnd(String result, String status, String message, ArrayList<Artist> artists);
}
