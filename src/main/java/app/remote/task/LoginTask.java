/*
 * Sends a login request body supplied by the caller and reports the outcome, including the user's
 * id and name, to a LoginCallback. onStart runs on the UI thread before the request.
 * doInBackground reads each "ONLINE_MP3" entry, taking the user details only when success is "1".
 * onPostExecute passes the parse flag, status, message, user id and name to onResult.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.callback.LoginCallback;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

public class LoginTask extends AsyncTask<String, String, String> {

    private LoginCallback listener;
    private RequestBody request;
    /**
     * Stays empty unless an entry reports success "1", so a rejected login gives the callback ""
     * for both userId and name.
     */
    private String userId = "";
    private String name = "";
    private String status = "0";
    private String message = "";

    public LoginTask(LoginCallback listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... aurl) {
        String server_response = "";

        try {
            String response = HttpClient.send(AppConstants.baseUrl, request);
            JSONObject json = new JSONObject(response);
            JSONArray jsonArray = json.getJSONArray("ONLINE_MP3");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                status = jsonObject.getString("success");
                // Compared as text: only exactly "1" counts, so values like "0" or "true" skip
                // reading the user fields.
                if (status.equals("1")) {
                    // A successful entry must carry "user_id" and "name". If either is missing,
                    // getString throws before msg is read, and the flag becomes "0".
                    userId = jsonObject.getString("user_id");
                    name = jsonObject.getString("name");
                }
                // Read for every entry, successful or not, so the server's message reaches the
                // caller in both cases.
                message = jsonObject.getString("msg");
            }
            server_response = "1";
        } catch (Exception e) {
            e.printStackTrace();
            server_response = "0";
        }


        return server_response;
    }

    @Override
    protected void onPostExecute(String unused) {
        // Runs on the UI thread, passing the flag from doInBackground as unused along with the
        // collected fields.
        listener.onResult(unused, status, message, userId, name);
        super.onPostExecute(unused);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
