package app.remote.callback;

/** Receives the app-details check: parse result, the server's status ("-1" unauthorised) and message. */
public interface AppDetailsCallback {
    void onStart();

    void onResult(String result, String status, String message);
}
