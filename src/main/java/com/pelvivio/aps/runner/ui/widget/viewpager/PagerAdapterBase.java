/*
 * Lets subclasses build pager pages the way list rows are built. instantiateItem takes a view off
 * the recycled stack, or null when the stack is empty, and asks getView for the page. It then adds
 * the page to the pager and returns the view itself as the page key. destroyItem removes the view
 * and pushes it back for reuse. Subclasses still supply getCount, and getView must fully rebind
 * any view it reuses.
 */
package com.pelvivio.aps.runner.ui.widget.viewpager;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Pager adapter whose pages are plain views made by {@link #getView(int, View, ViewGroup)}, in the
 * manner of a list adapter: a page that leaves the pager is kept and handed back as convertView
 * for a later page.
 */
public abstract class PagerAdapterBase extends PagerAdapter {

    /**
     * Works as a stack: push and poll both act on the head, so the most recently removed page view
     * is reused first.
     */
    private final Deque<View> recycled = new ArrayDeque<>();
    private final SparseArray<View> attached = new SparseArray<>();

    /**
     * Makes or rebinds the view of a page.
     *
     * @param position    Page position.
     * @param convertView A view of an earlier page to reuse, or null.
     * @param parent      The pager.
     */
    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(position, recycled.poll(), container);
        container.addView(view);
        attached.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        attached.remove(position);
        recycled.push(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the view itself as the key.
        return view == object;
    }
}
