/*
 * Scales the drawable with one uniform factor so it covers the whole view, applying no
 * translation. The image's top-left corner therefore stays pinned, and any overflow is cut off on
 * the right or at the bottom. setFrame computes the factor, and onLayout calls setFrame again
 * after the normal layout pass.
 */
package com.pelvivio.aps.runner.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {
 
    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
 
        initScaleType();
    }
 
    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
 
        initScaleType();
    }
 
    private void initScaleType() {
        // Always top crop.
        setScaleType(ImageView.ScaleType.MATRIX);
    }
 
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Matrix matrix = getImageMatrix();
 
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
 
        // Skipped while the view has no size or no drawable has been set.
        if(availableWidth > 0 && availableHeight > 0 && getDrawable() != null) {
            int drawableWidth = getDrawable().getIntrinsicWidth();
            int drawableHeight = getDrawable().getIntrinsicHeight();
 
            float scale;
 
            // Compares aspect ratios by cross-multiplying. A 200x100 drawable in a 100x100 view
            // gives 20000 > 10000, so the scale is 100/100 = 1: the image fills the height and 100
            // px spill off the right.
            if(drawableWidth * availableHeight > drawableHeight * availableWidth) {
                // Fill height
                scale = ((float) availableHeight)/drawableHeight;
            } else {
                // Fill width
                scale = ((float) availableWidth)/drawableWidth;
            }
 
            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
        }
 
        return super.setFrame(l, t, r, b);
    }
 
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reapplies the matrix with the final bounds, so a size change made after the first frame
        // is picked up.
        setFrame(left, top, right, bottom);
    }
}
