package app.model;

import java.io.Serializable;

/**
 * An album of the server's catalogue or of the device's MediaStore. An empty one is posted on the
 * bus as the sticky "song changed" event, so that song lists redraw their playing mark.
 */
public class Album implements Serializable {

    private String id;
    private String name;
    private String image;
    private String imageThumb;
    private String artist;

    public Album(String id, String name, String image, String imageThumb) {
        this(id, name, image, imageThumb, "");
    }

    public Album(String id, String name, String image, String imageThumb, String artist) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.imageThumb = imageThumb;
        this.artist = artist;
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

    public String getImageThumb() {
        return imageThumb;
    }

    public String getArtist() {
        return artist;
    }
}
