/*
 * Adds nothing to FrameLayout beyond its own type. The three constructors only pass through, so
 * the class can be inflated from XML and created in code like any frame.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of one workout slide of the plan pager. Pages are tagged with this class's simple name and
 * their position, so a live page can be found with findViewWithTag.
 */
public class SlideLayout extends FrameLayout {

    public SlideLayout(Context context) {
        super(context);
    }

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
