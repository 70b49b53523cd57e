/*
 * Summary panel for workouts without GPS that only supplies its own layout; it has no
 * single-argument constructor, so it is built with an AttributeSet, as layout inflation does.
 */
package com.pelvivio.aps.runner.ui.widget.workout;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvivio.aps.c25k.R;

public class WidgetSummaryNoGps extends AbsWidgetSummary {

    public WidgetSummaryNoGps(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetSummaryNoGps(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    int getLayoutRes() {
        return R.layout.widget_workout_summary_no_gps;
    }
}
