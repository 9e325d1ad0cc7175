/*
 * Serializable banner entry built once by its constructor, with read-only access to its id, name,
 * image and songs.
 */
package app.remote.model;

import app.model.Song;

import java.io.Serializable;
import java.util.ArrayList;

/** A home banner with the songs it carries. */
public class Banner implements Serializable {

    private String id;
    private String name;
    private String image;
    private String info;
    private String totalSongs;
    private ArrayList<Song> songs;

    public Banner(String id, String name, String image, String info, String totalSongs, ArrayList<Song> songs) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.info = info;
        this.totalSongs = totalSongs;
        // The list is stored as given and getSongs returns that same list, so changes through
        // either reference are shared.
        this.songs = songs;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
