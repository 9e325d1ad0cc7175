package app.callback;

/** Hears an adapter's row taps and its changes to the list it shows. */
public interface AdapterCallback {
    void onItemClick(int position);

    void onUpdate();
}
