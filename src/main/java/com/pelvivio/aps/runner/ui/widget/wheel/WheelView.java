/*
 * Shows three child views, the current item and one on each side, and rebuilds them through the
 * adapter each time the current item changes. Only setViewAdapter and setCurrentItem change
 * currentItem. Both keep it within the adapter's range, and only setCurrentItem notifies
 * listeners, after the views are rebuilt. Touch handling turns vertical drag distance into calls
 * to setCurrentItem, one step per item height, and rounds the remainder on release. While an
 * adapter is set, the wheel takes every touch away from its children.
 */
package com.pelvivio.aps.runner.ui.widget.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: the current item sits in the middle with its neighbours above and below.
 * Dragging up or down turns the wheel one item per item height; on release it rests on the item
 * nearest the middle.
 */
public class WheelView extends LinearLayout {
    /** Items shown above and below the current one. */
    private static final int SIDE_ITEMS = 1;

    private WheelViewAdapter adapter;
    /**
     * Index into the adapter, kept between 0 and the count minus 1, or 0 when there are no items.
     */
    private int currentItem = 0;
    /**
     * Called in the order added; a listener added twice hears each change twice.
     */
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private float lastTouchY;
    /**
     * Pixels dragged since the last step; positive when the finger moved down.
     */
    private float dragOffset;

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        this.adapter = adapter;
        // Clamps without telling listeners: currentItem 7 with a new five-item adapter becomes 4,
        // and an empty or null adapter gives 0.
        if (currentItem >= getItemsCount()) {
            currentItem = Math.max(0, getItemsCount() - 1);
        }
        rebuildItems();
    }

    public WheelViewAdapter getViewAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Turns the wheel to the item at index; indexes outside the adapter's range are ignored.
     */
    public void setCurrentItem(int index) {
        // Out-of-range and unchanged indexes return early, so listeners hear only real moves.
        if (index < 0 || index >= getItemsCount() || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        rebuildItems();
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, currentItem);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /**
     * Shows the current item and its neighbours; places past either end stay empty but keep their
     * height, so the current item is always in the middle.
     */
    private void rebuildItems() {
        // The old children are collected before removeAllViews so that each slot can hand its
        // previous view back to the adapter as convertView.
        List<View> old = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        removeAllViews();
        if (adapter == null || getItemsCount() == 0) {
            return;
        }
        for (int i = currentItem - SIDE_ITEMS; i <= currentItem + SIDE_ITEMS; i++) {
            // Slots run 0, 1, 2 from top to bottom, in the order the loop adds the children.
            int slot = i - currentItem + SIDE_ITEMS;
            View convert = slot < old.size() ? old.get(slot) : null;
            // Clamping keeps the adapter's index valid for empty slots: at currentItem 0 the top
            // slot (i = -1) asks for item 0, and that view is then made invisible.
            int index = Math.min(Math.max(i, 0), getItemsCount() - 1);
            View item = adapter.getItem(index, convert, this);
            // INVISIBLE, not GONE, so an empty slot keeps its height and the current item stays in
            // the middle.
            item.setVisibility(i < 0 || i >= getItemsCount() ? INVISIBLE : VISIBLE);
            item.setAlpha(i == currentItem ? 1f : 0.4f);
            addView(item);
        }
    }

    private int getItemHeight() {
        View middle = getChildAt(SIDE_ITEMS);
        // Before layout the middle child has height 0, so the wheel's height divided by three is
        // used instead. The result is at least 1, so the drag loops always make progress; a 300 px
        // wheel gives 100.
        return middle != null && middle.getHeight() > 0 ? middle.getHeight() : Math.max(1, getHeight() / (2 * SIDE_ITEMS + 1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting every event, including the first down, sends all touches here instead of to
        // the item views.
        return adapter != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                dragOffset = 0;
                // Keeps a scrolling parent from taking over the drag once it has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastTouchY;
                lastTouchY = event.getY();
                // Each full item height of offset becomes one step. For example, with an item
                // height of 100 at item 5, a 250 px drag down steps twice to item 3 and leaves 50
                // in dragOffset. At either end the loop stops and the offset keeps growing.
                int itemHeight = getItemHeight();
                // Dragging down brings the items above into the middle.
                while (dragOffset >= itemHeight && currentItem > 0) {
                    dragOffset -= itemHeight;
                    setCurrentItem(currentItem - 1);
                }
                // Mirror of the loop above, for dragging up; it stops at the last item.
                while (dragOffset <= -itemHeight && currentItem < getItemsCount() - 1) {
                    dragOffset += itemHeight;
                    setCurrentItem(currentItem + 1);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Rest on the nearest item: more than half an item dragged counts as one step.
                int height = getItemHeight();
                // With a height of 100, a leftover 60 px down steps once more, while 50 px does
                // not.
                if (dragOffset > height / 2f && currentItem > 0) {
                    setCurrentItem(currentItem - 1);
                } else if (dragOffset < -height / 2f && currentItem < getItemsCount() - 1) {
                    setCurrentItem(currentItem + 1);
                }
                dragOffset = 0;
                // Hands interception back to the parent for later gestures.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                // Other actions, such as extra pointers going down or up, get LinearLayout's
                // default handling.
                return super.onTouchEvent(event);
        }
    }
}
