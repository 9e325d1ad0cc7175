/*
 * Fetches a list of albums for a request built by the caller and delivers it to an
 * AlbumListCallback. The reply's "ONLINE_MP3" array mixes two kinds of entry: album records, and a
 * status record recognised by its "success" key. doInBackground sorts each entry into the albums
 * list or into the status and message fields. onPostExecute hands the parse flag, status, message
 * and list to onResult on the UI thread, after onStart was called there first.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.callback.AlbumListCallback;
import app.model.Album;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

public class AlbumListTask extends AsyncTask<String, String, String> {

    private AlbumListCallback listener;
    private RequestBody request;
    /**
     * Filled on the background thread in reply order and read only in onPostExecute. If parsing
     * throws partway, the albums added before the failure are still passed on, together with the
     * "0" flag.
     */
    private ArrayList<Album> albums = new ArrayList<>();
    private String status = "0";
    private String message = "";


    public AlbumListTask(AlbumListCallback listener, RequestBody request) {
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
                // An entry counts as a status record only if it has a "success" key. Every other
                // entry must carry all four album fields, or getString throws and the whole parse
                // ends with "0".
                if (!jsonObject.has("success")) {
                    String aid = jsonObject.getString("aid");
                    String album_name = jsonObject.getString("album_name");
                    String album_image = jsonObject.getString("album_image");
                    String album_image_thumb = jsonObject.getString("album_image_thumb");
                    Album album = new Album(aid, album_name, album_image, album_image_thumb);
                    albums.add(album);
                } else {
                    // Status and message stay at "0" and "" when the server sends only album
                    // entries. A later status entry overwrites an earlier one.
                    status = jsonObject.getString("success");
                    message = jsonObject.getString("msg");
                }

            }

            // Reached only after every entry parsed, so "1" with an empty list means the array
            // itself was empty or held only status entries.
            server_response = "1";
        } catch (Exception e) {
            e.printStackTrace();
            server_response = "0";
        }


        return server_response;
    }

    @Override
    protected void onPostExecute(String unused) {
        listener.onResult(unused, status, message, albums);
        super.onPostExecute(unused);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
