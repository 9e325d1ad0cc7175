package app.remote.callback;

/** Receives a task's start, then its parse result ("1"/"0"), the server's status and message. */
public interface StatusCallback {
    void onStart();

    void onResult(String result, String status, String message);
}
