/*
 * Loads a user profile for a request built by the caller and stores it in the static
 * AppConstants.userProfile. It then reports the status to a StatusCallback. The profile is not
 * passed through the callback; callers read it from AppConstants after onResult. The message field
 * is never assigned from the reply, so the callback always receives "" as the message.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.callback.StatusCallback;
import app.remote.model.UserProfile;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

public class ProfileTask extends AsyncTask<String, String, String> {

    private StatusCallback listener;
    private RequestBody request;

    /**
     * Taken from the entry's "success" key and otherwise left at "0" when the array is empty or
     * parsing fails first.
     */
    private String status = "0";
    private String message = "";

    public ProfileTask(StatusCallback listener, RequestBody request) {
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
                // getString throws when "user_id" is absent, which ends the parse with the flag
                // "0".
                String user_id = jsonObject.getString("user_id");
                if (user_id != null) {
                    String name = jsonObject.getString("name");
                    String email = jsonObject.getString("email");
                    String phone = jsonObject.getString("phone");
                    // Assigned on the background thread before onResult runs. With several
                    // entries, the last one's profile is what remains stored.
                    AppConstants.userProfile = new UserProfile(user_id, name, email, phone);
                } else {
                    status = "0";
                }
            }
            // "1" only confirms that every entry parsed; status carries the server's answer.
            server_response = "1";
        } catch (Exception e) {
            e.printStackTrace();
            server_response = "0";
        }


        return server_response;
    }

    @Override
    protected void onPostExecute(String unused) {
        // Message is always the empty string here, as noted above.
        listener.onResult(unused, status, message);
        super.onPostExecute(unused);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

}
