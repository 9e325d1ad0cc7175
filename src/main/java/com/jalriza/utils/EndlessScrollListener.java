package com.jalriza.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the last visible row comes within THRESHOLD rows of the end. It asks
 * once per item count: only after the list has grown does it ask again; a shrunken list counts on
 * from its new size, and a screen that shows a new list in the same view calls reset().
 * Works for LinearLayoutManager and GridLayoutManager (a LinearLayoutManager).
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int THRESHOLD = 3;

    private final LinearLayoutManager layoutManager;
    /** The item count when onLoadMore was last called. */
    private int countAtLastCall = 0;
    private int page = 1;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /** Starts over for a new list: its first rows near the end ask for the next page again. */
    public void reset() {
        countAtLastCall = 0;
        page = 1;
    }

    /** page is the number of the page to load next (the first page is 1). */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int count = layoutManager.getItemCount();
        if (count < countAtLastCall) {
            countAtLastCall = count;
            page = 1;
        }
        if (count > countAtLastCall && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= count - 1) {
            countAtLastCall = count;
            page++;
            onLoadMore(page, count);
        }
    }
}
