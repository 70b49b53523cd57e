package com.pelvivio.aps.runner.ui.widget.pinnedheader;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * ListView that keeps a section header pinned at the top and pushes it up when the next section
 * header scrolls into it.
 */
public class PinnedHeaderListView extends ListView {

    private View pinnedHeaderView = null;
    private SectionedAdapter sectionAdapter;
    private int pinnedHeaderWidth = 0;
    private int pinnedHeaderHeight = 0;
    private int pinnedHeaderOffset = 0;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Configures the pinned header view to match the first visible list item.
     *
     * @param firstVisibleItem The first visible list item.
     */
    public void configureHeaderView(int firstVisibleItem) {

        // Layout can run before setPinnedHeaderView, and the header is still null then.
        if (null == this.pinnedHeaderView) {
            Log.w(PinnedHeaderListView.class.getSimpleName(), "configureHeaderView lost header view");
            return;
        }

        // Get the list item position and section.
        int visibleHeaderIndex = firstVisibleItem - this.getHeaderViewsCount();
        int itemCount = this.getCount();
        // An empty list, or a position inside the list's own header views, has no section, so the
        // pinned header is hidden.
        if ((0 == itemCount) || (0 > visibleHeaderIndex)) {
            this.updateHeaderPosition(false, 0);
            return;
        }

        int section = this.sectionAdapter.getSectionForPosition(visibleHeaderIndex);

        // Get the next section position.
        int nextSectionHeaderIndex =
                this.sectionAdapter.getPositionForSection(section + 1);
        // -1 means the next section's first row is not among the visible children.
        int nextSectionHeaderPosition =
                (null == this.getChildViewForPosition(nextSectionHeaderIndex)) ?
                        -1 :
                        this.getChildViewForPosition(nextSectionHeaderIndex).getTop();

        // Configure the header view.
        this.sectionAdapter.setHeaderText(this.pinnedHeaderView, visibleHeaderIndex);

        // Reposition the header view.
        View firstVisibleItemView = this.getChildViewForPosition(visibleHeaderIndex);
        int translation = 0;
        if (null != firstVisibleItemView) {
            // The next section header overlaps the pinned one, so the pinned header moves up by
            // the overlap. With a height of 40 and the next header at top 25, the translation is
            // -15.
            if (nextSectionHeaderPosition < this.pinnedHeaderHeight) {
                translation =
                        (0 <= nextSectionHeaderPosition) ?
                                (nextSectionHeaderPosition - this.pinnedHeaderHeight) : 0;
            } else if (0 < firstVisibleItemView.getTop()) {
                // first item sits below the top edge, so the header is hidden
                this.updateHeaderPosition(false, 0);
                return;
            }
        }
        this.updateHeaderPosition(true, translation);
    }

    @Override
    public void addHeaderView(View v) {
        super.addHeaderView(v);
        // Adding a header view shifts every adapter position by one; the adapter is invalidated so
        // rows are laid out again. sectionAdapter is null until setAdapter has been called.
        if (this.sectionAdapter != null) {
            this.sectionAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Utility method to retrieve a View at a specified position. This method
     * accounts for the offset of the header views so that the position
     * corresponds with the position in the adapter.
     *
     * @param position The adapter position.
     * @return The View at the specified position.
     */
    protected View getChildViewForPosition(int position) {
        int firstListItemIndex = this.getFirstVisiblePosition()
                - this.getHeaderViewsCount();
        // Child views are indexed from the first visible position, so adapter positions are
        // shifted by the header view count first.
        int childIndex = position - firstListItemIndex;
        return ((0 <= childIndex) && (this.getChildCount() > childIndex)) ?
                this.getChildAt(childIndex) : null;
    }

    /**
     * Retrieves the pinned header view, or null if there is none.
     */
    public View getPinnedHeaderView() {
        return pinnedHeaderView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (null != this.pinnedHeaderView) {
            // The header is laid out by hand because it is not a child of this list;
            // configureHeaderView then sets its visibility and offset.
            this.pinnedHeaderView.layout(0, this.pinnedHeaderOffset, this.pinnedHeaderWidth,
                    this.pinnedHeaderHeight + this.pinnedHeaderOffset);
            this.configureHeaderView(this.getFirstVisiblePosition());
        } else
            Log.w(PinnedHeaderListView.class.getSimpleName(), "onLayout lost header view");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (null != this.pinnedHeaderView) {
            // Measures the header with the list's own specs so that configureHeaderView can use
            // its height.
            this.measureChild(this.pinnedHeaderView, widthMeasureSpec,
                    heightMeasureSpec);
            this.pinnedHeaderWidth = this.pinnedHeaderView.getMeasuredWidth();
            this.pinnedHeaderHeight = this.pinnedHeaderView.getMeasuredHeight();
        } else {
            Log.w(PinnedHeaderListView.class.getSimpleName(),
                    "onMeasure lost header view");
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        if (null != this.pinnedHeaderView) {
            this.updateHeaderPosition(savedState.headerVisible, savedState.headerPosition);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parent = super.onSaveInstanceState();
        SavedState state = new SavedState(parent);

        if (null != this.pinnedHeaderView) {
            // The header must sit in a RelativeLayout; its top margin holds the current
            // translation.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.pinnedHeaderView.getLayoutParams();
            state.headerPosition = layoutParams.topMargin;
            state.headerVisible = (View.VISIBLE == this.pinnedHeaderView.getVisibility());
        } else {
            state.headerPosition = 0;
            state.headerVisible = false;
        }

        return state;
    }

    /**
     * Sets the pinned header view.
     *
     * @param headerView The new pinned header view.
     */
    public void setPinnedHeaderView(View headerView) {
        this.pinnedHeaderView = headerView;

        // Disable vertical fading when the pinned header is present
        // TODO change ListView to allow separate measures for top and bottom fading edge;
        // in this particular case we would like to disable the top, but not the bottom edge.
        if (null != this.pinnedHeaderView) {
            // With a fading length of 0 the top edge does not fade under the pinned header.
            this.setFadingEdgeLength(0);
        }
        this.requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter must be a SectionedAdapter; any other type throws ClassCastException.
        this.sectionAdapter = (SectionedAdapter) adapter;
    }

    private void updateHeaderPosition(boolean visible, int translation) {
        // Caller makes sure pinnedHeaderView is not null.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.pinnedHeaderView.getLayoutParams();
        layoutParams.topMargin = translation;
        this.pinnedHeaderView.setLayoutParams(layoutParams);

        int visibility = visible ?
                View.VISIBLE : View.GONE;
        // Visibility is only set when it changes, to skip needless layout passes.
        if (this.pinnedHeaderView.getVisibility() != visibility) {
            this.pinnedHeaderView.setVisibility(visibility);
        }
    }

    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        int headerPosition;
        boolean headerVisible;

        @Override
        public String toString() {
            return "SavedState [headerPosition=" + this.headerPosition
                    + ", headerVisible=" + this.headerVisible + "]";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(this.headerPosition);
            // Written as a byte; the Parcel constructor reads it back in the same order.
            dest.writeByte((byte) (this.headerVisible ?
                    1 : 0));
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel source) {
            super(source);

            this.headerPosition = source.readInt();
            this.headerVisible = (0 != source.readByte());
        }
    }

}
