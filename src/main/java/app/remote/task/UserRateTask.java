/*
 * Fetches the current user's rating for a request built by the caller and passes it to a
 * RateCallback as an integer. The result type is Boolean rather than a "1"/"0" string. It is
 * turned into "true" or "false" for the callback's first argument, and status and message are sent
 * as empty strings. onStart runs on the UI thread before the request.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.callback.RateCallback;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRateTask extends AsyncTask<String, String, Boolean> {

    RequestBody request;
    private RateCallback listener;
    /**
     * Defaults to "0" so Integer.parseInt in onPostExecute yields 0 when no entry supplies a
     * rating.
     */
    private String userRate = "0";

    public UserRateTask(RateCallback listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }


    @Override
    protected Boolean doInBackground(String... aurl) {
        String response = HttpClient.send(AppConstants.baseUrl, request);
        try {
            JSONObject json = new JSONObject(response);
            JSONArray jsonArray = json.getJSONArray("ONLINE_MP3");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // The last entry's "user_rate" wins. A missing key throws JSONException and makes
                // the result false.
                userRate = jsonObject.getString("user_rate");
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean unused) {
        // Concatenation turns the Boolean into "true" or "false". Integer.parseInt accepts only
        // whole-number text, for example "4" gives 4.
        listener.onResult("" + unused, "", "", Integer.parseInt(userRate));

        super.onPostExecute(unused);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
