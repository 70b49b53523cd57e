/*
 * An item decoration that adds a fixed top offset to the row at adapter position 0 only.
 */
package recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a space above the first row of a list.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    /**
     * @param space the space in pixels
     */
    public SpacingItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A row with NO_POSITION never matches, so a row being removed loses its space.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = space;
        }
    }
}
