/*
 * Keeps a header view and a RecyclerView in step without putting the header into the adapter.
 * attachTo adds an item decoration that pushes only adapter position 0 down by the header's
 * current height, and a scroll listener that shifts the header up by the list's scroll offset. The
 * decoration reads getHeight() only when offsets are recomputed, so onLayout re-runs both steps
 * whenever the header's size changes.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A header laid over the top of a RecyclerView that scrolls away with the list. Once attached,
 * the list keeps an empty gap of the header's height above its first item, and the header moves
 * up by the distance the list has scrolled.
 */
public class RecyclerViewHeader extends FrameLayout {
    /**
     * Null until attachTo runs. onLayout checks it, so laying out an unattached header is
     * harmless.
     */
    private RecyclerView recyclerView;

    public RecyclerViewHeader(Context context) {
        super(context);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Ties this header to the list: the list makes room for it and it follows the list's scrolling.
     */
    public void attachTo(RecyclerView recycler) {
        this.recyclerView = recycler;
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every item except the first gets no extra space.
                outRect.set(0, 0, 0, 0);
                if (parent.getChildAdapterPosition(view) == 0) {
                    // This is 0 before the header is first laid out. The gap appears once onLayout
                    // invalidates the decorations.
                    outRect.top = getHeight();
                }
            }
        });
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                followList();
            }
        });
        setVisibility(VISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && recyclerView != null) {
            // The gap above the first item depends on the height just laid out.
            recyclerView.invalidateItemDecorations();
            followList();
        }
    }

    private void followList() {
        // The offset is counted in pixels from the top, including the gap. For example, after
        // scrolling 30 px the header sits at translationY -30, moving exactly with the first item.
        setTranslationY(-recyclerView.computeVerticalScrollOffset());
    }
}
