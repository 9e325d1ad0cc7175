package app.remote.callback;

/** Receives a login's result, status, message and, on success, the user id and name. */
public interface LoginCallback {
    void onStart();

    void onResult(String result, String status, String message, String userId, String name);
}
