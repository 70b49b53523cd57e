/*
 * Tracks one pinned section row outside the list's children. Every scroll runs updatePinnedView,
 * which finds the nearest section row at or above the first visible row, builds or reuses a view
 * for it from the adapter and works out how far the next section row pushes it up. dispatchDraw
 * paints that view over the rows at the top padding plus that offset, and dispatchTouchEvent
 * forwards touches that start on it. The list's own scroll listener is fixed, and a listener set
 * from outside is called from it first. An adapter that is not a PinnedSectionListAdapter gets no
 * pinned row.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List whose section rows stay at the top while the rows of their section scroll under them; the
 * next section row pushes the pinned one out. The adapter says which view types are section
 * rows through {@link PinnedSectionListAdapter}. Touches on the pinned row go to it.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Adapter of a {@link PinnedSectionListView}.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        /**
         * @return true if rows of this view type are section rows that stay pinned
         */
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * Detached view from adapter.getView, never added as a child; it is drawn and given touches by
     * hand.
     */
    private View pinnedView;
    /**
     * Position shown by pinnedView, or -1 when nothing is pinned; a different section triggers a
     * rebuild.
     */
    private int pinnedPosition = -1;
    /**
     * View type of pinnedView, used to hand the view back for reuse only to a row of the same
     * type.
     */
    private int pinnedType = ITEM_VIEW_TYPE_IGNORE;
    /**
     * Zero or negative: how many pixels the next section row pushes the pinned row above the top
     * padding.
     */
    private int pinnedOffset;
    /**
     * Set on ACTION_DOWN and kept for the whole gesture, so moves and the final up go to the
     * pinned row even after leaving it.
     */
    private boolean touchOnPinned;

    private OnScrollListener delegateScrollListener;

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (delegateScrollListener != null) {
                delegateScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (delegateScrollListener != null) {
                delegateScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updatePinnedView(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Installed through super because setOnScrollListener is overridden to store an outside
        // listener instead.
        super.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Only stored: the internal listener stays installed and calls this one before it updates
        // the pinned row.
        delegateScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Drops a pinned view built by the old adapter so it isn't drawn over the new data.
        clearPinnedView();
        super.setAdapter(adapter);
    }

    private PinnedSectionListAdapter getPinnedAdapter() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
    }

    private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
        int type = adapter.getItemViewType(position);
        // A row of type ITEM_VIEW_TYPE_IGNORE is never pinned, and its type is never passed to the
        // adapter.
        return type != ITEM_VIEW_TYPE_IGNORE && adapter.isItemViewTypePinned(type);
    }

    private void updatePinnedView(int firstVisibleItem, int visibleItemCount) {
        PinnedSectionListAdapter adapter = getPinnedAdapter();
        // No adapter of the pinned kind, nothing visible or no rows: nothing to pin.
        if (adapter == null || visibleItemCount == 0 || adapter.getCount() == 0) {
            clearPinnedView();
            return;
        }
        // The first row is shown as it is; a section row is pinned once the list scrolled past it.
        View firstChild = getChildAt(0);
        boolean firstFullyShown = firstVisibleItem == 0 && firstChild != null
                && firstChild.getTop() >= getPaddingTop();
        int section = -1;
        // Walks back from the first visible row, clamped to the last adapter position, e.g. first
        // visible 7 with sections at 2 and 5 pins 5.
        for (int position = Math.min(firstVisibleItem, adapter.getCount() - 1); position >= 0; position--) {
            if (isPinned(adapter, position)) {
                section = position;
                break;
            }
        }
        // Only at the very top, with a section as row 0 fully in view, does the real row show
        // unpinned; further down a section at the first visible row is pinned over itself as it
        // scrolls away.
        if (section < 0 || (section == firstVisibleItem && firstFullyShown)) {
            clearPinnedView();
            return;
        }
        // Rebuilt only when the pinned section changes or was cleared, not on every scroll step.
        if (section != pinnedPosition || pinnedView == null) {
            createPinnedView(adapter, section);
        }
        // The next section row, once it reaches the pinned one, pushes it up.
        pinnedOffset = 0;
        // Looks for the next section row among the visible rows below the first; only the first
        // one found counts.
        for (int i = 1; i < visibleItemCount; i++) {
            int position = firstVisibleItem + i;
            if (position >= adapter.getCount()) {
                break;
            }
            if (isPinned(adapter, position)) {
                View next = getChildAt(i);
                if (next != null) {
                    int bottom = getPaddingTop() + pinnedView.getHeight();
                    if (next.getTop() < bottom) {
                        // E.g. top padding 0, pinned height 48 and next section top at 30: offset
                        // 30 - 48 = -18, so the pinned row is drawn 18 px higher.
                        pinnedOffset = next.getTop() - bottom;
                    }
                }
                break;
            }
        }
        // Redraws so dispatchDraw paints the pinned row at its new offset.
        invalidate();
    }

    private void createPinnedView(PinnedSectionListAdapter adapter, int position) {
        int type = adapter.getItemViewType(position);
        // A row view is only handed back for reuse to a row of the same type.
        View recycled = type == pinnedType ? pinnedView : null;
        pinnedView = adapter.getView(position, recycled, this);
        pinnedPosition = position;
        pinnedType = type;
        // Measured to the list's inner width and its own natural height, as the view never goes
        // through the list's layout.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        pinnedView.measure(widthSpec, heightSpec);
        // Laid out at 0,0; dispatchDraw and the touch code move it into place by translating
        // instead.
        pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
    }

    private void clearPinnedView() {
        // Does nothing when no view is pinned, so there is no needless redraw.
        if (pinnedView != null) {
            pinnedView = null;
            pinnedPosition = -1;
            pinnedType = ITEM_VIEW_TYPE_IGNORE;
            pinnedOffset = 0;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the pinned row covers the rows scrolling under it.
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            int save = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            // Clipped to the pinned view's bounds so it paints nothing outside its own row.
            canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight());
            drawChild(canvas, pinnedView, getDrawingTime());
            canvas.restoreToCount(save);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Decided on the down only; every later event of the gesture follows that choice.
            touchOnPinned = isOnPinnedView(event.getX(), event.getY());
        }
        if (touchOnPinned && pinnedView != null) {
            MotionEvent local = MotionEvent.obtain(event);
            // Moves the copy into pinnedView's coordinates, the reverse of the translation in
            // dispatchDraw; the original stays untouched in case the list gets it.
            local.offsetLocation(-getPaddingLeft(), -(getPaddingTop() + pinnedOffset));
            boolean handled = pinnedView.dispatchTouchEvent(local);
            local.recycle();
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchOnPinned = false;
            }
            // If the pinned row doesn't handle the event, the list gets it as usual.
            if (handled) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean isOnPinnedView(float x, float y) {
        if (pinnedView == null) {
            return false;
        }
        float top = getPaddingTop() + pinnedOffset;
        // Same rectangle dispatchDraw paints: from the top padding plus the offset, as tall as the
        // pinned view, starting at the left padding.
        return y >= top && y < top + pinnedView.getHeight()
                && x >= getPaddingLeft() && x < getPaddingLeft() + pinnedView.getWidth();
    }
}
