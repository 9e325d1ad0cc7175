package app.remote.callback;

/** Receives a rating task's result, status, message and the rating (the user's, or the new average). */
public interface RateCallback {
    void onStart();

    void onResult(String result, String status, String message, int rate);
}
