/*
 * ListView whose rows can be dragged to reorder and, in some modes, removed. A touch down in the
 * left 64 px of a row is caught in onInterceptTouchEvent, which snapshots the row into a bitmap
 * and floats it in its own window through startDrag. While dragView is set, onTouchEvent moves
 * that window and finds the target row with getAdjustedPosition. It reports the target to the
 * DragListener, reshapes rows with updateItemVisibility and auto-scrolls near the edges. On
 * release it calls the RemoveListener or the DropListener, stopDrag tears down the window, and
 * resetItems restores the row heights.
 */
package com.pelvivio.aps.runner.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvivio.aps.c25k.R;

public class TouchInterceptor extends ListView {
	
	/**
	 * Non-null exactly while a drag is in progress; onTouchEvent uses it as the drag flag.
	 */
	ImageView dragView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams dragLayoutParams;
	private Bitmap dragBitmap;
	/**
	 * The touch offsets are the touch point relative to the grabbed row's top-left corner. The raw
	 * offsets are the gap between view and screen coordinates. Together they place the floating
	 * window.
	 */
	private int touchOffsetX;
	private int touchOffsetY;
	private int rawOffsetX;
	private int rawOffsetY;
	
	/**
	 * Y thresholds in view pixels: a move above upScrollBound or below downScrollBound scrolls the
	 * list.
	 */
	private int upScrollBound;
	private int downScrollBound;
	private int listHeight;
	
	/**
	 * Starts as the grabbed row and then follows the current target as the drag moves, while
	 * floatPosition keeps the original row.
	 */
	private int srcPosition;
	int floatPosition;
	/**
	 * Modes: 0 adds a GestureDetector; 1 fades the floating row and removes it when released far
	 * right; 2 is set by setTrashcan. Modes 0 and 2 let the floating row follow the finger
	 * sideways.
	 */
	private int removeMode = -1;
	
	Rect tempRect = new Rect();
	private Drawable trashcan;
	private final int touchSlop;
	
	private DragListener dragListener;
	private DropListener dropListener;
	RemoveListener removeListener;
	private GestureDetector gestureDetector;
	
	private int itemHeightNormal;
	private int halfItemHeightNormal;
	
	private int itemHeightExpanded;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The mode persists in the private "Music" preferences under "deletemode", and is -1 when
		// that entry is absent.
		removeMode = context.getSharedPreferences("Music", Context.MODE_PRIVATE).getInt("deletemode", -1);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		
		Resources res = getResources();

		itemHeightNormal = res.getDimensionPixelSize(R.dimen.normal_height);
		// getAdjustedPosition subtracts this, together with the touch offset, before probing which
		// row lies under the drag.
		halfItemHeightNormal = (itemHeightNormal / 2);
		itemHeightExpanded = res.getDimensionPixelSize(R.dimen.expanded_height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		// The detector is created lazily on an intercepted event, and only once a RemoveListener
		// exists and the mode is 0. The listener can therefore be set after construction.
		if (removeListener != null && gestureDetector == null) {
			if (removeMode == 0) {
				gestureDetector = new GestureDetector(getContext(), new GestureListener(this));
			}
		}
		
		if (dragListener != null || dropListener != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				int itemNumber = pointToPosition(x, y);
				if (itemNumber == INVALID_POSITION) {
					break;
				}
				
				// itemNumber is an adapter position; subtracting the first visible position turns
				// it into a child index.
				ViewGroup item = (ViewGroup) getChildAt(itemNumber - getFirstVisiblePosition());
				touchOffsetX = x - item.getLeft();
				touchOffsetY = y - item.getTop();
				rawOffsetX = (int) ev.getRawX() - x;
				rawOffsetY = (int) ev.getRawY() - y;
				
				// Only touches within 64 px of the left edge start a drag. Elsewhere any leftover
				// floating view is removed and the list handles the touch normally.
				if (x < 64) {
					item.setDrawingCacheEnabled(true);
					// The bitmap is copied before the cache is disabled, because disabling the
					// drawing cache discards it.
					Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
					item.setDrawingCacheEnabled(false);
					startDrag(bitmap, x, y);
					srcPosition = itemNumber;
					floatPosition = srcPosition;
					listHeight = getHeight();
					int touchSlop = this.touchSlop;
					// Example: with listHeight 900, slop 16 and a touch at y 100, upScrollBound is
					// min(84, 300) = 84 and downScrollBound is max(116, 600) = 600. A drag that
					// starts near an edge does not scroll until the finger moves past the slop.
					upScrollBound = Math.min(y - touchSlop, listHeight / 3);
					downScrollBound = Math.max(y + touchSlop, listHeight * 2 / 3);
					// Returning false leaves the down event with the list. Later events reach
					// onTouchEvent, which takes over because dragView is now set.
					return false;
				}
				
				stopDrag();
				break;
			}
		}
		
