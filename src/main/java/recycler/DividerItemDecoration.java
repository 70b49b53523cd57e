/*
 * An item decoration that reserves a gap of fixed height below every row but the last and paints
 * it in one colour. getItemOffsets and onDraw apply the same position test, so the painted strip
 * always lands in a gap that was reserved. Instances are made only through the nested builder,
 * which turns resource ids into a colour and a pixel height.
 */
package recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider of a given colour and height between the rows of a vertical list; the last row
 * gets none.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Used both as the reserved offset and as the height of the painted rectangle.
     */
    private final int height;
    /**
     * Created once and reused on every draw pass.
     */
    private final Paint paint = new Paint();

    /**
     * Private, so the builder is the only way to obtain an instance.
     */
    private DividerItemDecoration(int color, int height) {
        this.height = height;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = height;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The divider runs across the list's content width, between its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Skips the same rows that getItemOffsets gives no gap: the last row and rows with no
            // adapter position.
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the child's bottom margin, so it fills exactly the offset reserved for
            // that row.
            int top = child.getBottom() + params.bottomMargin;
            canvas.drawRect(left, top, right, top + height, paint);
        }
    }

    /**
     * Builds a divider from resources: a colour and a dimension for its height.
     */
    public static class DividerItemDecorationBuilder {
        private final Context context;
        private int colorResId;
        private int heightResId;

        public DividerItemDecorationBuilder(Context context) {
            this.context = context;
        }

        public DividerItemDecorationBuilder setColor(int colorResId) {
            this.colorResId = colorResId;
            return this;
        }

        public DividerItemDecorationBuilder setHeight(int heightResId) {
            this.heightResId = heightResId;
            return this;
        }

        /**
         * Without a colour the divider is transparent; without a height it is 0 pixels high.
         */
        public DividerItemDecoration build() {
            // A resource id of 0 means it was not set, which gives colour 0 (transparent) or a
            // height of 0 pixels.
            int color = colorResId != 0 ? context.getResources().getColor(colorResId) : 0;
            int height = heightResId != 0 ? context.getResources().getDimensionPixelSize(heightResId) : 0;
            return new DividerItemDecoration(color, height);
        }
    }
}
