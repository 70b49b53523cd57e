/*
 * Gates ViewPager's touch handling on one flag. When pagingEnabled is false, both touch hooks
 * return false without passing the event to ViewPager, so it neither steals touches from its pages
 * nor drags. setCurrentItem is not overridden and keeps working.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose paging by swipe can be turned off; the pages can still be changed in code, e.g.
 * from tabs.
 */
public class SwipeControlViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public SwipeControlViewPager(Context context) {
        super(context);
    }

    public SwipeControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuiting means the base class never sees the event, so it builds no drag state
        // while disabled.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
