/*
 * Keeps two flags, loading and endless. onScroll asks for a page only when neither flag stops it;
 * it then sets loading and adds the footer. The screen ends each page with onLoadComplete, or ends
 * the last one with setEndOfList. Both end calls clear loading and drop the footer, so at most one
 * request is out at a time.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * List that asks for the next page when it is scrolled to its end. It is its own scroll listener
 * (the screen passes it to {@link #setOnScrollListener}); while a page loads it shows the loading
 * view as its footer, and {@link #onLoadComplete()} ends that. Once the last page is in,
 * {@link #setEndOfList()} stops further requests.
 */
public class EndlessListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Told when the list needs the next page.
     */
    public interface EndlessListener {
        void onLoadMore();
    }

    private EndlessListener endlessListener;
    private View loadingView;
    /**
     * True from a request until onLoadComplete; while set, further scrolling at the end asks for
     * nothing.
     */
    private boolean loading;
    /**
     * Starts true, so paging is on until setEndOfList or disableEndless turns it off; nothing in
     * this class turns it back on.
     */
    private boolean endless = true;

    public EndlessListView(Context context) {
        super(context);
    }

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndlessListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEndlessListener(EndlessListener endlessListener) {
        this.endlessListener = endlessListener;
    }

    /**
     * @param layoutRes layout shown at the end of the list while a page loads
     */
    public void setLoadingView(int layoutRes) {
        loadingView = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
    }

    /**
     * Ends the loading of a page: the loading footer goes and the end of the list asks again.
     */
    public void onLoadComplete() {
        loading = false;
        removeLoadingView();
    }

    /**
     * The last page is in: no more pages are asked for.
     */
    public void setEndOfList() {
        endless = false;
        onLoadComplete();
    }

    /**
     * Stops asking for pages, for lists that come in one piece.
     */
    public void disableEndless() {
        setEndOfList();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!endless || loading || endlessListener == null || getAdapter() == null) {
            return;
        }
        // Header and footer views count in totalItemCount; the adapter's own items decide whether
        // there is anything to page after.
        if (getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount() <= 0) {
            return;
        }
        // Fires when the last visible row is the last row, e.g. first 10 plus 5 visible against a
        // total of 15; each request must be ended with onLoadComplete or setEndOfList, or paging
        // stays blocked.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            if (loadingView != null) {
                // Added as not selectable, so the loading row can't be clicked or focused like an
                // item.
                addFooterView(loadingView, null, false);
            }
            endlessListener.onLoadMore();
        }
    }

    private void removeLoadingView() {
        // Guards the removal because onLoadComplete also runs when no footer was added, e.g. from
        // disableEndless before any scroll.
        if (loadingView != null && getFooterViewsCount() > 0) {
            removeFooterView(loadingView);
        }
    }
}
