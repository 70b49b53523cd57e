/*
 * Reads and changes TouchInterceptor's state directly. When a fling comes during a drag, it checks
 * the fling's speed and release point, ends the drag and reports the dragged position to the
 * list's removeListener. Flings outside a drag are left to other handlers.
 */
package com.pelvivio.aps.runner.views;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Removal gesture of a {@link TouchInterceptor} in remove mode 0: a fast fling to the right of a
 * dragged row, released past two thirds of the row image, removes that row.
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener {

	/** Horizontal speed, in pixels per second, from which a fling removes the row. */
	private static final float REMOVE_VELOCITY = 1000;

	private final TouchInterceptor list;

	GestureListener(TouchInterceptor list) {
		this.list = list;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// No drag in progress: returning false leaves the fling unconsumed.
		if (list.dragView == null) {
			return false;
		}
		if (velocityX > REMOVE_VELOCITY) {
			Rect r = list.tempRect;
			list.dragView.getDrawingRect(r);
			// Integer arithmetic: a row image 900 px wide gives 600, so the release must be past x
			// = 600. Slower flings and flings to the left remove nothing but are still consumed.
			if (e2.getX() > r.right * 2 / 3) {
				list.stopDrag();
				if (list.removeListener != null) {
					list.removeListener.remove(list.floatPosition);
				}
			}
		}
		// A fling during a drag is consumed, whether or not it removed the row.
		return true;
	}
}
