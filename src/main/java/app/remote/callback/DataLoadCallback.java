package app.remote.callback;

/** Hears that DataLoader has finished loading. */
public interface DataLoadCallback {
    void onLoaded();
}
