/*
 * Fetches a list of playlists on a background thread and turns each ONLINE_MP3 entry into a
 * Playlist2. It reports "1" or "0", plus any status record, to a PlaylistSearchListener through
 * onStart and onEnd.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.callback.PlaylistSearchListener;
import app.model.Playlist2;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistsTask extends AsyncTask<String, String, String> {

    private RequestBody params;
    private PlaylistSearchListener callback;
    private String success = "0";
    private String message = "";
    private ArrayList<Playlist2> playlists = new ArrayList<>();

    public PlaylistsTask(PlaylistSearchListener callback, RequestBody params) {
        this.callback = callback;
        this.params = params;
    }

    protected String doInBackground(String... args) {
        try {

            String output = HttpClient.send(AppConstants.baseUrl, params);
            JSONObject json = new JSONObject(output);
            JSONArray arr = json.getJSONArray("ONLINE_MP3");

            for (int i = 0; i < arr.length(); i++) {
                JSONObject pObj = arr.getJSONObject(i);

                // Entries carrying a success key are status records, and the last one wins.
                // Without any such entry, success stays "0" with an empty message.
                if (!pObj.has("success")) {
                    // The playlist id comes from the pid key. A missing key throws and ends the
                    // whole parse with "0".
                    String id = pObj.getString("pid");
                    String name = pObj.getString("playlist_name");
                    String images = pObj.getString("playlist_image");
                    String imagesThumb = pObj.getString("playlist_image_thumb");

                    Playlist2 playlist = new Playlist2(id, name, images, imagesThumb);
                    playlists.add(playlist);

                } else {
                    success = pObj.getString("success");
                    message = pObj.getString("msg");
                }
            }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    protected void onPostExecute(String result) {
        callback.onEnd(result, success, message, playlists);
        super.onPostExecute(result);
    }

    protected void onPreExecute() {
        callback.onStart();
        super.onPreExecute();
    }
}
