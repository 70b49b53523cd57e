/*
 * Paints one dot for each step value from 0 through getMax() across the padded width, then lets
 * AppCompatSeekBar draw its normal track, progress and thumb over them. The dot paint is set up
 * once in init. onDraw reads max and the view size every frame, so changing max needs only a
 * redraw.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Seek bar over a few discrete steps, with a tick mark drawn on the track at each step. The ticks
 * are drawn over the track and under the thumb.
 */
public class TickMarkCoverSeekBar extends AppCompatSeekBar {

    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TickMarkCoverSeekBar(Context context) {
        super(context);
        init();
    }

    public TickMarkCoverSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TickMarkCoverSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        tickPaint.setColor(0xFFBDBDBD);
        tickPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // A max of 0 or less draws no dots and skips the division below.
        int steps = getMax();
        if (steps > 0) {
            int left = getPaddingLeft();
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            float centerY = getHeight() / 2f;
            // Dots are 3dp in radius.
            float radius = getResources().getDisplayMetrics().density * 3;
            for (int i = 0; i <= steps; i++) {
                // Float division keeps the spacing even. For example, a 300 px width with max 4
                // puts five dots at left + 0, 75, 150, 225 and 300.
                float x = left + width * i / (float) steps;
                canvas.drawCircle(x, centerY, radius, tickPaint);
            }
        }
        // The track's progress and the thumb are drawn last, over the ticks.
        super.onDraw(canvas);
    }
}
