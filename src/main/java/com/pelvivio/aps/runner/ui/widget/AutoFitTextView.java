/*
 * Shrinks the text size so the current text fits on one line within the width, using a binary
 * search between a minimum and maximum size. fitText does the search and is rerun from measuring,
 * from text changes, from width changes and from setTextSizeRange. The maximum is the text size at
 * construction, and the minimum is 10 dp unless setTextSizeRange replaces both. measurePaint is a
 * scratch copy of the view's paint, so sizes can be tried without touching the paint that draws.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that shrinks its text size, by default never below 10 dp, so the text fits on one line
 * of the width.
 */
public class AutoFitTextView extends TextView
{
    private float maxTextSize;
    private float minTextSize;
    private Paint measurePaint;

    public AutoFitTextView(Context context)
    {
        super(context);
        init();
    }

    public AutoFitTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        // Captured once here, so later fitText calls, which shrink the view's own text size, still
        // search from the original size rather than ratcheting down.
        maxTextSize = getTextSize();

        Context context = getContext();
        Resources r = context == null ? Resources.getSystem() : context.getResources();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());

        measurePaint = new Paint();
        measurePaint.set(this.getPaint());
    }

    /**
     * Sets the smallest and largest text size, in pixels, that the text is fitted between, and
     * fits the text again.
     */
    public void setTextSizeRange(float minSize, float maxSize)
    {
        minTextSize = minSize;
        maxTextSize = maxSize;
        fitText(this.getText().toString(), getWidth());
    }

    private void fitText(String text, int textWidth)
    {
        // Width is 0 before layout, including when TextView's constructor sets text before init
        // runs and measurePaint exists, so nothing is fitted until a real width is known.
        if (textWidth > 0)
        {
            int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
            float trySize = maxTextSize;
            float textSizeLower = minTextSize;
            float textSizeUpper = maxTextSize;

            // The paint is copied again each time so the typeface and other text settings match
            // what the view will draw.
            measurePaint.set(this.getPaint());

            // Halves the interval until it is at most 0.5 px wide, for example min 10, max 40
            // tries 25, then 17.5 or 32.5, and so on.
            while ((textSizeUpper - textSizeLower) > 0.5f)
            {
                trySize = (textSizeLower + textSizeUpper) / 2;
                measurePaint.setTextSize(trySize);
                if (measurePaint.measureText(text) >= availableWidth)
                {
                    textSizeUpper = trySize;
                }
                else
                {
                    textSizeLower = trySize;
                }
            }
            // The lower bound is the largest tried size that measured narrower than the available
            // width, or the minimum if none did, so text too long to fit is set to the minimum.
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLower);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height comes from the measurement done before fitText changed the size, while the width
        // is taken straight from the spec.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int height = getMeasuredHeight();

        fitText(this.getText().toString(), parentWidth);

        this.setMeasuredDimension(parentWidth, height);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after)
    {
        fitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight)
    {
        // Only width affects the fit, so height-only changes skip the refit.
        if (width != oldwidth)
        {
            fitText(this.getText().toString(), width);
        }
    }
}
