/*
 * Draws the crop guide: four translucent black bands around a centred square, with a white outline
 * on the square. The square is worked out again from the view's size on every draw and every
 * getRectInfo call, so the geometry a screen reads matches what was last drawn at that size.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay of the avatar crop screens, laid over the zoomable photo: it darkens everything outside
 * a centred square and outlines that square. The screens read the square through
 * {@link #getRectInfo()} to cut the avatar out of the photo as it is shown.
 */
public class AvatarTextureView extends View {

    /** Share of the shorter side of the view that the crop square takes. */
    private static final float SQUARE_RATIO = 0.8f;

    /**
     * Black at alpha 160 of 255, filling the bands.
     */
    private final Paint maskPaint = new Paint();
    /**
     * Anti-aliased so the outline's edges stay smooth.
     */
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Size of the view and the crop square inside it, in view pixels.
     */
    public static class RectInfo {
        private final int width;
        private final int height;
        private final int squareWidth;
        private final int leftX;
        private final int topY;

        /**
         * For example, a 1080 x 1920 view gives squareWidth (int)(1080 * 0.8) = 864, leftX (1080 -
         * 864) / 2 = 108 and topY (1920 - 864) / 2 = 528, so the square spans x 108..972 and y
         * 528..1392. A 0 x 0 view gives an empty square at 0, 0.
         */
        RectInfo(int width, int height) {
            this.width = width;
            this.height = height;
            // The cast truncates, and the integer halving below drops odd remainders, so the
            // square may sit one pixel left of or above the true centre.
            this.squareWidth = (int) (Math.min(width, height) * SQUARE_RATIO);
            this.leftX = (width - squareWidth) / 2;
            this.topY = (height - squareWidth) / 2;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getSquareWidth() {
            return squareWidth;
        }

        public int getLeftX() {
            return leftX;
        }

        public int getTopY() {
            return topY;
        }

        public int getRightX() {
            return leftX + squareWidth;
        }

        public int getBottomY() {
            return topY + squareWidth;
        }
    }

    public AvatarTextureView(Context context) {
        super(context);
        init();
    }

    public AvatarTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvatarTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        maskPaint.setColor(Color.argb(160, 0, 0, 0));
        maskPaint.setStyle(Paint.Style.FILL);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        // 2 dp, converted to pixels with the display density.
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * @return the crop square for the current size of the view
     */
    public RectInfo getRectInfo() {
        // A new object on each call; before layout the view is 0 x 0, and so is the square.
        return new RectInfo(getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectInfo rect = getRectInfo();
        int width = rect.getWidth();
        int height = rect.getHeight();
        // Dark bands above, below, left and right of the square.
        canvas.drawRect(0, 0, width, rect.getTopY(), maskPaint);
        canvas.drawRect(0, rect.getBottomY(), width, height, maskPaint);
        canvas.drawRect(0, rect.getTopY(), rect.getLeftX(), rect.getBottomY(), maskPaint);
        canvas.drawRect(rect.getRightX(), rect.getTopY(), width, rect.getBottomY(), maskPaint);
        // The stroke is centred on the square's edge, so half of it lies over the bands.
        canvas.drawRect(rect.getLeftX(), rect.getTopY(), rect.getRightX(), rect.getBottomY(), framePaint);
    }
}
