package app.remote.callback;

import app.model.Album;

import java.util.ArrayList;

/** Receives a page of albums with the result, status and message. */
public interface AlbumListCallback {
    void onStart();

    void onResult(String result, String status, String message, ArrayList<Album> albums);
}
