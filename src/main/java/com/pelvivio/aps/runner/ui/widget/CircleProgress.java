/*
 * Draws a progress ring. drawTrack fits a circle in the view, inset by half the stroke on each
 * side, and paints the faint track; onDraw then sweeps the progress arc over the same oval and
 * adds a tick when the ring is full. setProgress clamps its input so the sweep stays between 0 and
 * 360 degrees, and applyTrainerColors swaps in the trainer's theme colour.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelvivio.aps.runner.model.data.trainer.Trainer;

/**
 * Circular progress: a faint ring with an arc from the top, clockwise, for value out of max. A
 * full ring gets a tick in its middle unless that is turned off.
 */
public class CircleProgress extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled by drawTrack on each draw and shared with the arc and the tick.
     */
    private final RectF oval = new RectF();
    private final Path tick = new Path();

    private int value = 0;
    private int max = 0;
    private boolean showDoneTick = true;

    public CircleProgress(Context context) {
        super(context);
        init();
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A 4 dp stroke for both track and arc, so the arc lies exactly on the track.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.argb(60, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        // Round caps reach half a stroke beyond each end of the sweep.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
    }

    /**
     * @param value The part done, capped to 0..max.
     * @param max   The whole; 0 or less shows an empty ring.
     */
    public void setProgress(int value, int max) {
        // For example, setProgress(7, 5) stores max 5 and value 5, a full ring; setProgress(-2, 5)
        // stores value 0; a negative max becomes 0, and so does the value.
        this.max = Math.max(max, 0);
        this.value = Math.max(0, Math.min(value, this.max));
        invalidate();
    }

    public void setShowDoneTick(boolean show) {
        this.showDoneTick = show;
        invalidate();
    }

    /**
     * Draws the arc in the trainer's progress colour; a trainer without one keeps the colours.
     *
     * @param tintTrack whether the faint ring takes the trainer's colour as well
     */
    public void applyTrainerColors(Trainer trainer, boolean tintTrack) {
        if (trainer == null || trainer.getTheme().getProgressStartColor() == 0) {
            return;
        }
        // The theme holds a colour resource id, resolved here to a colour.
        int color = getResources().getColor(trainer.getTheme().getProgressStartColor());
        progressPaint.setColor(color);
        if (tintTrack) {
            // Same alpha 60 as the default track, with the trainer colour's red, green and blue.
            trackPaint.setColor(Color.argb(60, Color.red(color), Color.green(color), Color.blue(color)));
        }
        invalidate();
    }

    /**
     * Sets the oval to the largest circle centred in the view, inside the track's stroke, and
     * draws the track on it. Returns false when the view is too small to show a ring.
     */
    static boolean drawTrack(View view, Canvas canvas, RectF oval, Paint trackPaint) {
        // The inset keeps the whole stroke inside the view.
        float inset = trackPaint.getStrokeWidth() / 2;
        float size = Math.min(view.getWidth(), view.getHeight());
        // Too small for the stroke: nothing is drawn and the oval is left as it was.
        if (size <= 2 * inset) {
            return false;
        }
        // For example, a 200 x 100 view with a 12 px stroke gives size 100 and inset 6, so the
        // oval runs from (56, 6) to (144, 94), a circle of diameter 88 centred in the view.
        float left = (view.getWidth() - size) / 2 + inset;
        float top = (view.getHeight() - size) / 2 + inset;
        oval.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawOval(oval, trackPaint);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawTrack(this, canvas, oval, trackPaint)) {
            return;
        }
        // With no whole or no part done there is no arc to sweep, only the track.
        if (max <= 0 || value <= 0) {
            return;
        }
        // Starts at -90 degrees, the top, and sweeps clockwise; value 3 of max 4 sweeps 270
        // degrees.
        canvas.drawArc(oval, -90, 360f * value / max, false, progressPaint);
        if (value == max && showDoneTick) {
            float cx = oval.centerX();
            float cy = oval.centerY();
            // The tick is sized from a quarter of the oval's width: it runs from left of the
            // centre down to below it, then up to the right.
            float r = oval.width() / 4;
            tick.reset();
            tick.moveTo(cx - r, cy);
            tick.lineTo(cx - r / 3, cy + r * 2 / 3);
            tick.lineTo(cx + r, cy - r * 2 / 3);
            canvas.drawPath(tick, progressPaint);
        }
    }
}
