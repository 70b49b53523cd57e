/*
 * Holds popup items in order with a cursor starting at -1, so the first next() yields index 0;
 * markCompleted flags one item by key and rewinds the cursor so the walk replays from the front.
 */
package com.pelvivio.aps.runner.ui.view.education;

import java.util.ArrayList;
import java.util.List;

public class EducationQueue {

    private List<EducationItem> items;
    private int cursor;

    public EducationQueue(List<EducationItem> items) {
        // Copied, so append never changes the list passed in.
        this.items = new ArrayList<> (items);
        this.cursor = -1;
    }

    boolean hasNext() {
        return items == null ? false : cursor + 1 < items.size();
    }

    EducationItem next() {
        return items.get(++cursor);
    }

    public EducationQueue append(EducationQueue queue) {
        items.addAll(queue.items);
        return this;
    }

    public void markCompleted(String key) {
        for (EducationItem item : items) {
            if (item.key.equals(key)) {
                item.setDone(true);
                break;
            }
        }
        cursor = -1;
    }

}
