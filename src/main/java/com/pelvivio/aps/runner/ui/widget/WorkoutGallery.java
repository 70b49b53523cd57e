/*
 * Gallery subclass that adapts the platform selection callback to WorkoutAdapterView's listener
 * and turns scroll and touch events into hide and show calls on a ScrollListener. The scrolling
 * flag ties onScroll to onTouchEvent: the first scroll of a gesture sets it and calls
 * hideComments, and ACTION_UP or ACTION_CANCEL clears it and calls showComments. onKeyDown also
 * clears the flag, so the next scroll reports again.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Horizontal gallery of the workout slides. It tells a {@link ScrollListener} when the user
 * starts moving the slides and when the touch is over, and reports its selection with itself as
 * the {@link WorkoutAdapterView}.
 */
@SuppressWarnings("deprecation")
public class WorkoutGallery extends Gallery implements WorkoutAdapterView<SpinnerAdapter> {

    /**
     * Told when the slides start to move and when the user lets go of them.
     */
    public interface ScrollListener {

        /**
         * The slides started to move.
         */
        void hideComments();

        /**
         * The user let go of the slides.
         */
        void showComments();
    }

    private ScrollListener scrollListener;

    /**
     * Set between the first scroll of a gesture and the end of its touch, so a gesture reports its
     * start once.
     */
    private boolean scrolling = false;

    public WorkoutGallery(Context context) {
        super(context);
    }

    public WorkoutGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkoutGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Reports the selection to the listener with this gallery as the parent; null removes it.
     */
    public void setOnItemSelectedListener(final WorkoutAdapterView.OnItemSelectedListener listener) {
        if (listener == null) {
            // The cast picks the inherited overload; a bare null would match both methods.
            setOnItemSelectedListener((AdapterView.OnItemSelectedListener) null);
            return;
        }
        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Passes this gallery instead of the framework's parent, so the listener receives
                // a WorkoutAdapterView.
                listener.onItemSelected(WorkoutGallery.this, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(WorkoutGallery.this);
            }
        });
    }

    /**
     * Selects the item at the given position.
     *
     * @param position Adapter position to select.
     * @param animate  Whether the slides move to it with an animation.
     */
    public void selectItem(int position, boolean animate) {
        setSelection(position, animate);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Only the first scroll of a gesture is reported; later ones pass straight to Gallery.
        if (!scrolling) {
            scrolling = true;
            if (scrollListener != null) {
                scrollListener.hideComments();
            }
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass handles the event first, so its own handling of the release runs before
        // showComments.
        boolean handled = super.onTouchEvent(event);
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // The mask drops the pointer index bits. showComments runs on every up or cancel, even
        // when the gesture never scrolled.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scrolling = false;
            if (scrollListener != null) {
                scrollListener.showComments();
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A key move ends a scroll that was fed in without a touch (the slide arrows do that).
        scrolling = false;
        return super.onKeyDown(keyCode, event);
    }
}
