/*
 * Measures as wide as the width spec allows and as tall as keeps the drawable's proportions;
 * without a drawable it falls back to normal image view measuring.
 */
package com.pelvivio.aps.runner.ui.view.education;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class FullImageView extends AppCompatImageView {

    public FullImageView(Context context) {
        super(context);
    }

    public FullImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable drawable = getDrawable();

        if (drawable != null) {
            // keep aspect ratio
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            int intrinsicHeight = drawable.getIntrinsicHeight();
            int intrinsicWidth = drawable.getIntrinsicWidth();
            // The spec's size is used whatever its mode: a 600 by 400 drawable at width 1080 gives
            // 1080 * 400 / 600 = 720, with integer division dropping any remainder.
            int scaledHeight = width * intrinsicHeight / intrinsicWidth;
            setMeasuredDimension(width, scaledHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
