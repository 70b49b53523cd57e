/*
 * A scroll listener for a LinearLayoutManager that calls onLoadMore with an increasing page number
 * as the last visible row nears the end of the list. It tells that a requested page has arrived by
 * a growth in the item count, and that the list was cleared or shortened by a drop, which restarts
 * the count from startingPage. reset() restarts the count by hand, for example before a new
 * search.
 */
package recycler;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end. Pages are counted from the
 * starting page, the page the screen loads itself (0 unless set); the first call asks for the
 * page after it. While a page is awaited (the
 * item count has not grown since the last call) no further page is asked for.
 */
public abstract class InfiniteScrollListener extends RecyclerView.OnScrollListener {

    /** Rows left below the last visible one when the next page is asked for. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;

    private int startingPage = 0;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * True from the start, so nothing is requested until the screen's own first page has arrived
     * and grown the count.
     */
    private boolean loading = true;

    public InfiniteScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * @param page            the page to load
     * @param totalItemsCount the rows the list has now
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // The list was emptied or shortened: start counting again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = startingPage;
            previousTotalItemCount = totalItemCount;
            // A list that has shrunk but is not empty may ask for more at once; an empty one waits
            // for new rows first.
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // The awaited page arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Example: 20 rows with the last visible at 16 gives 21 > 20, so the page after
        // currentPage is requested. It is not asked for again until the count grows.
        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    /**
     * Sets the page the screen loads itself (0 unless set); the first call asks for the one after
     * it.
     */
    public void setStartingPage(int startingPage) {
        this.startingPage = startingPage;
        // Also moves the current page, so the next request is startingPage + 1.
        this.currentPage = startingPage;
    }

    /**
     * Starts counting from the starting page again, for a new search.
     */
    public void reset() {
        currentPage = startingPage;
        previousTotalItemCount = 0;
        loading = true;
    }
}
