/*
 * A Serializable artist whose fields are set only by its constructor and read through getters; the
 * artist grid and card rows load its thumbnail picture and show its name, and the grid filters on
 * that name.
 */
package app.model;

import java.io.Serializable;

/** An artist of the server's catalogue or of the device's MediaStore. */
public class Artist implements Serializable {

    private String id;
    private String name;
    private String image;
    private String imageThumb;

    public Artist(String id, String name, String image, String imageThumb) {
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
