/*
 * Sends a status-changing request body supplied by the caller and reports the server's success
 * flag and message to a StatusCallback. onStart runs on the UI thread first. The background step
 * reads each "ONLINE_MP3" entry, and onPostExecute reports the result.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.callback.StatusCallback;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

public class StatusUpdateTask extends AsyncTask<String, String, String> {

    private StatusCallback listener;
    private RequestBody request;
    private String status = "0";
    private String message = "";

    public StatusUpdateTask(StatusCallback listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... aurl) {

        try {

            // Any exception from here to the return, including a missing key, jumps to the catch
            // block, so "1" is returned only for a fully parsed reply.
            String response = HttpClient.send(AppConstants.baseUrl, request);
            JSONObject json = new JSONObject(response);
            JSONArray jsonArray = json.getJSONArray("ONLINE_MP3");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Overwritten per entry, so the last entry decides the reported status and
                // message.
                status = jsonObject.getString("success");
                message = jsonObject.getString("msg");
            }
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Reached only through the catch block, since a successful parse returns inside the try.
        return "0";
    }

    @Override
    protected void onPostExecute(String unused) {
        // On failure, fields set before the exception are still passed on.
        listener.onResult(unused, status, message);
        super.onPostExecute(unused);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
