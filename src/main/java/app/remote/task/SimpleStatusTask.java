/*
 * Sends a request body supplied by the caller whose only expected answer is a success flag and
 * message, and reports them to a StatusCallback. onStart runs on the UI thread before the request.
 * doInBackground copies success and msg from each "ONLINE_MP3" entry. onPostExecute reports them
 * with "1" after a full parse or "0" after any exception.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.callback.StatusCallback;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

public class SimpleStatusTask extends AsyncTask<String, String, String> {

    private StatusCallback listener;
    private RequestBody request;
    /**
     * Defaults are reported unchanged if no entry is read, for example when the array is empty.
     */
    private String status = "0";
    private String message = "";


    public SimpleStatusTask(StatusCallback listener, RequestBody request) {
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
            // Each entry overwrites the previous one's values; both keys are required, or the
            // parse ends with "0".
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                status = jsonObject.getString("success");
                message = jsonObject.getString("msg");

            }

            // Separates a parsed reply from a failure; the server's verdict is in status.
            server_response = "1";
        } catch (Exception e) {
            e.printStackTrace();
            server_response = "0";
        }


        return server_response;
    }

    @Override
    protected void onPostExecute(String unused) {
        // Called on the UI thread with whatever status and message were set before any failure.
        listener.onResult(unused, status, message);
        super.onPostExecute(unused);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

}
