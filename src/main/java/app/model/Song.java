/*
 * Value object for one song as the app passes it between screens, the play queue and storage.
 * Every field is kept as the server's text, numbers included. The constructor sets all fields.
 * Afterwards only url and averageRating can change, through their setters; the rest are read-only.
 * Being Serializable lets a Song travel wherever Serializable values are accepted.
 */
package app.model;

import java.io.Serializable;

/**
 * A song of the server's catalogue or a file on the device. The url is the stream address or,
 * for downloads and device songs, the file path.
 */
public class Song implements Serializable {

    private String id;
    private String catId;
    private String catName;
    private String artist;
    private String url;
    private String imageBig;
    private String imageSmall;
    private String title;
    private String duration;
    private String description;
    private String totalRate;
    /**
     * Replaced by BaseActivity after a rating submission succeeds, so every holder of this same
     * Song object sees the new average.
     */
    private String averageRating;
    private String views;
    private String downloads;

    /**
     * All fourteen arguments are Strings taken by position, so swapping two of them still
     * compiles; callers must keep the order of the field list above.
     */
    public Song(String id, String catId, String catName, String artist, String url, String imageBig, String imageSmall,
                String title, String duration, String description, String totalRate, String averageRating, String views, String downloads) {
        this.id = id;
        this.catId = catId;
        this.catName = catName;
        this.artist = artist;
        this.url = url;
        this.imageBig = imageBig;
        this.imageSmall = imageSmall;
        this.title = title;
        this.duration = duration;
        this.description = description;
        this.totalRate = totalRate;
        this.averageRating = averageRating;
        this.views = views;
        this.downloads = downloads;
    }

    public String getId() {
        return id;
    }

    public String getCatId() {
        return catId;
    }

    public String getCatName() {
        return catName;
    }

    public String getArtist() {
        return artist;
    }

    public String getUrl() {
        return url;
    }

    public String getImageBig() {
        return imageBig;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public String getTitle() {
        return title;
    }

    public String getDuration() {
        return duration;
    }

    public String getDescription() {
        return description;
    }

    public String getTotalRate() {
        return totalRate;
    }

    public String getAverageRating() {
        return averageRating;
    }

    public String getViews() {
        return views;
    }

    public String getDownloads() {
        return downloads;
    }

    /**
     * Lets a caller repoint the song, for instance from a stream address to a local file path,
     * without rebuilding it.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setAverageRating(String averageRating) {
        this.averageRating = averageRating;
    }
}
