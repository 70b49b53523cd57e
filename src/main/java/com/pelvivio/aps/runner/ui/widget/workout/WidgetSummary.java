/*
 * Summary panel for GPS workouts that links a MapFragment and lets its zoom button grow or shrink
 * the enlarge view with an animation. The full height is captured from the first size change and
 * the toggle animates between that height and 0. bindFragment has effect only after
 * setHasGps(true), and setWorkoutRun reaches the map only after bindFragment has found the
 * fragment.
 */
package com.pelvivio.aps.runner.ui.widget.workout;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.fragment.app.FragmentManager;

import com.pelvivio.aps.c25k.R;

import app.data.WorkoutSession;

public class WidgetSummary extends AbsWidgetSummary {

    private static final String TAG = WidgetSummary.class.getSimpleName();
    /**
     * Starts true because the enlarge view is shown at its full layout height at first.
     */
    private boolean expanded = true;
    /**
     * Zero until the first size change with a measured enlarge view; until then, toggling animates
     * between 0 and 0.
     */
    private int expandedHeight;
    private View enlargeView;
    private MapFragment mapFragment;

    public WidgetSummary(Context context) {
        this(context, null);
    }

    public WidgetSummary(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetSummary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        findViews();
    }

    private void findViews() {
        enlargeView = findViewById(R.id.view_enlarge);
    }

    @Override
    int getLayoutRes() {
        return R.layout.widget_workout_summary;
    }

    private void onEnlargeClick() {
        animateToggle();
    }

    @Override
    public void bindFragment(FragmentManager sfm) {
        // Without GPS the map fragment is not looked up, and a map fragment with id fragment_map
        // must exist when this runs with GPS on.
        if (!hasGps) {
            return;
        }
        mapFragment = (MapFragment) sfm.findFragmentById(R.id.fragment_map);
        mapFragment.setZoomListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnlargeClick();
            }
        });
    }

    public void animateToggle() {
        // The flag flips before the range is worked out, so it already describes the target state.
        // For example with expandedHeight 600, collapsing animates 600 to 0 over 300 ms.
        expanded = !expanded;
        int endVal = expanded ? expandedHeight : 0;
        int startVal = expanded ? 0 : expandedHeight;

        ValueAnimator animator = ValueAnimator.ofInt(startVal, endVal).setDuration(300);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer height = (Integer) animation.getAnimatedValue();

                // Expanded shows the zoom-out icon and collapsed shows zoom-in; it is set again on
                // every frame.
                mapFragment.setZoomIcon(!expanded);

                ViewGroup.LayoutParams layoutParams = enlargeView.getLayoutParams();
                layoutParams.height = height;
                enlargeView.requestLayout();
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.play(animator);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the first nonzero measurement is kept, so later size changes from the animation
        // itself do not overwrite it.
        if (expandedHeight == 0) {
            expandedHeight = enlargeView.getMeasuredHeight();
        }
    }

    @Override
    public void setWorkoutRun(WorkoutSession workoutRun) {
        // Ignored without GPS or before bindFragment has stored the fragment.
        if (!hasGps) {
            return;
        }

        if (mapFragment != null) {
            mapFragment.setWorkoutRun(workoutRun);
        }
    }
}
