package app.remote.callback;

import app.model.Playlist2;

import java.util.ArrayList;

/** Receives a page of server playlists with the result, status and message. */
public interface PlaylistSearchListener {
    void onStart();

    void onEnd(String result, String status, String message, ArrayList<Playlist2> playlists);
}
