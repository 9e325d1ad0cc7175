/*
 * Fields are set once by the constructor; the categories grid loads its image, shows its name and
 * filters on the name.
 */
package app.model;

import java.io.Serializable;

/** A category of the server's catalogue. */
public class Category implements Serializable {

    private String id;
    private String name;
    private String image;

    public Category(String id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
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
}
