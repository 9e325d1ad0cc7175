/*
 * Fetches a list of artists for a request built by the caller and reports it to an
 * ArtistListCallback. The reply's "ONLINE_MP3" array mixes artist records with a status record
 * that carries a "success" key. doInBackground routes each entry into the artists list or into
 * status and message. onPostExecute delivers them through onEnd rather than onResult, after
 * onStart ran on the UI thread.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.callback.ArtistListCallback;
import app.model.Artist;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

public class ArtistListTask extends AsyncTask<String, String, String> {

    private ArtistListCallback listener;
    private RequestBody request;
    /**
     * Appended in reply order on the background thread and read only in onPostExecute. After a
     * parse failure it still holds the artists read before the exception.
     */
    private ArrayList<Artist> artists = new ArrayList<>();
    private String status = "0";
    private String message = "";


    public ArtistListTask(ArtistListCallback listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... params) {
        String server_response = "";
        try {
            String response = HttpClient.send(AppConstants.baseUrl, request);
            JSONObject json = new JSONObject(response);
            JSONArray jsonArray = json.getJSONArray("ONLINE_MP3");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // The presence of "success" alone decides the branch. Artist entries use "id" as
                // their key and must include all four fields, or the parse stops with "0".
                if (!jsonObject.has("success")) {
                    String id = jsonObject.getString("id");
                    String artist_name = jsonObject.getString("artist_name");
                    String artist_image = jsonObject.getString("artist_image");
                    String artist_image_thumb = jsonObject.getString("artist_image_thumb");
                    Artist artist = new Artist(id, artist_name, artist_image, artist_image_thumb);
                    artists.add(artist);
                } else {
                    // With no status entry in the reply, the callback gets status "0" and an empty
                    // message even when artists were loaded.
                    status = jsonObject.getString("success");
                    message = jsonObject.getString("msg");
                }

            }

            // Set only once the loop completes, so a failure on any entry returns "0" regardless
            // of how many artists were added.
            server_response = "1";
        } catch (Exception e) {
            e.printStackTrace();
            server_response = "0";
        }


        return server_response;
    }

    @Override
    protected void onPostExecute(String unused) {
        // The first argument is the flag from doInBackground, "1" or "0", which AsyncTask passes
        // in as unused.
        listener.onEnd(unused, status, message, artists);
        super.onPostExecute(unused);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
