package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriza.AbientSounds.R;

import java.util.ArrayList;

/** Shows the caller's items, one row layout each; the base of the list adapters here. */
abstract class RowAdapter<T> extends RecyclerView.Adapter<RowAdapter.Row> {

    static final int ITEM = 0;
    static final int LOADER = 1;

    /** The caller's list: screens append to it and call notifyDataSetChanged(), so it is never copied. */
    final ArrayList<T> items;
    private final int layout;

    RowAdapter(ArrayList<T> items, int layout) {
        this.items = items;
        this.layout = layout;
    }

    /** Fills a row with the item shown at its position. */
    abstract void bind(Row row, T item);

    /** The item shown at this position. */
    T itemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        int id = viewType == LOADER ? R.layout.row_loader : layout;
        return new Row(LayoutInflater.from(parent.getContext()).inflate(id, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        if (getItemViewType(position) == ITEM) {
            bind(row, itemAt(position));
        }
    }

    /** The views of a row; those its layout lacks stay null. */
    static class Row extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView subtitle;
        final TextView playing;
        final View delete;

        Row(View view) {
            super(view);
            image = view.findViewById(R.id.iv_image);
            title = view.findViewById(R.id.tv_title);
            subtitle = view.findViewById(R.id.tv_subtitle);
            playing = view.findViewById(R.id.tv_playing);
            delete = view.findViewById(R.id.btn_delete);
        }

        /** Sets the picture (when the row has one) and the title. */
        void show(String imageUrl, String text) {
            if (image != null) {
                ImageLoader.load(image, imageUrl);
            }
            title.setText(text);
        }
    }
}
