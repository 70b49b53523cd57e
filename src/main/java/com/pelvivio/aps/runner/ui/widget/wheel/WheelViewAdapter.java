/*
 * Supplies the item count and the item views that WheelView reads on every rebuild.
 */
package com.pelvivio.aps.runner.ui.widget.wheel;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the items of a {@link WheelView}.
 */
public interface WheelViewAdapter {

    /**
     * Read on each rebuild and each drag step; 0 leaves the wheel empty.
     */
    int getItemsCount();

    /**
     * Returns the view showing the item at index, reusing convertView when it is not null.
     */
    View getItem(int index, View convertView, ViewGroup parent);
}