		return super.onInterceptTouchEvent(ev);
	}
	
	/**
	 * Returns the adapter position of the child whose hit rect contains the point, scanning from
	 * the last child. For a negative y it probes one normal row height lower and takes the
	 * position before that. A point just above the first visible row therefore maps to the
	 * previous position.
	 */
	private int getPositionAt(int x, int y) {
		if (y < 0) {
			int position = getPositionAt(x, y + itemHeightNormal);
			if (position > 0) {
				return position - 1;
			}
		}
		
		Rect rect = tempRect;
		
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View view = getChildAt(i);
			view.getHitRect(rect);
			if (rect.contains(x, y)) {
				return i + getFirstVisiblePosition();
			}
		}
		
		return INVALID_POSITION;
	}
	
	/**
	 * Example: with touchOffsetY 20, halfItemHeightNormal 40 and y 300, the probe is at y 240.
	 * Hits at or before floatPosition are shifted by one. When nothing is hit and the adjusted y
	 * is negative, the result is 0; otherwise it is INVALID_POSITION.
	 */
	private int getAdjustedPosition(int y) {
		y -= touchOffsetY + halfItemHeightNormal;
		
		int position = getPositionAt(0, y);
		if (position >= 0) {
			if (position <= floatPosition) {
				position += 1;
			}
		} else if (y < 0) {
			position = 0;
		}
		
		return position;
	}
	
	/**
	 * Once the finger passes a third of the height, a bound that onInterceptTouchEvent clamped
	 * near the start point is widened back to the standard third. Later moves back toward that
	 * edge then scroll normally.
	 */
	private void adjustScrollBounds(int y) {
		if (y >= (listHeight / 3)) {
			upScrollBound = (listHeight / 3);
		}
		
		if (y <= (listHeight * 2 / 3)) {
			downScrollBound = (listHeight * 2 / 3);
		}
	}
	
	/**
	 * Restores every child to normal height and visibility. When it runs out of children, it
	 * forces layoutChildren and retries, so children created by that layout are reset too. With
	 * needsLayout it first re-sets the adapter while keeping the first visible row and its offset.
	 */
	private void resetItems(boolean needsLayout) {
		for (int i = 0; ; i++) {
			View view = getChildAt(i);
			if (view == null) {
				if (needsLayout) {
					int position = getFirstVisiblePosition();
					int y = getChildAt(0).getTop();
					setAdapter(getAdapter());
					setSelectionFromTop(position, y);
				}
				
				try {
					layoutChildren();
					view = getChildAt(i);
				} catch (IllegalStateException ise) {
					// ignore this exception
				}
				
				if (view == null) {
					break;
				}
			}
			
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = itemHeightNormal;
			view.setLayoutParams(lp);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shapes the rows to show where the drop will land. The original row is hidden or squeezed to
	 * 1 px, and the row at the target grows to itemHeightExpanded to open a gap.
	 */
	private void updateItemVisibility() {
		int headerViewsCount = getHeaderViewsCount();
		
		int srcViewPosition = (srcPosition - getFirstVisiblePosition());
		// When the target is below the original, the collapsed original still takes a child slot
		// above it, so the child index moves down one.
		if (srcPosition > floatPosition) {
			srcViewPosition += 1;
		}
		
		View floatView = getChildAt(floatPosition - getFirstVisiblePosition());
		
		for (int i = 0; ; i++) {
			View view = getChildAt(i);
			if (view == null) {
				break;
			}
			
			int height = itemHeightNormal;
			int visibility = View.VISIBLE;
			
			// A drag that started among the header views expands the first row after the headers.
			if (srcPosition < headerViewsCount && i == headerViewsCount) {
				if (view.equals(floatView)) {
					visibility = View.INVISIBLE;
				} else {
					height = itemHeightExpanded;
				}
			} else if (view.equals(floatView)) {
				// A moved original row stays as a 1 px sliver rather than becoming invisible,
				// unless it is the last row.
				if (srcPosition != floatPosition && getPositionForView(view) != getCount() - 1) {
					visibility = View.VISIBLE;
					height = 1;
				} else {
					visibility = View.INVISIBLE;
				}
			} else if (i == srcViewPosition && srcPosition >= headerViewsCount && srcPosition < getCount() - 1) {
				height = itemHeightExpanded;
			}
			
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = height;
			view.setLayoutParams(lp);
			view.setVisibility(visibility);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		
		// During a drag every event is consumed by returning true, so the ListView does not scroll
		// or select on its own.
		if ((dragListener != null || dropListener != null) && dragView != null) {
			int action = ev.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Rect r = tempRect;
				// Read before stopDrag, which clears dragView.
				dragView.getDrawingRect(r);
				stopDrag();
				
				if (removeMode == 1) {
					// In mode 1, releasing beyond three quarters of the floating row's width
					// removes the original row instead of dropping it. resetItems(true) then
					// rebuilds from the adapter.
					if (ev.getX() > (r.right * 3 / 4)) {
						if (removeListener != null) {
							removeListener.remove(floatPosition);
						}
						resetItems(true);
						break;
					}
				}
				
				if (dropListener != null && srcPosition >= 0 && srcPosition < getCount()) {
					// Passes the original row first and the last target second.
					dropListener.drop(floatPosition, srcPosition);
				}
				
				resetItems(false);
				break;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				
				updateDrag(x, y);
				int position = getAdjustedPosition(y);
				
				if (position >= 0) {
					// The listener hears only changes of target, plus the initial down event.
					if (action == MotionEvent.ACTION_DOWN || position != srcPosition) {
						if (dragListener != null) {
							dragListener.drag(srcPosition, position);
						}
						
						srcPosition = position;
						updateItemVisibility();
					}
					
					int dy = 0;
					adjustScrollBounds(y);
					
					// Example with listHeight 900 and downScrollBound 600: y 700 scrolls 4 px per
					// event, and y above 750 scrolls 16 px. If the last row is already visible,
					// the list creeps by 1 px.
					if (y > downScrollBound) {
						if (getLastVisiblePosition() >= getCount() - 1) {
							dy = 1;
						} else {
							dy = (y > (listHeight + downScrollBound) / 2) ? 16 : 4;
						}
					} else if (y < upScrollBound) {
						// Scrolling up stops once the first row sits at the top padding.
						dy = (y < (upScrollBound / 2)) ? -16 : -4;
						if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop()) {
							dy = 0;
						}
					}
					
					if (dy != 0) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
							// FROYO
							smoothScrollBy(dy, 30);
						} else {
							// Without smoothScrollBy, scrolls by re-anchoring the row at
							// mid-height dy pixels higher. If the midpoint falls on a divider, it
							// probes a little lower.
							int pos = pointToPosition(0, listHeight / 2);
							if (pos == INVALID_POSITION) {
								pos = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
							}
							
							View view1 = getChildAt(pos - getFirstVisiblePosition());
							if (view1 != null) {
								setSelectionFromTop(pos, view1.getTop() - dy);
							}
						}
					}
				}
				
				break;
			}
			
			return true;
		}
		
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Places the window at the grabbed row's screen position: x - touchOffsetX is the row's left
	 * edge in view coordinates, and rawOffsetX shifts that to screen coordinates.
	 */
	private void startDrag(Bitmap bitmap, int x, int y) {
		stopDrag();
		
		dragLayoutParams = new WindowManager.LayoutParams();
		dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
		dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
		dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// Not focusable and not touchable, so touch events keep going to the list underneath.
		dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		dragLayoutParams.format = PixelFormat.TRANSLUCENT;
		dragLayoutParams.windowAnimations = 0;
		
		Context context = getContext();
		ImageView view = new ImageView(context);
		view.setBackgroundColor(0xFFFF0040); // argb
		view.setPadding(0, 0, 0, 0);
		view.setImageBitmap(bitmap);
		dragBitmap = bitmap;
		
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(view, dragLayoutParams);
		dragView = view;
	}
	
	/**
	 * Mode 1 fade example: width 400 and x 300 give alpha (400-300)/200 = 0.5, which reaches 0 at
	 * the right edge.
	 */
	private void updateDrag(int x, int y) {
		if (removeMode == 1) {
			int width = dragView.getWidth();
			float alpha = 1.0f;
			if (x > width / 2) {
				alpha = (width - x) / (float) (width / 2);
			}
			dragLayoutParams.alpha = alpha;
		}
		
		// Only modes 0 and 2 follow the finger sideways; the other modes keep the window at x 0.
		if (removeMode == 0 || removeMode == 2) {
			dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
		} else {
			dragLayoutParams.x = 0;
		}
		
		dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
		windowManager.updateViewLayout(dragView, dragLayoutParams);
		
		if (trashcan != null) {
			int width = dragView.getWidth();
			// Trashcan level 2 is the bottom quarter of the list, level 1 is past a quarter of the
			// row width, and level 0 is everywhere else.
			if (y > getHeight() * 3 / 4) {
				trashcan.setLevel(2);
			} else if (width > 0 && x > width / 4) {
				trashcan.setLevel(1);
			} else {
				trashcan.setLevel(0);
			}
		}
	}
	
	/**
	 * Each step checks for null, so this can run with no drag active, as onInterceptTouchEvent and
	 * startDrag do. The bitmap is recycled only after the view showing it is removed.
	 */
	final void stopDrag() {
		if (dragView != null) {
			dragView.setVisibility(GONE);
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragView);
			dragView.setImageDrawable(null);
			dragView = null;
		}
		
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		
		if (trashcan != null) {
			trashcan.setLevel(0);
		}
	}
	
	public void setTrashcan(Drawable trash) {
		trashcan = trash;
		// Setting a trashcan switches to mode 2 regardless of the stored preference.
		removeMode = 2;
	}
	
	public void setDragListener(DragListener l) {
		dragListener = l;
	}
	
	public void setDropListener(DropListener l) {
		dropListener = l;
	}
	
	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	/**
	 * Told each time the dragged row moves over another row.
	 */
	public interface DragListener {
		void drag(int from, int to);
	}

	/**
	 * Told where a dragged row was released.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	/**
	 * Told which row the user threw off the list.
	 */
	public interface RemoveListener {
		void remove(int which);
	}
}
