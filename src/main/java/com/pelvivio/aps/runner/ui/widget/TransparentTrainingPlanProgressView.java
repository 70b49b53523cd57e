/*
 * Subclass of TrainingPlanProgressView that changes only the colour returned for pending weeks and
 * adds refresh, so callers can ask for a redraw once week statuses change.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Training plan progress drawn over the trainer's background: open weeks are half transparent
 * rings so the background shows through.
 */
public class TransparentTrainingPlanProgressView extends TrainingPlanProgressView {

    /** White at 60% opacity. */
    private static final int PENDING_COLOR = 0x99FFFFFF;

    public TransparentTrainingPlanProgressView(Context context) {
        super(context);
    }

    public TransparentTrainingPlanProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Redraws the markers from the plan's current week statuses, after a workout was completed or
     * deleted.
     */
    public void refresh() {
        // invalidate only schedules a redraw; nothing is recomputed here, so the new statuses come
        // from whatever the parent reads while drawing.
        invalidate();
    }

    @Override
    protected int getPendingColor() {
        return PENDING_COLOR;
    }
}
