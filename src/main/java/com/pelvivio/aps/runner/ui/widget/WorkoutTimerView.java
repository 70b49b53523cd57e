/*
 * ImageView that draws a progress ring over its image: onDraw lets CircleProgress draw the track
 * and fill oval, then adds the arc for the time done. range and progress are set separately, and
 * setProgress clamps to the range in force at that moment, so setRange should come first.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;

/**
 * Ring around the workout clock: a faint full circle with an arc from the top, clockwise, for the
 * part of the workout done. The range is the workout length and the progress the time run, both
 * in seconds. A free run shows its own timer background as the image under the ring.
 */
public class WorkoutTimerView extends ImageView {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private int range = 0;
    private int progress = 0;

    public WorkoutTimerView(Context context) {
        super(context);
        init();
    }

    public WorkoutTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A 6 dp stroke converted to pixels, shared by the track and the arc.
        float stroke = 6 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.argb(60, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
        // Skipped in the layout editor and when there is no application instance, which leaves the
        // arc plain white.
        if (!isInEditMode() && RunnerAndroidApplication.getInstance() != null) {
            Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
            // The highlight colour is a resource id; 0 means the theme sets none.
            if (trainer != null && trainer.getTheme().getHighlightColor() != 0) {
                progressPaint.setColor(getResources().getColor(trainer.getTheme().getHighlightColor()));
            }
        }
    }

    /**
     * @param seconds Length of the whole workout.
     */
    public void setRange(int seconds) {
        // Negative lengths become 0, which hides the arc.
        this.range = Math.max(seconds, 0);
        invalidate();
    }

    /**
     * @param seconds Time run so far; capped to the range.
     */
    public void setProgress(int seconds) {
        // Example: with range 1800, setProgress(2000) stores 1800 and setProgress(-5) stores 0. A
        // redraw happens only on a change.
        int newProgress = Math.max(0, Math.min(seconds, range));
        if (newProgress != progress) {
            progress = newProgress;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc below uses the oval as drawTrack left it, so drawTrack must run first.
        if (!CircleProgress.drawTrack(this, canvas, oval, trackPaint)) {
            return;
        }
        if (range > 0 && progress > 0) {
            // -90 degrees starts at twelve o'clock; for example 450 of 1800 seconds sweeps 90
            // degrees. Float maths keeps a small progress from truncating to 0.
            canvas.drawArc(oval, -90, 360f * progress / range, false, progressPaint);
        }
    }
}
