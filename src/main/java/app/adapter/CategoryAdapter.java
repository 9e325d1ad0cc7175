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
