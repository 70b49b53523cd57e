/*
 * Sizes the image to the full width of the measure spec and a height that keeps the drawable's
 * intrinsic aspect ratio. For example, a 200 by 100 drawable measured at width 300 gets height 100
 * × 300 / 200 = 150.
 */
package com.pelvivio.aps.runner.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

    public AspectRatioImageView(Context context)
    {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (getDrawable() == null)
        {
            // Without a drawable the view takes no space.
            setMeasuredDimension(0, 0);
        }
        else
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int intrinsicWidth = getDrawable().getIntrinsicWidth();
            // An intrinsic width of 0 gives height 0 instead of dividing by zero, and the integer
            // division truncates the height.
            int height = intrinsicWidth == 0 ? 0 :
                    getDrawable().getIntrinsicHeight() * width / intrinsicWidth;

            setMeasuredDimension(width, height);
        }
    }
}
