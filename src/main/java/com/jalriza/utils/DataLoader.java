package com.jalriza.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import app.model.Song;
import app.core.callback.DataLoadCallback;

/**
 * Loads the start data: the stored recent songs become the play queue when the queue is empty.
 * The database is read off the main thread; the queue is filled and the callback told on it.
 */
public class DataLoader {

    private final PlaylistRepository repository;
    private final DataLoadCallback callback;

    public DataLoader(Context context, DataLoadCallback callback) {
        this.repository = new PlaylistRepository(context);
        this.callback = callback;
    }

    public void load() {
        new AsyncTask<Void, Void, ArrayList<Song>>() {
            @Override
            protected ArrayList<Song> doInBackground(Void... params) {
                return repository.getRecentSongs(true, AppConstants.recentSongsLimit);
            }

            @Override
            protected void onPostExecute(ArrayList<Song> recent) {
                if (AppConstants.playList.isEmpty()) {
                    AppConstants.playList.addAll(recent);
                }
                callback.onLoaded();
            }
        }.execute();
    }
}
