package app.callback;

/** Handles a tap on the item at a position, of the given type. */
public interface ItemClickListener {
    void onItemClick(int position, String type);
}
