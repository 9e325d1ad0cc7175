/*
 * Runs a combined search request in the background and splits the reply into albums, artists and
 * songs for a SearchCallback. Unlike the list tasks, it reads ONLINE_MP3 as an object holding
 * three arrays: search_album, search_artist and search_songs, parsed in that order. onPreExecute
 * calls onStart on the UI thread. onPostExecute hands over "1" or "0" with all three lists.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.listener.SearchCallback;
import app.model.Album;
import app.model.Artist;
import app.model.Song;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTask extends AsyncTask<String, String, String> {

    private RequestBody params;
    private SearchCallback callback;
    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();

    public SearchTask(SearchCallback callback, RequestBody params) {
        this.callback = callback;
        this.params = params;
    }

    protected String doInBackground(String... args) {
        try {

            String output = HttpClient.send(AppConstants.baseUrl, params);
            JSONObject json = new JSONObject(output);
            // If ONLINE_MP3 is an array rather than an object, this throws and the result is "0"
            // with all lists empty.
            json = json.getJSONObject("ONLINE_MP3");

            // Each of the three keys is required. A missing one throws, so a reply without
            // search_songs still returns "0" even though albums and artists were already filled.
            JSONArray albumsArr = json.getJSONArray("search_album");
            for (int i = 0; i < albumsArr.length(); i++) {
                JSONObject albumObj = albumsArr.getJSONObject(i);
                // Albums use aid as their id key, while artists and songs use id.
                String id = albumObj.getString("aid");
                String name = albumObj.getString("album_name");
                String images = albumObj.getString("album_image");
                String imagesThumb = albumObj.getString("album_image_thumb");

                Album album = new Album(id, name, images, imagesThumb);
                albums.add(album);
            }

            JSONArray artistsArr = json.getJSONArray("search_artist");
            for (int i = 0; i < artistsArr.length(); i++) {
                JSONObject artistObj = artistsArr.getJSONObject(i);
                String id = artistObj.getString("id");
                String artistName = artistObj.getString("artist_name");
                String artistImage = artistObj.getString("artist_image");
                String artistImageThumb = artistObj.getString("artist_image_thumb");

                Artist artist = new Artist(id, artistName, artistImage, artistImageThumb);
                artists.add(artist);
            }

            JSONArray arr = json.getJSONArray("search_songs");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject songObj = arr.getJSONObject(i);
                String songId = songObj.getString("id");
                String catId = songObj.getString("cat_id");
                String catName = songObj.getString("category_name");
                String songArtistName = songObj.getString("mp3_artist");
                String songTitle = songObj.getString("mp3_title");
                String songUrl = songObj.getString("mp3_url");
                String songDesc = songObj.getString("mp3_description");
                String songDuration = songObj.getString("mp3_duration");
                // Spaces in thumbnail URLs are replaced with %20 before the Song is built.
                String songImageB = songObj.getString("mp3_thumbnail_b").replace(" ", "%20");
                String songImageS = songObj.getString("mp3_thumbnail_s").replace(" ", "%20");
                String totalRate = songObj.getString("total_rate");
                String rateAvg = songObj.getString("rate_avg");
                String totalViews = songObj.getString("total_views");
                String totalDownload = songObj.getString("total_download");

                // Argument order differs from parse order: url comes before the images and title
                // after them.
                Song song = new Song(songId, catId, catName, songArtistName, songUrl, songImageB, songImageS, songTitle,
                        songDuration, songDesc, totalRate, rateAvg, totalViews, totalDownload);
                songs.add(song);
            }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    protected void onPostExecute(String result) {
        // The callback takes the lists in songs, artists, albums order, the reverse of how they
        // were parsed.
        callback.onResult(result, songs, artists, albums);
        super.onPostExecute(result);
    }

    protected void onPreExecute() {
        callback.onStart();
        super.onPreExecute();
    }
}
