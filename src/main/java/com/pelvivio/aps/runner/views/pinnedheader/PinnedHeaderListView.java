/*
 * Extends ListView with a separate header view that stays pinned at the top and is pushed upward
 * as the first row of the next section scrolls into it. Measure and layout size and place the
 * header. configureHeaderView then asks the adapter, which must be a PinnedSectionAdapter, for the
 * current section and sets the header's top margin and visibility through updateHeaderLayout. The
 * header's layout params must be RelativeLayout.LayoutParams. Its margin and visibility are saved
 * and restored with the list state.
 */
package com.pelvivio.aps.runner.views.pinnedheader;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class PinnedHeaderListView extends ListView {

    private View pinnedHeader = null;
    /**
     * Measured size of the pinned header, refreshed on each onMeasure and used by onLayout and
     * configureHeaderView.
     */
    private int headerWidth = 0;
    private int headerHeight = 0;
    private int headerTop = 0;

    private PinnedSectionAdapter adapter;

    @Override
    public Parcelable onSaveInstanceState() {
    	Parcelable parentState = super.onSaveInstanceState();
    	PinnedHeaderListView$SavedState savedState = new PinnedHeaderListView$SavedState(parentState);
    	// When no header is set, the saved state records it as hidden with a margin of zero.
    	if ( pinnedHeader != null ) {
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pinnedHeader.getLayoutParams();
    		savedState.headerPosition = params.topMargin;
    		savedState.headerVisible = pinnedHeader.getVisibility() == VISIBLE;	
    	} else {
    		savedState.headerPosition = 0;
    		savedState.headerVisible = false;
    	}
    	return savedState;
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
    	// The cast assumes the state came from onSaveInstanceState above, and the header is
    	// updated only if one is already set when restoring.
    	PinnedHeaderListView$SavedState savedState = (PinnedHeaderListView$SavedState)state;
    	super.onRestoreInstanceState(savedState.getSuperState());
    	if ( pinnedHeader != null ) {
        	updateHeaderLayout(savedState.headerVisible, savedState.headerPosition);
    	}
    }
    


	public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setPinnedHeaderView(View view) {
        pinnedHeader = view;

        // Disable fading edges when a pinned view is present.
        if (pinnedHeader != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    public View getPinnedHeaderView() {
        return pinnedHeader;
    }

  	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// An adapter that isn't a PinnedSectionAdapter throws ClassCastException here, after super
		// has already stored it.
		this.adapter = (PinnedSectionAdapter) adapter;
	}

  	@Override
  	public void addHeaderView(View v) {
  		super.addHeaderView(v);
  		// Runs after super.addHeaderView; adapter is null until setAdapter has been called.
  		if (adapter != null) {
  			adapter.notifyDataSetInvalidated();
  		}
  	}
  	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pinnedHeader != null) {
            // The header isn't a child of this list, so it is measured here with the list's own
            // specs.
            measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
            headerWidth = pinnedHeader.getMeasuredWidth();
            headerHeight = pinnedHeader.getMeasuredHeight();
        } else {
        	Log.w("PinnedHeaderListView", "onMeasure lost header view");
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pinnedHeader != null) {
            // Places the header at the left edge with its measured size, then positions it for the
            // first visible row.
            pinnedHeader.layout(0, headerTop, headerWidth, headerTop + headerHeight);
            configureHeaderView(getFirstVisiblePosition());
        } else {
        	Log.w("PinnedHeaderListView", "onLayout lost header view");
        }
    }
    
    /**
     * Maps an adapter item position to a child index. With first visible position 5 and one list
     * header, item 6 maps to child 6 - (5 - 1) = 2. Returns null for items not currently on
     * screen.
     */
    protected View getChildForPosition( int position ) {
    	// getFirstVisiblePosition doesn't take into account any header views
    	// that may have been added so we have to account for that difference
        int firstVisibleChild = position - (getFirstVisiblePosition() - getHeaderViewsCount());
        
        if (firstVisibleChild < 0 || firstVisibleChild >= getChildCount()) {
        	return null;
        }
        
        View child = getChildAt(firstVisibleChild);
        return child;
    }

    
    public void configureHeaderView(int position) {
        if (pinnedHeader == null) {
        	Log.w("PinnedHeaderListView", "configureHeaderView lost header view");
            return;
        }

        // Converts a list position to an item position for the adapter, since list header views
        // come first.
        position -= this.getHeaderViewsCount();
        
        // If no items in listview or position not on an item
        if (this.getCount() == 0 || position < 0) {
        	updateHeaderLayout(false, 0);
        	return;
        }
        
        int section = adapter.getSectionForPosition(position);
        int nextSectionPosition = adapter.getPositionForSection(section + 1);
        View nextSectionView = getChildForPosition(nextSectionPosition);
        // -1 marks a next section whose first row isn't on screen.
        int nextSectionTop = (nextSectionView == null) ? -1 : nextSectionView.getTop();
        int pinnedTop = 0;
        
        adapter.configurePinnedHeader(pinnedHeader, position);
        
        View child = getChildForPosition(position);
        if (child == null) {
        	// If the current row isn't on screen, the header is shown at the top with no offset.
        	updateHeaderLayout(true, 0);
        	return;
        } 
        int childTop = child.getTop();
        
        if (nextSectionTop < headerHeight) {
        	// the next section may push the pinned header up
            if (nextSectionTop < 0) {
            	// nextSectionTop will be -1 if there is no next section view
            	pinnedTop = 0;
            } else {
            	// With headerHeight 40 and a next section top of 25, pinnedTop is -15, so the
            	// header slides 15 pixels above the top as the next section pushes it out.
            	pinnedTop = nextSectionTop - headerHeight;
            }
        } else {
            if (childTop > 0) {
            	// the first visible item is below the top, so hide the header
            	updateHeaderLayout(false, 0);
            	return;
            }
        }
        updateHeaderLayout(true, pinnedTop);
    }

    private void updateHeaderLayout(boolean visible, int headerTopMargin) {
        // Position is held as a top margin in a RelativeLayout parent, which is why
        // onSaveInstanceState reads topMargin back.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pinnedHeader.getLayoutParams();
        params.topMargin = headerTopMargin;
        pinnedHeader.setLayoutParams(params);

        int visibility = visible ? View.VISIBLE : View.GONE;
        // Visibility is set only when it changes, avoiding a redundant call on every layout pass.
        if (pinnedHeader.getVisibility() != visibility) {
			pinnedHeader.setVisibility(visibility);
		}
    }
    
}
