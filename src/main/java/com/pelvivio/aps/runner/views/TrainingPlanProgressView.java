/*
 * Draws a horizontal row of progress markers on top of the ImageView's own content. onDraw does
 * nothing until all four bitmaps and trainingProgress are set. It spaces the entries evenly across
 * the width and draws a marker bitmap for each entry whose b() is 1. It also draws a small extra
 * bitmap under the marker matching selectedIndex. setSelectedIndex triggers a redraw only when the
 * selection changes.
 */
package com.pelvivio.aps.runner.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelvivio.aps.runner.data.CueTable;
import com.pelvivio.aps.runner.data.ProgressItem;
import com.pelvivio.aps.runner.data.TrainingPlan;
import com.pelvivio.aps.runner.data.TrainingProgress;
import com.pelvivio.aps.runner.data.Workout2;

public class TrainingPlanProgressView extends ImageView {
	
	private Bitmap selectedBitmap		= null;
	private Bitmap completedBitmap		= null;
	private Bitmap pendingBitmap		= null;
	private Bitmap currentBitmap		= null;

	private TrainingPlan trainingPlan 	= null;
	private CueTable trainer			= null;
	
	private int selectedIndex;
	private TrainingProgress trainingProgress;
	
	private Rect srcRect        		= new Rect();
	private RectF dstRect        		= new RectF();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

	
	public TrainingPlanProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TrainingPlan getTrainingPlan() {
		return trainingPlan;
	}
	
	public CueTable getTrainer() {
		return trainer;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void setSelectedIndex(int newSelection) {
		if (this.selectedIndex != newSelection) {
			this.selectedIndex = newSelection;
			invalidate();
		}
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (selectedBitmap == null || completedBitmap == null || pendingBitmap == null || currentBitmap == null
			|| trainingProgress == null) {
			return;
		}
		
		int activityCount = trainingProgress.a();
		// When there is at least one entry and entry 0 has b() equal to 0, that entry is left out
		// of the count and the layout, and the loop reads from index 1.
		boolean hasWarmup = activityCount>=1 && trainingProgress.a(0).b() == 0;
		if (hasWarmup) {
			activityCount--;
		}
		
		if (activityCount <= 0) {
			return;
		}
		
		Resources r = getResources();
		
		final int left = 0;
		final int top = 0;
		final int right = getWidth();
		final int bottom = getHeight();
		final float width = right - left;
		final float height = bottom - top;
		
		// scale to fit parent 
		float viewScale = width / 486.f;
		
		// The marker's size comes from the dimen resource ids that trainer.a returns for these
		// names, halved to give radii.
		float selectionRadiusX = r.getDimensionPixelSize(trainer.a("dimen/progress_item_width")) * viewScale / 2;
		float selectionRadiusY = r.getDimensionPixelSize(trainer.a("dimen/progress_item_height")) * viewScale / 2;
		// The extra bitmap for the selection is 24*viewScale wide and 12*viewScale tall, resting
		// on the bottom edge.
		float halfSelBitmap = 12 * viewScale;
		// With n entries the centres sit at steps of width/(n+1); three entries in 486 px land at
		// 121.5, 243 and 364.5.
		float l = width / (activityCount + 1) + left;
		// Markers are centred at 32/79 of the height, for example y 32 in a 79 px tall view.
		float t = height / 79.f * 32.f;
        
		Bitmap bm;
		
		for (int i = 0; i < activityCount; i++) {
			ProgressItem activity = trainingProgress.a(i + (hasWarmup ? 1:0));
			// Entries with any other b() value draw nothing but still use a slot, since l advances
			// for every entry.
			if (activity.b() == 1) {
				Workout2 w = trainingPlan.a(activity.d());
				// selectedIndex is compared with the entry's d(), not with the loop index.
				if (selectedIndex == activity.d()) {
					bm = selectedBitmap;
					srcRect.set(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
					dstRect.set(l - halfSelBitmap, bottom - halfSelBitmap, l + halfSelBitmap, bottom);
					canvas.drawBitmap(currentBitmap, srcRect, dstRect, paint);
				} else {
					// A non-selected marker uses completedBitmap when the plan entry's a() is 3,
					// and pendingBitmap otherwise.
					if (w.a() == 3) {
						bm = completedBitmap;
					} else {
						bm = pendingBitmap;
					}
				}
				// do progress item
				srcRect.set(0, 0, bm.getWidth(), bm.getHeight());
				dstRect.set(l - selectionRadiusX, t - selectionRadiusY, l + selectionRadiusX, t + selectionRadiusY);
				canvas.drawBitmap(bm, srcRect, dstRect, paint);
			}
			l += width / (activityCount + 1);
		}
	}
}
