package com.jalriza.utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Sends the app's requests to the server. */
public class HttpClient {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** POSTs the body to the url and returns the answer text, or "" when the call fails. */
    public static String send(String url, RequestBody body) {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
