/*
 * Holds a plan, a selected week index and a highlight colour, and redraws from them on every
 * invalidate. setTrainingPlan reads the highlight colour from the application's current trainer
 * only at that moment, so a trainer change shows only after the plan is set again. onDraw lays the
 * markers out from the view's current size and the plan's week count, choosing fill or ring per
 * week from the status of its first session. getPendingColor is the one hook a subclass can
 * override.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;

import app.data.TrainingPlan;

/**
 * Draws one marker per week of a training plan, spaced evenly across the width: completed weeks
 * are filled with the trainer's highlight colour, open weeks are drawn as rings, and the selected
 * week gets a larger marker with a small pointer under it. Nothing is drawn until a plan is set.
 */
public class TrainingPlanProgressView extends View {

    /** Status of a week whose first session is completed. */
    private static final int STATUS_COMPLETED = 3;

    /**
     * While this is null, onDraw draws nothing.
     */
    private TrainingPlan trainingPlan = null;
    /** -1 means no week is selected (the free run slide). */
    private int selectedIndex = -1;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Falls back to white when there is no trainer or the trainer's theme gives colour id 0.
     */
    private int highlightColor = Color.WHITE;

    public TrainingPlanProgressView(Context context) {
        super(context);
        init();
    }

    public TrainingPlanProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        fillPaint.setStyle(Paint.Style.FILL);
        ringPaint.setStyle(Paint.Style.STROKE);
        // Rings are drawn with a 2dp stroke.
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the weeks of the given plan in the colours of the current trainer.
     */
    public void setTrainingPlan(Activity activity, TrainingPlan plan) {
        this.trainingPlan = plan;
        // Reset first, so a colour from a previous trainer does not carry over.
        highlightColor = Color.WHITE;
        // The activity's Application must be a RunnerAndroidApplication, or this cast throws.
        Trainer trainer = ((RunnerAndroidApplication) activity.getApplication()).getTrainer();
        if (trainer != null && trainer.getTheme().getHighlightColor() != 0) {
            // The theme supplies a colour resource id, so it is resolved to an actual colour here.
            highlightColor = activity.getResources().getColor(trainer.getTheme().getHighlightColor());
        }
        invalidate();
    }

    public TrainingPlan getTrainingPlan() {
        return trainingPlan;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int newSelection) {
        // Any int is accepted. A value that matches no week, such as -1, simply enlarges nothing.
        if (this.selectedIndex != newSelection) {
            this.selectedIndex = newSelection;
            invalidate();
        }
    }

    /**
     * Colour of the ring drawn for a week that is not completed yet.
     */
    protected int getPendingColor() {
        return Color.WHITE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (trainingPlan == null) {
            return;
        }
        // A plan with no weeks draws nothing, which also keeps step below from dividing by 1 for
        // an empty row.
        int count = trainingPlan.getWeekCount();
        if (count <= 0) {
            return;
        }

        final float width = getWidth();
        final float height = getHeight();
        // n markers on n + 1 equal steps, so the margins at both ends equal the gaps.
        final float step = width / (count + 1);
        // The radius is the smaller of a third of the step and a quarter of the height. For
        // example, width 400 and 7 weeks give a step of 50; with height 40 the radius is min(16.7,
        // 10) = 10.
        final float radius = Math.min(step / 3f, height / 4f);
        final float centerY = height / 2f;

        for (int i = 0; i < count; i++) {
            // Centres fall at step, 2 * step, …, count * step; with the numbers above that is 50
            // to 350.
            float centerX = step * (i + 1);
            boolean completed = trainingPlan.getWeek(i).getFirstSessionStatus() == STATUS_COMPLETED;
            // The selected week is 1.4 times larger, e.g. 14 instead of 10.
            float r = (i == selectedIndex) ? radius * 1.4f : radius;
            if (completed) {
                fillPaint.setColor(highlightColor);
                canvas.drawCircle(centerX, centerY, r, fillPaint);
            } else {
                ringPaint.setColor(getPendingColor());
                // A stroke straddles its path, so the radius is pulled in by half the stroke
                // width. This makes a ring's outer edge match a filled marker of the same size.
                canvas.drawCircle(centerX, centerY, r - ringPaint.getStrokeWidth() / 2, ringPaint);
            }
            if (i == selectedIndex) {
                // The pointer sits on the bottom edge under the selected week.
                fillPaint.setColor(highlightColor);
                // The pointer has half the base radius and sits that far above the bottom, so it
                // touches the bottom edge. With radius 10 and height 40, it has radius 5 and its
                // centre at y 35.
                float pointer = radius / 2f;
                canvas.drawCircle(centerX, height - pointer, pointer, fillPaint);
            }
        }
    }
}
