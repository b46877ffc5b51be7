package com.zenredor.util;

import android.widget.AbsListView;

/**
 * Pages start at 0 and the first loadMore asks for page 2 after the first data arrives, since
 * currentPage is bumped once on load.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

    private int bufferItemCount = 20;    // only call loadMore when less than x items to fetch
    private int currentPage = 0;
    private int itemCount = 0;
    /**
     * Starts true so the first batch of items is awaited before any loadMore.
     */
    private boolean isLoading = true;

    // number of remaining items below the visible ones at which loadMore is triggered
    public InfiniteScrollListener(int ItemCountThreshold) {
        bufferItemCount = ItemCountThreshold;
    }

    public abstract void loadMore(int page, int totalItemsCount);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // we don't need this part
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // the list shrank, e.g. after a reset
        if (totalItemCount < itemCount) {
            this.currentPage = 0;
            this.itemCount = 0;
            this.isLoading = true;
        }

        // check if loading more done and update itemCount
        if (isLoading) {
            if (totalItemCount > itemCount) {
                isLoading = false;
                itemCount = totalItemCount;
                currentPage++;
            }
        }

        // Check if we need more data by comparing our current item with the scroll threshold.
        if (!isLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + bufferItemCount)) {
            // do the default loading
            loadMore(currentPage + 1, totalItemCount);
            isLoading = true; // wait for new items before loading again
        }
    }
}
