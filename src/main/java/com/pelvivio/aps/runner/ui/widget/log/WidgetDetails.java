/*
 * Provides the GPS variant of the detail panel. It hosts a map fragment inside its layout and can
 * collapse or expand the map area with a height animation. setFragmentManager must be called first
 * to create the fragment. Session and best-run data set before the fragment's view exists are kept
 * in fields and pushed to it by a one-shot lifecycle callback. captureBitmap draws the root view
 * into a bitmap with the edit button hidden.
 */
package com.pelvivio.aps.runner.ui.widget.log;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.presenter.WorkoutRunPresenter;
import com.pelvivio.aps.runner.ui.widget.workout.MapFragment;

import app.data.WorkoutSession;

public class WidgetDetails extends AbsWidgetDetails {
    private final static String TAG = WidgetDetails.class.getSimpleName();
    private View enlargeView;
    private boolean expanded;
    private WorkoutRunPresenter.BestWorkoutRun bestWorkoutRun;
    private WorkoutSession workoutRun;
    private int expandedHeight;
    private BestResultMapFragment nestedMapFragment;

    public WidgetDetails(Context context) {
        this(context, null);
    }

    public WidgetDetails(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetDetails(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The map area starts expanded, so its first measured height is the expanded height used
        // by toggleEnlarge.
        expanded = true;
        // Runs after super has inflated the layout, so the view can be found.
        findViews();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Save expanded height
        if (expandedHeight == 0) {
            expandedHeight = enlargeView.getMeasuredHeight();
        }
    }

    @Override
    public void setBestWorkoutRun(WorkoutRunPresenter.BestWorkoutRun bestWorkoutRun) {
        this.bestWorkoutRun = bestWorkoutRun;
        if (nestedMapFragment != null) {
            nestedMapFragment.setBestRun(bestWorkoutRun);
        }
    }

    @Override
    public void setWorkoutRun(WorkoutSession workoutRun) {
        this.workoutRun = workoutRun;
        if (nestedMapFragment != null) {
            nestedMapFragment.setWorkoutRun(workoutRun);
        }
    }

    @Override
    public void setFragmentManager(FragmentManager fm) {
        // A null manager is ignored and leaves nestedMapFragment null, so setMapCallback and
        // toggleEnlarge would throw.
        if (fm != null) {
            // The callback is registered recursively, so it also sees child fragments; it removes
            // itself after its first successful run.
            fm.registerFragmentLifecycleCallbacks(fragmentCallback, true);
            nestedMapFragment = new BestResultMapFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.nested_map_fragment, nestedMapFragment);
            transaction.commit();
        }
    }

    @Override
    public void setMapCallback(MapFragment.SnapshotListener mapCallback) {
        // Requires setFragmentManager to have created the fragment beforehand.
        nestedMapFragment.takeSnapshot(mapCallback);
    }

    private void findViews() {
        enlargeView = findViewById(R.id.view_enlarge);
    }

    @Override
    public Bitmap captureBitmap() {
        // Hide edit total distance button
        setEditTotalDistanceVisible(false);

        View view = findViewById(R.id.view_root);

        int width = view.getWidth();
        int height = view.getHeight();

        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        // Lays the root out at the origin so that drawing it onto the new canvas starts at (0, 0).
        view.layout(0, 0, view.getRight(), height);

        view.draw(c);

        // Show edit total distance button
        setEditTotalDistanceVisible(true);

        return b;
    }

    private void onEnlargeClick() {
        toggleEnlarge();
    }

    public void toggleEnlarge() {
        // The state is flipped first, so a collapse animates from expandedHeight to 0 and an
        // expand from 0 back up, over 300ms.
        expanded = !expanded;

        int finalValue = expanded ? expandedHeight : 0;
        int initialValue = expanded ? 0 : expandedHeight;
        ValueAnimator valScrollMap = ValueAnimator.ofInt(initialValue, finalValue).setDuration(300);
        valScrollMap.addUpdateListener(animation -> {
            Integer value = (Integer) animation.getAnimatedValue();
            // The zoom icon reflects the new state on every animation frame.
            nestedMapFragment.setZoomIcon(!expanded);
            enlargeView.getLayoutParams().height = value;
            enlargeView.requestLayout();
        });

        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.play(valScrollMap);
        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
        animSetXY.start();
    }

    @Override
    int getLayoutRes() {
        return R.layout.widget_run_details;
    }


    /**
     * Waits until the map fragment is added and a fragment view has been created. It then wires
     * the zoom click to toggleEnlarge and pushes any session or best-run data stored before then.
     * A missing best run defaults to NOT. The callback then unregisters itself so it runs once.
     */
    private FragmentManager.FragmentLifecycleCallbacks fragmentCallback = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            super.onFragmentViewCreated(fm, f, v, savedInstanceState);
            if (nestedMapFragment != null && nestedMapFragment.isAdded()) {
                nestedMapFragment.setZoomListener(v1 -> onEnlargeClick());
                if (workoutRun != null) {
                    nestedMapFragment.setWorkoutRun(workoutRun);
                }
                if (bestWorkoutRun == null) {
                    bestWorkoutRun = WorkoutRunPresenter.BestWorkoutRun.NOT;
                }
                nestedMapFragment.setBestRun(bestWorkoutRun);
                fm.unregisterFragmentLifecycleCallbacks(this);
            }
        }
    };
}
