/*
 * Loads app configuration from the server and stores it in static fields of AppConstants, then
 * reports the status to an AppDetailsCallback. The task builds its own "app_details" request
 * through an ApiClient made from the given Context. Other code reading those static fields sees
 * the new values only after this background step has parsed a details entry. The callback receives
 * only the parse flag, status and message, not the details themselves.
 */
package app.remote.task;

import android.content.Context;
import android.os.AsyncTask;

import app.remote.callback.AppDetailsCallback;
import app.remote.model.AppInfo;

import com.jalriza.utils.ApiClient;
import com.jalriza.utils.AppConstants;
import com.jalriza.utils.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDetailsTask extends AsyncTask<String, String, String> {

    private String message = "";
    private AppDetailsCallback listener;
    private ApiClient api;
    private String status = "0";


    public AppDetailsTask(Context context, AppDetailsCallback listener) {
        this.listener = listener;
        this.api = new ApiClient(context);
    }

    @Override
    protected String doInBackground(String... params) {
        String server_response = "";
        try {
            // Only the action name and the 0 argument are set; every other positional argument to
            // buildRequest is an empty string or null.
            String response = HttpClient.send(AppConstants.baseUrl, api.buildRequest("app_details", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null));
            JSONObject json = new JSONObject(response);
            JSONArray jsonArray = null;
            // A reply without "ONLINE_MP3" is not treated as an error. The loop is skipped, the
            // result is still "1", and status and message keep their defaults "0" and "".
            if (json.has("ONLINE_MP3")) {
                jsonArray = json.getJSONArray("ONLINE_MP3");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Entries lacking "success" are details records. All twenty fields read below
                    // must be present, or getString throws and the parse ends with "0".
                    if (!jsonObject.has("success")) {
                        String app_name = jsonObject.getString("app_name");
                        String app_logo = jsonObject.getString("app_logo");
                        String app_description = jsonObject.getString("app_description");
                        String app_version = jsonObject.getString("app_version");
                        String app_author = jsonObject.getString("app_author");
                        String app_contact = jsonObject.getString("app_contact");
                        String app_email = jsonObject.getString("app_email");
                        String app_website = jsonObject.getString("app_website");
                        String app_privacy_policy = jsonObject.getString("app_privacy_policy");
                        String app_developed_by = jsonObject.getString("app_developed_by");

                        // Static fields are written one at a time as they are read. If a later
                        // read or parse throws, the earlier AppConstants values are already
                        // replaced while appInfo keeps its previous object.
                        String banner_ad_id = jsonObject.getString("banner_ad_id");
                        AppConstants.bannerAdId = banner_ad_id;
                        String interstitial_ad_id = jsonObject.getString("interstital_ad_id");
                        AppConstants.interstitalAdId = interstitial_ad_id;

                        String banner_ad = jsonObject.getString("banner_ad");
                        // Boolean.parseBoolean is true only for "true" in any letter case, so a
                        // server value of "1" or "yes" switches the banner ad off.
                        AppConstants.bannerAd = Boolean.parseBoolean(banner_ad);
                        String interstitial_ad = jsonObject.getString("interstital_ad");
                        AppConstants.interstitalAd = Boolean.parseBoolean(interstitial_ad);

                        String publisher_id = jsonObject.getString("publisher_id");
                        AppConstants.publisherId = publisher_id;
                        String interstitial_ad_click = jsonObject.getString("interstital_ad_click");
                        // Integer.parseInt accepts only whole-number text. A value such as "" or
                        // "2.5" throws NumberFormatException, ending the parse with "0" after the
                        // ad ids and flags above were already stored.
                        AppConstants.interstitalAdClick = Integer.parseInt(interstitial_ad_click);
                        String song_download = jsonObject.getString("song_download");
                        AppConstants.songDownload = Boolean.parseBoolean(song_download);
                        String package_name = jsonObject.getString("package_name");
                        AppConstants.packageName = package_name;

                        // Built after every setting above has been stored, so appInfo changes only
                        // when the whole details entry was read without an exception.
                        AppConstants.appInfo = new AppInfo(app_name, app_logo,
                                app_description, app_version,
                                app_author, app_contact,
                                app_email, app_website,
                                app_privacy_policy, app_developed_by
                        );
                    } else {
                        // Status changes from "0" only when a separate success entry is present. A
                        // details entry on its own leaves it untouched even though the details
                        // were stored.
                        status = jsonObject.getString("success");
                        message = jsonObject.getString("msg");
                    }

                }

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
        listener.onResult(unused, status, message);
        super.onPostExecute(unused);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
