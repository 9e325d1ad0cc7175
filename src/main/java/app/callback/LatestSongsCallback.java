package app.callback;

import app.model.Song;

import java.util.ArrayList;

/** Receives a page of songs with the result, status and message. */
public interface LatestSongsCallback {
    void onStart();

    void onEnd(String result, String status, String message, ArrayList<Song> songs);
}
