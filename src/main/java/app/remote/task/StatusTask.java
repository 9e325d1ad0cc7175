/*
 * Sends a request whose reply carries only a status and a message. It reports them with "1" or "0"
 * to a StatusCallback through onStart and onResult.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.callback.StatusCallback;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusTask extends AsyncTask<String, String, String> {

    private RequestBody params;
    private StatusCallback callback;
    private String success = "0";
    private String message = "";

    public StatusTask(StatusCallback callback, RequestBody params) {
        this.callback = callback;
        this.params = params;
    }

    protected String doInBackground(String... args) {
        try {

            String output = HttpClient.send(AppConstants.baseUrl, params);
            JSONObject json = new JSONObject(output);
            JSONArray arr = json.getJSONArray("ONLINE_MP3");

            // Every entry must have both success and msg. The last entry's values win, and an
            // empty array leaves "0" and an empty message.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObj = arr.getJSONObject(i);

                success = jsonObj.getString("success");
                message = jsonObj.getString("msg");
            }

            return "1";
        } catch (Exception e) {
            // A failure partway through the loop keeps whatever status the earlier entries set.
            e.printStackTrace();
            return "0";
        }
    }

    protected void onPostExecute(String result) {
        callback.onResult(result, success, message);
        super.onPostExecute(result);
    }

    protected void onPreExecute() {
        callback.onStart();
        super.onPreExecute();
    }
}
