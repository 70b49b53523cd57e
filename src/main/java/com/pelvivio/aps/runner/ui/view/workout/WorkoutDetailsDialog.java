/*
 * Shows one workout's step chart in an overlay panel over the activity. show builds the panel and
 * fades it in. renderContent then hands the cycle data to the exercise group widget and makes a
 * click on the panel's container dismiss it.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import android.app.Activity;
import android.view.ViewGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.widget.workout.WidgetExerciseGroup;
import com.pelvivio.aps.runner.utils.ListCycleFinder;

import app.data.SampleRange;
import app.overlay.OverlayPanel;
import app.overlay.Placement;

public class WorkoutDetailsDialog extends OverlayPanel<ListCycleFinder.CycleResult<SampleRange>> {
    public WorkoutDetailsDialog(
            Activity activity,
            int containerId, int layoutID, int closeId,
            Placement placement,
            ListCycleFinder.CycleResult<SampleRange> data) {
        super(activity, containerId, layoutID, closeId, placement, data);
    }

    @Override
    public void renderContent(final ListCycleFinder.CycleResult<SampleRange> data) {
        // The panel reaches the activity only through activityRef; if that activity is gone there
        // is nothing to find views in, so rendering stops.
        if (activityRef.get() == null) {
            return;
        }

        // The base rendering is run with null, and the data goes only to the exercise widget
        // below.
        super.renderContent(null);
        WidgetExerciseGroup view = activityRef.get().findViewById(R.id.widget_exercise_group);
        if (view != null) {
            view.setData(data);
        }
        ((ViewGroup)activityRef.get().findViewById(containerId))
                .setOnClickListener(v -> dismiss());
    }

    public static OverlayPanel show(
            Activity activity,
            int containerId, int layoutID, int closeId,
            Placement placement,
            ListCycleFinder.CycleResult<SampleRange> data) {
        OverlayPanel<ListCycleFinder.CycleResult<SampleRange>> panel = new WorkoutDetailsDialog(
                activity, containerId, layoutID, closeId, placement, data);
        panel.fadeIn();
        return panel;
    }
}
