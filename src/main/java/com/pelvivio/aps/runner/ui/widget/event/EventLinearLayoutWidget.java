/*
 * Base for the event section views: a full-width, wrap-content vertical LinearLayout padded 18dp
 * at the sides and 15dp at top and bottom.
 */
package com.pelvivio.aps.runner.ui.widget.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class EventLinearLayoutWidget extends LinearLayout {
    public EventLinearLayoutWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected void setCustomizePadding(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        int padding18 = dpToPx(scale, 18);
        this.setPadding(padding18, dpToPx(scale, 15), padding18, dpToPx(scale, 15));
    }

    public EventLinearLayoutWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // setCustomizePadding can be overridden and runs from this constructor, before any
        // subclass constructor body or field initializer, so an override must rely only on the
        // Context passed in.
        setCustomizePadding(context);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    protected int dpToPx(float scale, int dpValue) {
        return (int) (dpValue * scale + 0.5f);
    }
}
