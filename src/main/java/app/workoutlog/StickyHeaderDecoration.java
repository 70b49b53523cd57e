/*
 * Draws section headers over the list. getItemOffsets reserves a header's height above the first
 * row of each section. onDrawOver draws one header per distinct header id among the visible
 * children, pinning the topmost one at the top. The next section's header pushes that pinned
 * header upward. Header holders are created, bound and measured once per header id, then reused
 * from a cache. An id of Integer.MIN_VALUE means the row has no header.
 */
package app.workoutlog;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;

import java.util.HashMap;
import java.util.Map;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final Trainer theme;
    private final HeaderAdapter headerAdapter;
    /**
     * Keyed by header id, so a header keeps whatever it was bound with the first time that id
     * appeared.
     */
    private Map<Long, RecyclerView.ViewHolder> headerCache;

    public StickyHeaderDecoration(HeaderAdapter adapter, Trainer theme) {
        this.theme = theme;
        this.headerAdapter = adapter;
        this.headerCache = new HashMap<>();
    }

    private boolean isFirstInSection(int position) {
        // Position 0 always starts a section; otherwise a change of header id from the previous
        // row does.
        if (position == 0) {
            return true;
        } else {
            long currentId = this.headerAdapter.getHeaderId(position);
            long lastId = this.headerAdapter.getHeaderId(position - 1);
            return lastId != currentId;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A child without an adapter position, such as one being removed, gets no offset.
        if (position == -1) {
            outRect.set(0, 0, 0, 0);
        } else if (this.hasHeader(position) && this.isFirstInSection(position)) {
            // The header is fetched only to read its measured height for the top inset.
            view = this.getHeaderHolder(parent, position).itemView;
            outRect.set(0, this.heightOf(view), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }

    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        // Starts at -1 so the first child carrying a header always draws it.
        long previousHeaderId = -1L;

        for(int i = 0; i < count; ++i) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != -1) {
                if (this.hasHeader(position)) {
                    long headerId = this.headerAdapter.getHeaderId(position);
                    // Children are visited in layout order, so only the first visible row of each
                    // section draws its header.
                    if (headerId != previousHeaderId) {
                        previousHeaderId = headerId;
                        View header = this.getHeaderHolder(parent, position).itemView;
                        c.save();
                        int left = child.getLeft();
                        int top = this.computeHeaderOffset(parent, child, header, position, i);
                        // A pinned or pushed header (top at or above 0) gets the opaque theme
                        // color; a header sitting above its section stays transparent.
                        if (top <= 0) {
                            header.setBackgroundColor(this.theme.getHeaderColor(255));
                        } else {
                            header.setBackgroundResource(R.color.transparent);
                        }

                        // The canvas offset does the drawing; the same offset is also set on the
                        // view's translation.
                        c.translate((float)left, (float)top);
                        header.setTranslationX((float)left);
                        header.setTranslationY((float)top);
                        header.draw(c);
                        c.restore();
                    }
                }
            }
        }

    }

    private boolean hasHeader(int position) {
        // The long id is compared with Integer.MIN_VALUE widened to long.
        return this.headerAdapter.getHeaderId(position) != Integer.MIN_VALUE;
    }

    private RecyclerView.ViewHolder getHeaderHolder(RecyclerView parent, int position) {
        long key = this.headerAdapter.getHeaderId(position);
        if (this.headerCache.containsKey(key)) {
            return this.headerCache.get(key);
        } else {
            RecyclerView.ViewHolder holder = this.headerAdapter.createViewHolder(parent);
            View header = holder.itemView;
            this.headerAdapter.bindHeaderViewHolder(holder, position);
            // Measures the header at the parent's exact width with unbounded height, minus the
            // parent's padding, so a wrap_content header gets its natural height. It is then laid
            // out at 0,0 because the canvas translation positions it.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);
            header.measure(childWidthSpec, childHeightSpec);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            this.headerCache.put(key, holder);
            return holder;
        }
    }

    // For the topmost child, the header sticks at the top and is pushed up by the next section's header.
    private int computeHeaderOffset(RecyclerView parent, View firstChild, View header, int adapterPos, int layoutPos) {

        int headerHeight = this.heightOf(header);

        // By default the header sits just above its row; with the row at y 120 and a header of 48,
        // top is 72.
        int top = (int) firstChild.getY() - headerHeight;
        // Only the first visible child can be sticky; other headers simply follow their rows.
        if (layoutPos == 0) {


            int count = parent.getChildCount();
            long currentId = this.headerAdapter.getHeaderId(adapterPos);

            for (int i = 1; i < count; ++i) {
                int nextPos = parent.getChildAdapterPosition(parent.getChildAt(i));
                if (nextPos != -1) {
                    if (this.headerAdapter.getHeaderId(nextPos) != currentId) {
                        View next = parent.getChildAt(i);
                        View nextHeaderView = this.getHeaderHolder(parent, nextPos).itemView;
                        // This is where the current header's bottom would meet the next header's
                        // top. With both headers 48 high and the next row at y 80, the offset is
                        // -16, so the header is drawn 16px above the top.
                        int offset = (int) next.getY() - (headerHeight + this.heightOf(nextHeaderView));
                        if (offset < 0) {
                            return offset;
                        }
                        // Only the first child of a different section matters; once it leaves
                        // room, the search stops.
                        break;
                    }
                }

            }

            // Clamped at 0, so the header stays at the top while its section's first row scrolls
            // off.
            return Math.max(0, top);
        } else {
            return top;
        }
    }

    private int heightOf(View view) {
        return view.getHeight();
    }
}
