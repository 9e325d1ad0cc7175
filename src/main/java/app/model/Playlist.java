package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/** A playlist kept on the phone (online or offline); also posted on the bus when the play queue is refilled. */
public class Playlist implements Serializable {

    private String id;
    private String name;
    private ArrayList<Song> songs;

    public Playlist(String id, String name, ArrayList<Song> songs) {
        this.id = id;
        this.name = name;
        this.songs = songs;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
