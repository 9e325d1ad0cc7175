/*
 * Submits a rating request body supplied by the caller and reports the server's answer and the new
 * average rating to a RateCallback. onStart runs on the UI thread before sending. doInBackground
 * reads success, msg and an optional "rate_avg" from each "ONLINE_MP3" entry. onPostExecute
 * converts the average to a whole number before calling onResult.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.callback.RateCallback;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

public class RateSubmitTask extends AsyncTask<String, String, String> {

    private RequestBody request;
    private String message = "";
    private RateCallback listener;
    private String status = "0";
    /**
     * Kept as a numeric string, so Float.parseFloat in onPostExecute gets "0" when the reply has
     * no average. The callback then receives 0.
     */
    private String rateAvg = "0";

    public RateSubmitTask(RateCallback listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... aurl) {
        // Sent before the try block; the handler below covers only the parsing of the reply.
        String response = HttpClient.send(AppConstants.baseUrl, request);
        String server_response = "";
        try {
            JSONObject json = new JSONObject(response);
            JSONArray jsonArray = json.getJSONArray("ONLINE_MP3");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                status = jsonObject.getString("success");
                message = jsonObject.getString("msg");
                // The average is optional per entry. An entry without it keeps the value from an
                // earlier entry or the "0" default.
                if (jsonObject.has("rate_avg")) {
                    rateAvg = jsonObject.getString("rate_avg");
                }
            }
            // Set only after all entries were read; success and msg are required in each.
            server_response = "1";
        } catch (Exception e) {
            e.printStackTrace();
            server_response = "0";

        }


        return server_response;
    }

    /**
     * Math.round on a float returns an int and rounds halves upward, so "2.5" gives 3 and "2.49"
     * gives 2.
     */
    @Override
    protected void onPostExecute(String unused) {
        // the average may have a fraction ("3.5"): it is rounded to the nearest whole star
        listener.onResult(unused, status, message, Math.round(Float.parseFloat(rateAvg)));
        super.onPostExecute(unused);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
