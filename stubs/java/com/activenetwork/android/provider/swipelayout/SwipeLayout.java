// Stand-in for the activenetwork swipe layout (com.activenetwork.android.provider.swipelayout), which no
// registry serves. The swipe work is done by the served com.daimajia.swipe.SwipeLayout; this class adds
// the gesture callbacks the app's rows listen to.
package com.activenetwork.android.provider.swipelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row that can be dragged open to show the views laid under it. Besides the swipe listeners of
 * the base layout, it tells a {@link SwipeGestureListener} when a touch gesture on it starts and ends.
 */
public class SwipeLayout extends com.daimajia.swipe.SwipeLayout {

    /**
     * Told when a finger goes down on the layout and when it is lifted (or the gesture is cancelled).
     */
    public interface SwipeGestureListener {
        void onGestureStart(View view);

        void onGestureEnd(View view);
    }

    private SwipeGestureListener gestureListener;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSwipeGestureListener(SwipeGestureListener listener) {
        this.gestureListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureListener != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                gestureListener.onGestureStart(this);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                gestureListener.onGestureEnd(this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
