package com.jalriza.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the last visible row comes within THRESHOLD rows of the end. It asks
 * once per item count: only after the list has grown does it ask again, or once the list has been
 * scrolled away from its end and back (a page that never came, offline say, is asked for again);
 * a shrunken list counts on from its new size, and a screen that shows a new list in the same view
 * calls reset().
 * Works for LinearLayoutManager and GridLayoutManager (a LinearLayoutManager).
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int THRESHOLD = 3;

    private final LinearLayoutManager layoutManager;
    /** The item count when onLoadMore was last called. */
    private int countAtLastCall = 0;
    private int page = 1;
    /** Set when the list is scrolled away from its end without having grown since the last call. */
    private boolean askAgain = false;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /** Starts over for a new list: its first rows near the end ask for the next page again. */
    public void reset() {
        countAtLastCall = 0;
        page = 1;
        askAgain = false;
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
        boolean nearEnd = layoutManager.findLastVisibleItemPosition() + THRESHOLD >= count - 1;
        if (!nearEnd && count == countAtLastCall) {
            askAgain = true;
        }
        if ((count > countAtLastCall || askAgain) && nearEnd) {
            if (count > countAtLastCall) {
                page++;
            }
            countAtLastCall = count;
            askAgain = false;
            onLoadMore(page, count);
        }
    }
}
