package com.jalriza.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

import app.model.Playlist;
import app.model.Song;

/**
 * What the app keeps on the phone, in SQLite: playlists (online ones for My playlist, offline ones
 * for the music library) with their songs, favourites, recent songs (online and offline apart) and
 * the records of downloaded songs.
 */
public class PlaylistRepository extends SQLiteOpenHelper {

    /** The columns of a stored Song, in the order of its constructor. */
    private static final String[] SONG = {"song_id", "cat_id", "cat_name", "artist", "url", "image_big",
            "image_small", "title", "duration", "description", "total_rate", "average_rating", "views", "downloads"};

    public PlaylistRepository(Context context) {
        super(context, "abient_sounds.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, online INTEGER)");
        db.execSQL(songTable("playlist_songs", "playlist_id TEXT, online INTEGER"));
        db.execSQL(songTable("favorites", null));
        db.execSQL(songTable("recent", "online INTEGER"));
        db.execSQL(songTable("downloads", null));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one: nothing to migrate.
    }

    /** The playlists of one kind, oldest first, each with its songs. */
    public ArrayList<Playlist> getPlaylists(boolean online) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        Cursor c = getReadableDatabase().query("playlists", new String[]{"_id", "name"}, "online = ?",
                new String[]{flag(online)}, null, null, "_id");
        while (c.moveToNext()) {
            playlists.add(new Playlist(c.getString(0), c.getString(1), getPlaylistSongs(c.getString(0), online)));
        }
        c.close();
        return playlists;
    }

    /** Adds a playlist and returns all playlists of its kind. */
    public ArrayList<Playlist> addPlaylist(String name, boolean online) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("online", online ? 1 : 0);
        getWritableDatabase().insert("playlists", null, values);
        return getPlaylists(online);
    }

    public void removePlaylist(String id, boolean online) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("playlists", "_id = ? AND online = ?", new String[]{id, flag(online)});
        db.delete("playlist_songs", "playlist_id = ? AND online = ?", new String[]{id, flag(online)});
    }

    public ArrayList<Song> getPlaylistSongs(String playlistId, boolean online) {
        return readSongs(getReadableDatabase().query("playlist_songs", SONG, "playlist_id = ? AND online = ?",
                new String[]{playlistId, flag(online)}, null, null, "_id"));
    }

    /** Adds the song to the end of the playlist; a song already in it is moved there, not doubled. */
    public void addToPlaylist(String playlistId, Song song, boolean online) {
        ContentValues values = values(song);
        values.put("playlist_id", playlistId);
        values.put("online", online ? 1 : 0);
        put("playlist_songs", values, "playlist_id = ? AND online = ? AND song_id = ?",
                new String[]{playlistId, flag(online), song.getId()});
    }

    public void removeFromPlaylist(String playlistId, String songId, boolean online) {
        getWritableDatabase().delete("playlist_songs", "playlist_id = ? AND online = ? AND song_id = ?",
                new String[]{playlistId, flag(online), songId});
    }

    public void addToFavorites(Song song) {
        put("favorites", values(song), "song_id = ?", new String[]{song.getId()});
    }

    public void removeFromFavorites(String songId) {
        getWritableDatabase().delete("favorites", "song_id = ?", new String[]{songId});
    }

    public boolean isFavorite(String songId) {
        Cursor c = getReadableDatabase().query("favorites", new String[]{"song_id"}, "song_id = ?",
                new String[]{songId}, null, null, null);
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    /** The favourites in the order they were added. */
    public ArrayList<Song> getFavorites() {
        return readSongs(getReadableDatabase().query("favorites", SONG, null, null, null, null, "_id"));
    }

    /** Puts the song at the top of the recent songs of its kind (moving it there if present). */
    public void addRecentSong(Song song, boolean online) {
        ContentValues values = values(song);
        values.put("online", online ? 1 : 0);
        put("recent", values, "song_id = ? AND online = ?", new String[]{song.getId(), flag(online)});
    }

    /** The recent songs of one kind, newest first, at most limit of them. */
    public ArrayList<Song> getRecentSongs(boolean online, String limit) {
        return readSongs(getReadableDatabase().rawQuery("SELECT " + TextUtils.join(", ", SONG)
                + " FROM recent WHERE online = ? ORDER BY _id DESC LIMIT ?", new String[]{flag(online), limit}));
    }

    /** Records a downloaded song (one record per song). */
    public void addDownload(Song song) {
        put("downloads", values(song), "song_id = ?", new String[]{song.getId()});
    }

    public ArrayList<Song> getDownloads() {
        return readSongs(getReadableDatabase().query("downloads", SONG, null, null, null, null, "_id"));
    }

    /** Deletes the rows matching where, then inserts values as the newest row. */
    private void put(String table, ContentValues values, String where, String[] args) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(table, where, args);
            db.insert(table, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String songTable(String name, String extraColumns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append(" (_id INTEGER PRIMARY KEY");
        if (extraColumns != null) {
            sql.append(", ").append(extraColumns);
        }
        for (String column : SONG) {
            sql.append(", ").append(column).append(" TEXT");
        }
        return sql.append(")").toString();
    }

    private static ContentValues values(Song song) {
        String[] fields = {song.getId(), song.getCatId(), song.getCatName(), song.getArtist(), song.getUrl(),
                song.getImageBig(), song.getImageSmall(), song.getTitle(), song.getDuration(), song.getDescription(),
                song.getTotalRate(), song.getAverageRating(), song.getViews(), song.getDownloads()};
        ContentValues values = new ContentValues();
        for (int i = 0; i < SONG.length; i++) {
            values.put(SONG[i], fields[i]);
        }
        return values;
    }

    private static ArrayList<Song> readSongs(Cursor c) {
        ArrayList<Song> songs = new ArrayList<>();
        while (c.moveToNext()) {
            songs.add(new Song(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9),
                    c.getString(10), c.getString(11), c.getString(12), c.getString(13)));
        }
        c.close();
        return songs;
    }

    private static String flag(boolean online) {
        return online ? "1" : "0";
    }
}
