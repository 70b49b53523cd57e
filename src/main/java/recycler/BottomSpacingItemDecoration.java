/*
 * An item decoration that adds a fixed bottom offset to the last row of a RecyclerView only.
 */
package recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a space below the last row of a list, e.g. so that it can be scrolled clear of the tab
 * bar.
 */
public class BottomSpacingItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Applied as an offset, so the list's scroll range grows by this many pixels.
     */
    private final int space;

    /**
     * @param space the space in pixels
     */
    public BottomSpacingItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The comparison uses the state's item count, so only the row at the final adapter
        // position qualifies. A row being removed reports NO_POSITION and gets no space.
        if (position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1) {
            outRect.bottom = space;
        }
    }
}
