/*
 * Flattens the week sections into adapter rows: each section contributes one week row, plus one
 * row per item when expanded. Every section starts expanded, and the public expanded array is
 * indexed like the list. resolvePosition walks the sections, subtracting each one's row count
 * until the position falls inside one. getItem then picks either the section or one of its items.
 */
package app.workoutlog;

import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter.ListItem;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter.WeekSection;

import java.util.List;

public class WeekModel {

    public boolean[] expanded;
    private List<WeekSection> weeks;

    public WeekModel(List<WeekSection> list) {
        this.weeks = list;

        // Sized once from the list at construction.
        expanded = new boolean[list.size()];
        for (int i = 0; i < list.size(); i++) {
            expanded[i] = true;
        }
    }

    // One row for the week itself plus one per run when expanded.
    private int rowCount(int checkPos) {
        if (this.expanded[checkPos]) {
            WeekSection section = this.weeks.get(checkPos);
            List<?> items = section.getItems();
            return items.size() + 1;
        } else {
            return 1;
        }
    }

    public int getTotalCount() {
        int total = 0;

        for (int i = 0; i < this.weeks.size(); i++) {
            total += this.rowCount(i);
        }

        return total;
    }

    public PositionInfo resolvePosition(int position) {
        int offset = position;
        for (int i = 0; i < this.weeks.size(); i++) {
            int rowsCount = this.rowCount(i);
            // Offset 0 within a section is its week row. With sections of 2 and 1 items, position
            // 4 skips 3 rows, leaving offset 1 in section 1, which is child 0.
            if (offset == 0) {
                return PositionInfo.of(1, i, -1, position);
            } else if (offset < rowsCount) {
                return PositionInfo.of(2, i, offset - 1, position);
            }

            offset -= rowsCount;
        }

        // Reached for positions at or past getTotalCount.
        throw new RuntimeException("Unknown index of position");
    }

    public ListItem getItem(int position) {
        PositionInfo info = resolvePosition(position);
        if (1 == info.type) {
            return this.weeks.get(info.groupIndex);
        } else {
            // The cast is needed because getItems is read as a list of unknown type.
            return (ListItem) this.weeks.get(info.groupIndex).getItems().get(info.childIndex);
        }
    }
}
