package app.adapter;

import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A RowAdapter whose rows a filter text narrows to the items whose name contains it, and which can
 * end in a loader row while more pages may come. The shown rows are worked out from the caller's
 * list each time, so items the screen appends show at once.
 */
abstract class FilterAdapter<T> extends RowAdapter<T> implements Filterable {

    /** The server's page size. */
    static final int PAGE_SIZE = 10;

    /** The filter text in lower case; empty shows every item. */
    private String query = "";
    private Filter filter;
    /** Whether a loader row follows the items (while no filter text narrows them). */
    boolean loader;

    FilterAdapter(ArrayList<T> items, int layout, boolean loader) {
        super(items, layout);
        this.loader = loader;
    }

    /** The text the filter looks in. */
    abstract String nameOf(T item);

    /** The caller's items, or those whose name contains the filter text (null items never do). */
    List<T> shown() {
        if (query.isEmpty()) {
            return items;
        }
        ArrayList<T> found = new ArrayList<>();
        for (T item : items) {
            String name = item == null ? null : nameOf(item);
            if (name != null && name.toLowerCase(Locale.ROOT).contains(query)) {
                found.add(item);
            }
        }
        return found;
    }

    boolean showsLoader() {
        return loader && query.isEmpty();
    }

    /** Whether the row at this position is the loader row after the items. */
    boolean isLoaderRow(int position) {
        return showsLoader() && position == shown().size();
    }

    /** Takes the loader row away for good. */
    void removeLoader() {
        boolean hadLoader = showsLoader();
        int position = shown().size();
        loader = false;
        if (hadLoader) {
            notifyItemRemoved(position);
        }
    }

    /** The item shown at this position, also while a filter narrows the rows. */
    public T getItem(int position) {
        return shown().get(position);
    }

    @Override
    T itemAt(int position) {
        return getItem(position);
    }

    @Override
    public int getItemCount() {
        return shown().size() + (showsLoader() ? 1 : 0);
    }

    /** The loader row and a null item (a page being loaded) both show as loading rows. */
    @Override
    public int getItemViewType(int position) {
        return isLoaderRow(position) || getItem(position) == null ? LOADER : ITEM;
    }

    /** Narrows the rows to the names containing the text, ignoring case; an empty text shows all. */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence text) {
                    FilterResults results = new FilterResults();
                    results.values = text == null ? "" : text.toString().toLowerCase(Locale.ROOT);
                    return results;
                }

                @Override
                protected void publishResults(CharSequence text, FilterResults results) {
                    query = (String) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
