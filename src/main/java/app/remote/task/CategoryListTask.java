/*
 * Fetches categories for a request built by the caller and reports them to a CategoryListCallback.
 * The reply's "ONLINE_MP3" array mixes category records with a status record that has a "success"
 * key. doInBackground splits the entries into the categories list and into the status and message
 * fields. onPostExecute passes the flag, status, message and list to onResult on the UI thread,
 * after onStart.
 */
package app.remote.task;

import android.os.AsyncTask;

import app.remote.callback.CategoryListCallback;
import app.model.Category;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

public class CategoryListTask extends AsyncTask<String, String, String> {

    private CategoryListCallback listener;
    private RequestBody request;
    /**
     * Holds categories in reply order. It is not cleared on failure, so a partial list can
     * accompany the "0" flag.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private String status = "0";
    private String message = "";


    public CategoryListTask(CategoryListCallback listener, RequestBody request) {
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
                // Category entries need exactly three keys: "cid", "category_name" and
                // "category_image". A missing one throws and ends the parse.
                if (!jsonObject.has("success")) {
                    String cid = jsonObject.getString("cid");
                    String category_name = jsonObject.getString("category_name");
                    String category_image = jsonObject.getString("category_image");
                    Category category = new Category(cid, category_name, category_image);
                    categories.add(category);
                } else {
                    // A status entry anywhere in the array sets these fields; if there are
                    // several, the last one's values are the ones reported.
                    status = jsonObject.getString("success");
                    message = jsonObject.getString("msg");
                }

            }

            // Set only after every entry was read without an exception.
            server_response = "1";
        } catch (Exception e) {
            e.printStackTrace();
            server_response = "0";
        }


        return server_response;
    }

    @Override
    protected void onPostExecute(String unused) {
        // Called on the UI thread. The list is passed as the field itself, so the receiver gets
        // the same list object this task filled.
        listener.onResult(unused, status, message, categories);
        super.onPostExecute(unused);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
