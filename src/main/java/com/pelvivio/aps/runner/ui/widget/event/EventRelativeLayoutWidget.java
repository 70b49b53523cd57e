/*
 * Base for RelativeLayout event sections, styled at construction with a fixed height and a solid
 * background color.
 */
package com.pelvivio.aps.runner.ui.widget.event;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class EventRelativeLayoutWidget extends RelativeLayout {
    public EventRelativeLayoutWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected void applyStyle(Context context, int dpPx, String color) {
        float scale = context.getResources().getDisplayMetrics().density;
        // The converted value becomes the layout height, not padding; the constructor passes 54dp
        // and "#f2f2f2", and Color.parseColor throws IllegalArgumentException for a color string
        // it cannot parse.
        int paddingPx = dpToPx(scale, dpPx);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingPx);
        setLayoutParams(lp);
        setBackgroundColor(Color.parseColor(color));
    }

    public EventRelativeLayoutWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyStyle(context, 54, "#f2f2f2");
    }


    protected int dpToPx(float scale, int dpValue) {
        return (int) (dpValue * scale + 0.5f);
    }
}
