/*
 * Fields are set once by the constructor and only read through getters; PlaylistAdapter2's grid
 * loads the thumbnail picture, shows the name and filters by it.
 */
package app.model;

import java.io.Serializable;

/** A playlist of the server's catalogue. */
public class Playlist2 implements Serializable {

    private String id;
    private String name;
    private String image;
    private String imageThumb;

    public Playlist2(String id, String name, String image, String imageThumb) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.imageThumb = imageThumb;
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
}
