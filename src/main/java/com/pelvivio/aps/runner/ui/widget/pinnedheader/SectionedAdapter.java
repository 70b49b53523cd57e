/*
 * Base adapter for a list split into titled sections; it maps flat item positions to sections by
 * summing each Section's itemCount in array order. It also serves as the list's scroll listener.
 * On each scroll it asks a PinnedHeaderListView to reposition its pinned header, then forwards the
 * event to an optional OnPinnedScrollListener. Subclasses fill sections and count, and count is
 * returned as is rather than derived from the section sizes.
 */
package com.pelvivio.aps.runner.ui.widget.pinnedheader;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;

public abstract class SectionedAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        View.OnClickListener {

    protected Section[] sections;
    protected OnPinnedScrollListener scrollListener;
    protected int count;

    public interface OnPinnedScrollListener {
        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public void setHeaderText(View headerView, int visibleHeaderIndex) {
        TextView textView = headerView.findViewById(R.id.header_text);
        int section = this.getSectionForPosition(visibleHeaderIndex);
        // With no sections, getSectionForPosition returns 0 and this check fails, so the header
        // keeps its previous text.
        if ((0 <= section) && (section < this.sections.length)) {
            textView.setText(this.sections[section].title);
        }
    }


    public int getCount() {
        return count;
    }

    /**
     * Sums the sizes of the sections before the requested one; for sizes {3, 2, 4} and section 2
     * the result is 3 + 2 = 5. A section at or past the array length gives the total of all items,
     * and zero or a negative section gives 0.
     */
    public int getPositionForSection(int section) {
        int position = 0;

        for (Section readSection : sections) {
            if (0 < section--) {
                position += readSection.itemCount;
            } else {
                break;
            }
        }

        return position;
    }

    /**
     * Keeps a running total of section sizes; with sizes {3, 2, 4}, index 4 is not below 3 but is
     * below 5, so the method returns section 1.
     */
    public int getSectionForPosition(int realItemIndex) {

        final int totalSectionCount = sections.length;
        int runningCount = 0;

        for (int i = 0; i < totalSectionCount; i++) {
            runningCount += sections[i].itemCount;
            if (realItemIndex < runningCount) {
                return i;
            }
        }

        // Positions past the last section fall back to the first one.
        return 0;
    }

    public Object[] getSections() {
        return sections;
    }

    /**
     * Items are identified only by position: the item is the position's decimal string and the id
     * is the position itself.
     */
    public String getItem(final int position) {
        return String.valueOf(position);
    }

    public long getItemId(final int position) {
        return position;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scroll events from any other list type are dropped, including the forward to
        // scrollListener.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);

            if (null != this.scrollListener) {
                this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }

        }

    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public static class Section implements Comparable<Section> {

        String title;
        int itemCount;

        @Override
        public int compareTo(Section other) {
            // Ordering uses the title alone, and a null title on either side throws
            // NullPointerException.
            return title.compareTo(other.title);
        }

        @Override
        public String toString() {
            return title;
        }
    }

}
