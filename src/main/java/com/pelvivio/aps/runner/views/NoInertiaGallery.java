package com.pelvivio.aps.runner.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery that moves by one item per fling instead of scrolling with inertia.
 */
public class NoInertiaGallery extends Gallery
{
    public NoInertiaGallery(Context context)
    {
        super(context);
    }

    public NoInertiaGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NoInertiaGallery(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Check if the user has flung to the left or right.
     *
     * @param e1 Previous motion event.
     * @param e2 Current motion event.
     * @return If flung to the right return {@code true}. Else return {@code false}.
     */
    private boolean isFlingRight(MotionEvent e1, MotionEvent e2)
    {
        return e2.getX() > e1.getX();
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // A rightward swipe shows the previous item, like pressing D-pad left.
        int keyCode = isFlingRight(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT
                : KeyEvent.KEYCODE_DPAD_RIGHT;
        
        // A null event is passed. Gallery's own onKeyDown uses only the key code for D-pad moves.
        onKeyDown(keyCode, null);
        // The fling is always consumed, so the built-in fling scrolling never runs.
        return true;
    }
}
