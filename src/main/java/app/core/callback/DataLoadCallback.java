package app.core.callback;

/** Hears that DataLoader has finished loading. */
public interface DataLoadCallback {
    void onLoaded();
}
