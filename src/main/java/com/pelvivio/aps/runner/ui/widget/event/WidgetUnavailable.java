/*
 * A registration-unavailable section that takes no data: construction inflates and styles it, and
 * create only attaches it to a parent.
 */
package com.pelvivio.aps.runner.ui.widget.event;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelvivio.aps.c25k.R;

public class WidgetUnavailable extends EventRelativeLayoutWidget {

    public WidgetUnavailable(Context context) {
        this(context, null);
    }

    public static WidgetUnavailable create(Context context, ViewGroup parent) {
        WidgetUnavailable widgetUnavailable = new WidgetUnavailable(context);
        parent.addView(widgetUnavailable);

        return widgetUnavailable;
    }

    public WidgetUnavailable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetUnavailable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    @Override
    protected void applyStyle(Context context, int dpPx, String color) {
        float scale = context.getResources().getDisplayMetrics().density;
        int heightPx = dpToPx(scale, dpPx);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        setBackgroundColor(Color.parseColor(color));
    }

    private void inflateLayout(Context context) {
        // Inflating with this as root places the layout's views inside the already styled
        // RelativeLayout.
        inflate(context, R.layout.widget_event_reg_unavailable, this);
    }

}
