/*
 * Queries MediaStore for the songs whose album or artist id matches the "id" extra and shows them
 * as one unpaged list. SelectSongActivity also uses readSongs, with no filter.
 */
package com.jalriza.AbientSounds;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import app.model.Song;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The device's songs of one album or artist (extras "type" = albums or artist, "id", "name"), read
 * from MediaStore; a tap plays the files.
 */
public class SongByOfflineActivity extends SongByCatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the adapter and the tap handler built there already treat
        // the songs as files.
        online = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void loadSongs() {
        String type = getIntent().getStringExtra("type");
        String id = getIntent().getStringExtra("id");
        String column = type.equals(getString(R.string.albums)) ? MediaStore.Audio.Media.ALBUM_ID : MediaStore.Audio.Media.ARTIST_ID;
        // The "device" prefix keeps this tag apart from a server list with the same type and id,
        // so playSongs does not mistake one for the other.
        listType = "device" + type + id;
        endReached = true;
        songs.clear();
        showSongs(readSongs(this, column + "=?", new String[]{id}));
    }

    /** The device's songs that match the selection (null: all), by title; the url is the file. */
    public static ArrayList<Song> readSongs(Context context, String selection, String[] selectionArgs) {
        ArrayList<Song> found = new ArrayList<>();
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                selection, selectionArgs, MediaStore.Audio.Media.TITLE);
        // A null cursor leaves the list empty rather than failing.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column indexes follow the columns array: 0 id, 1 title, 2 artist, 3 file path, 4
                // duration in ms.
                long millis = cursor.getLong(4);
                // 185000 ms gives 3 minutes and 185 % 60 = 5 seconds, so "3:05". Minutes are not
                // capped, so 3723000 ms gives "62:03".
                String duration = String.format(Locale.US, "%d:%02d", millis / 60000, millis / 1000 % 60);
                found.add(new Song(cursor.getString(0), "", "", cursor.getString(2), cursor.getString(3), "", "",
                        cursor.getString(1), duration, "", "0", "0", "0", "0"));
            }
            cursor.close();
        }
        return found;
    }
}
