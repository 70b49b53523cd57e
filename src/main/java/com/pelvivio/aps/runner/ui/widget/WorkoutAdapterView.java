package com.pelvivio.aps.runner.ui.widget;

import android.view.View;
import android.widget.Adapter;

/**
 * An adapter backed view of the workout screens whose selection is reported to an
 * {@link OnItemSelectedListener} with the view itself as the parent.
 *
 * @param <T> The adapter type of the view.
 */
public interface WorkoutAdapterView<T extends Adapter> {

    /**
     * Called when an item of a {@link WorkoutAdapterView} becomes selected or the selection goes.
     */
    interface OnItemSelectedListener {

        /**
         * @param parent   The view whose selection changed.
         * @param view     The item view now selected.
         * @param position Adapter position of the selected item.
         * @param id       Row id of the selected item.
         */
        void onItemSelected(WorkoutAdapterView<?> parent, View view, int position, long id);

        /**
         * @param parent The view that no longer has a selection.
         */
        void onNothingSelected(WorkoutAdapterView<?> parent);
    }

    /**
     * @return The adapter that supplies the items.
     */
    T getAdapter();

    /**
     * @return Position of the selected item, or -1 when nothing is selected.
     */
    int getSelectedItemPosition();
}
