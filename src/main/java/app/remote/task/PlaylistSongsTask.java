/*
 * Fetches a playlist's songs from the server on a background thread and hands them to a
 * LatestSongsCallback. onPreExecute calls onStart on the UI thread. doInBackground posts the
 * request and parses the ONLINE_MP3 array into Song objects. onPostExecute then passes "1" or "0"
 * together with the collected status, message and list.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.callback.LatestSongsCallback;
import app.model.Song;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistSongsTask extends AsyncTask<String, String, String> {

    private RequestBody params;
    private LatestSongsCallback callback;
    /**
     * These defaults stay unless the response holds a status entry, so a response with only songs
     * reports "0" and an empty message alongside result "1".
     */
    private String success = "0";
    private String message = "";
    private ArrayList<Song> songs = new ArrayList<>();

    public PlaylistSongsTask(LatestSongsCallback callback, RequestBody params) {
        this.callback = callback;
        this.params = params;
    }

    protected String doInBackground(String... args) {
        try {

            String output = HttpClient.send(AppConstants.baseUrl, params);
            JSONObject json = new JSONObject(output);
            JSONArray arr = json.getJSONArray("ONLINE_MP3");

            // The songs may come wrapped in the first entry's "songs_list"
            if (arr.length() > 0 && arr.getJSONObject(0).has("songs_list")) {
                JSONObject temp = arr.getJSONObject(0);
                // Once the inner list replaces arr, the other outer entries are ignored.
                arr = temp.getJSONArray("songs_list");
            }

            for (int i = 0; i < arr.length(); i++) {
                JSONObject songObj = arr.getJSONObject(i);

                // An entry with a success key is a status record, not a song; if several appear,
                // the last one's values are kept.
                if (!songObj.has("success")) {
                    String id = songObj.getString("id");
                    String catId = songObj.getString("cat_id");
                    String catName = songObj.getString("category_name");
                    String songArtistName = songObj.getString("mp3_artist");
                    String songTitle = songObj.getString("mp3_title");
                    String songUrl = songObj.getString("mp3_url");
                    String songDesc = songObj.getString("mp3_description");
                    String songDuration = songObj.getString("mp3_duration");
                    // Spaces in thumbnail URLs become %20, so "my cover.jpg" becomes
                    // "my%20cover.jpg".
                    String songImageB = songObj.getString("mp3_thumbnail_b").replace(" ", "%20");
                    String songImageS = songObj.getString("mp3_thumbnail_s").replace(" ", "%20");
                    String totalRate = songObj.getString("total_rate");
                    String rateAvg = songObj.getString("rate_avg");
                    String totalViews = songObj.getString("total_views");
                    String totalDownload = songObj.getString("total_download");

                    // Song's constructor order differs from the parse order here: url comes before
                    // the images and title after them, so keep both in step when adding fields.
                    Song song = new Song(id, catId, catName, songArtistName, songUrl, songImageB, songImageS, songTitle,
                            songDuration, songDesc, totalRate, rateAvg, totalViews, totalDownload);
                    songs.add(song);

                } else {
                    success = songObj.getString("success");
                    message = songObj.getString("msg");
                }
            }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    protected void onPostExecute(String result) {
        callback.onEnd(result, success, message, songs);
        super.onPostExecute(result);
    }

    protected void onPreExecute() {
        callback.onStart();
        super.onPreExecute();
    }
}
