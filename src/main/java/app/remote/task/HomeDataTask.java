/*
 * Loads all home screen content in one request. It turns the reply into banners with their songs,
 * recent artists, recent albums and trending songs, and passes those four lists to a
 * HomeDataCallback. Unlike the list tasks, "ONLINE_MP3" here is a JSON object holding four named
 * arrays, not an array of entries. The arrays are parsed in a fixed order: "home_banner",
 * "latest_artist", "latest_album", "trending_songs". onPostExecute reports only the parse flag and
 * the lists; no status or message is extracted.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.callback.HomeDataCallback;
import app.model.Album;
import app.model.Artist;
import app.remote.model.Banner;
import app.model.Song;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

public class HomeDataTask extends AsyncTask<String, String, String> {


    private HomeDataCallback listener;
    private RequestBody request;
    /**
     * The four lists are filled on the background thread and handed to the callback as they stand.
     * After a failure, lists parsed before the exception are populated and the rest are empty.
     */
    private ArrayList<Banner> banners = new ArrayList<>();
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();
    private ArrayList<Song> songs = new ArrayList<>();


    public HomeDataTask(HomeDataCallback listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... params) {
        String server_response = "";
        try {
            String response = HttpClient.send(AppConstants.baseUrl, request);
            JSONObject json = new JSONObject(response);

            // getJSONObject throws if "ONLINE_MP3" is missing or is an array, so a status-only
            // reply in the array form used by other tasks ends here with "0".
            JSONObject onlineMp3 = json.getJSONObject("ONLINE_MP3");

            // All four arrays are required. Because they are read in sequence, an error in
            // "home_banner" skips artists, albums and trending songs entirely.
            JSONArray homeBanner = onlineMp3.getJSONArray("home_banner");
            for (int i = 0; i < homeBanner.length(); i++) {
                JSONObject jsonObject = homeBanner.getJSONObject(i);
                String bid = jsonObject.getString("bid");
                String banner_title = jsonObject.getString("banner_title");
                String banner_sort_info = jsonObject.getString("banner_sort_info");
                String banner_image = jsonObject.getString("banner_image");
                String total_songs = jsonObject.getString("total_songs");
                JSONArray songs_list = jsonObject.getJSONArray("songs_list");
                // A new local list per banner, shadowing the songs field, keeps banner songs out
                // of the trending list. For example, two banners of three songs each plus five
                // trending songs leave the field with five entries.
                ArrayList<Song> songs = new ArrayList<>();
                for (int j = 0; j < songs_list.length(); j++) {
                    JSONObject jsonObj = songs_list.getJSONObject(j);
                    String id = jsonObj.getString("id");
                    String cat_id = jsonObj.getString("cat_id");
                    String category_name = jsonObj.getString("category_name");
                    String mp3_artist = jsonObj.getString("mp3_artist");
                    String mp3_title = jsonObj.getString("mp3_title");
                    String mp3_url = jsonObj.getString("mp3_url");
                    String mp3_description = jsonObj.getString("mp3_description");
                    String mp3_duration = jsonObj.getString("mp3_duration");
                    String mp3_thumbnail_b = jsonObj.getString("mp3_thumbnail_b");
                    String mp3_thumbnail_s = jsonObj.getString("mp3_thumbnail_s");
                    String total_rate = jsonObj.getString("total_rate");
                    String rate_avg = jsonObj.getString("rate_avg");
                    String total_views = jsonObj.getString("total_views");
                    String total_download = jsonObj.getString("total_download");
                    // Only spaces are encoded, and only in the two thumbnail URLs. For example,
                    // "my pic.jpg" becomes "my%20pic.jpg". mp3_url and other characters pass
                    // through unchanged.
                    mp3_thumbnail_b = mp3_thumbnail_b.replace(" ", "%20");
                    mp3_thumbnail_s = mp3_thumbnail_s.replace(" ", "%20");
                    // The constructor order differs from the reading order: the url comes before
                    // the thumbnails, and the title and duration come after them. Keep this order
                    // when adding fields.
                    Song song = new Song(id, cat_id, category_name, mp3_artist, mp3_url,
                            mp3_thumbnail_b, mp3_thumbnail_s, mp3_title, mp3_duration,
                            mp3_description, total_rate, rate_avg, total_views, total_download);
                    songs.add(song);
                }

                // Banner takes the image before the sort info, the reverse of the reading order
                // above. total_songs is passed as the server's string, independent of how many
                // songs were actually parsed.
                Banner banner = new Banner(bid, banner_title, banner_image, banner_sort_info,
                        total_songs, songs);
                banners.add(banner);
            }


            // Artist entries use the "id" key and the same four fields as the artist list task.
            JSONArray latestArtist = onlineMp3.getJSONArray("latest_artist");
            for (int i = 0; i < latestArtist.length(); i++) {
                JSONObject jsonObject = latestArtist.getJSONObject(i);
                String id = jsonObject.getString("id");
                String artist_name = jsonObject.getString("artist_name");
                String artist_image = jsonObject.getString("artist_image");
                String artist_image_thumb = jsonObject.getString("artist_image_thumb");
                Artist artist = new Artist(id, artist_name, artist_image, artist_image_thumb);
                artists.add(artist);

            }

            // Album entries use "aid" and the same four fields as the album list task.
            JSONArray latestAlbum = onlineMp3.getJSONArray("latest_album");
            for (int i = 0; i < latestAlbum.length(); i++) {
                JSONObject jsonObject = latestAlbum.getJSONObject(i);
                String aid = jsonObject.getString("aid");
                String album_name = jsonObject.getString("album_name");
                String album_image = jsonObject.getString("album_image");
                String album_image_thumb = jsonObject.getString("album_image_thumb");
                Album album = new Album(aid, album_name, album_image, album_image_thumb);
                albums.add(album);
            }

            // Trending songs repeat the banner song parsing, space encoding and constructor order
            // exactly. A change to the Song fields has to be made in both places.
            JSONArray trendingSong = onlineMp3.getJSONArray("trending_songs");
            for (int i = 0; i < trendingSong.length(); i++) {
                JSONObject jsonObj = trendingSong.getJSONObject(i);
                String id = jsonObj.getString("id");
                String cat_id = jsonObj.getString("cat_id");
                String category_name = jsonObj.getString("category_name");
                String mp3_artist = jsonObj.getString("mp3_artist");
                String mp3_title = jsonObj.getString("mp3_title");
                String mp3_url = jsonObj.getString("mp3_url");
                String mp3_description = jsonObj.getString("mp3_description");
                String mp3_duration = jsonObj.getString("mp3_duration");
                String mp3_thumbnail_b = jsonObj.getString("mp3_thumbnail_b");
                String mp3_thumbnail_s = jsonObj.getString("mp3_thumbnail_s");
                String total_rate = jsonObj.getString("total_rate");
                String rate_avg = jsonObj.getString("rate_avg");
                String total_views = jsonObj.getString("total_views");
                String total_download = jsonObj.getString("total_download");
                mp3_thumbnail_b = mp3_thumbnail_b.replace(" ", "%20");
                mp3_thumbnail_s = mp3_thumbnail_s.replace(" ", "%20");
                Song song = new Song(id, cat_id, category_name, mp3_artist, mp3_url,
                        mp3_thumbnail_b, mp3_thumbnail_s, mp3_title, mp3_duration,
                        mp3_description, total_rate, rate_avg, total_views, total_download);
                songs.add(song);
            }
            // "1" is returned only if all four arrays and every nested song list parsed.
            server_response = "1";
        } catch (Exception e) {
            e.printStackTrace();
            server_response = "0";
        }

        return server_response;
    }

    @Override
    protected void onPostExecute(String unused) {
        // The callback receives the lists in the order banners, albums, artists, songs, which is
        // not the order they were parsed.
        listener.onResult(unused, banners, albums, artists, songs);
        super.onPostExecute(unused);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
