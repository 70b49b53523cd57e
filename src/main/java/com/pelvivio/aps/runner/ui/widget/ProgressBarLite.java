/*
 * Draws a two-layer horizontal bar. setProgress stores a clamped max and progress and asks for a
 * redraw. onDraw then paints the full rounded track inside the padding and paints the same shape
 * again, cut short at the done share. Both paints are set up once in init, and one RectF is reused
 * for both shapes, so drawing allocates nothing.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelvivio.aps.c25k.R;

/**
 * Thin horizontal bar that shows how much of a whole is done (e.g. workouts completed of the plan):
 * a rounded track with the done share filled in.
 */
public class ProgressBarLite extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by both shapes in onDraw. The fill pass moves its right edge, so onDraw resets the
     * whole rect with set() at the start of every frame.
     */
    private final RectF rect = new RectF();

    private int max;
    private int progress;

    public ProgressBarLite(Context context) {
        super(context);
        init();
    }

    public ProgressBarLite(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressBarLite(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        trackPaint.setColor(Color.argb(80, 255, 255, 255));
        progressPaint.setColor(getResources().getColor(R.color.bgreen));
        // Without this the bar could collapse to zero height under wrap_content. The minimum is
        // 4dp, e.g. 8 px at density 2.
        setMinimumHeight(Math.round(4 * getResources().getDisplayMetrics().density));
    }

    /**
     * @param max      the whole
     * @param progress the part done, shown as a share of max (capped to 0..max)
     */
    public void setProgress(int max, int progress) {
        // A negative max becomes 0, which later disables the fill.
        this.max = Math.max(max, 0);
        // Progress is clamped to 0..max. For example, setProgress(10, 15) stores 10 of 10, and
        // setProgress(10, -3) stores 0 of 10.
        this.progress = Math.max(0, Math.min(progress, this.max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // The padding leaves no room, or the view is not laid out yet, so nothing is drawn.
        if (right <= left || bottom <= top) {
            return;
        }
        // Half the content height as corner radius gives fully round ends.
        float radius = (bottom - top) / 2f;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        // max > 0 guards the division below, and progress > 0 skips an empty fill.
        if (max > 0 && progress > 0) {
            // The width is a float, so the share is not truncated. For example, with left 10, a
            // 200 px content width and 3 of 12 done, the fill ends at 10 + 200 * 3 / 12 = 60.
            rect.right = left + (right - left) * progress / max;
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
