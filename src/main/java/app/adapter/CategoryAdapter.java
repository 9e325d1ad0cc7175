package app.adapter;

import android.content.Context;

import com.jalriza.AbientSounds.R;

import java.util.ArrayList;

import app.model.Category;

/** The paged categories grid, ending in a footer (loader) row until its last page has come. */
public class CategoryAdapter extends FilterAdapter<Category> {

    public CategoryAdapter(Context context, ArrayList<Category> categories) {
        super(categories, R.layout.row_grid, true);
    }

    /**
     * The screen hides the footer only from a scroll after its empty last page, which the scroll
     * listener never reports (it asks once per growth): so the footer shows only while the list
     * holds whole pages.
     */
    @Override
    boolean showsLoader() {
        return super.showsLoader() && !items.isEmpty() && items.size() % PAGE_SIZE == 0;
    }

    /** Whether the row at this position is the footer row (the screen lets it span the grid). */
    public boolean isFooter(int position) {
        return isLoaderRow(position);
    }

    /** Removes the footer row: no page follows. */
    public void hideFooter() {
        removeLoader();
    }

    @Override
    String nameOf(Category category) {
        return category.getName();
    }

    @Override
    void bind(Row row, Category category) {
        row.show(category.getImage(), category.getName());
    }
}
