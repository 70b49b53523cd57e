/*
 * Wraps ViewPager's page change events so that a single listener hears only which page became
 * selected. The framework listener is added once, in init, and reads pageChangeListener on each
 * event, so the listener can be set, replaced or cleared with null at any time.
 */
package com.pelvivio.aps.runner.ui.widget.viewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * View pager that reports each page it settles on to one {@link PageChangeListener}.
 */
public class InfiniteViewPager extends ViewPager {

    /**
     * Told the position of the page that became selected.
     */
    public interface PageChangeListener {
        void onPageChanged(int position);
    }

    /**
     * One listener at a time; null until set.
     */
    private PageChangeListener pageChangeListener;

    public InfiniteViewPager(Context context) {
        super(context);
        init();
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selections made while no listener is set are dropped, not queued.
                if (pageChangeListener != null) {
                    pageChangeListener.onPageChanged(position);
                }
            }
        });
    }

    public void setPageChangeListener(PageChangeListener listener) {
        this.pageChangeListener = listener;
    }
}
