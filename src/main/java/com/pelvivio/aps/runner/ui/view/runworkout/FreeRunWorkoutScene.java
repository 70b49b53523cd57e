/*
 * Drives the free-run screen, which shows only elapsed time, distance and pace, plus an end button
 * that fades and slides in and out. bindViews looks up the views inside the base class's container
 * and measures the actions row once, after its first layout, to get the slide targets. It then
 * applies WorkoutLayoutSpec sizes and calls resumeWork. Values arrive through the overridden
 * setters and update methods, and setPaused moves the end button between the two measured x
 * positions. Pressing the end button disables the buttons and forwards to the presenter's next
 * action.
 */
package com.pelvivio.aps.runner.ui.view.runworkout;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.widget.AutoFitTextView;
import com.pelvivio.aps.runner.utils.ScreenUtils;

import app.data.Workout;

public class FreeRunWorkoutScene extends BaseRunWorkoutScene {

    private AutoFitTextView timesView;
    private TextView distanceView;
    private TextView paceView;

    private View endButton;

    private TextView distanceUnitView;

    /**
     * Both this and slideRange are set by the layout listener in bindViews. Until it runs they
     * stay 0, so a setPaused call before the first layout animates the button to x = 0.
     */
    private int maxSlideX;
    private int slideRange;

    FreeRunWorkoutScene(WorkoutServiceBridge serviceBridge) {
        super(serviceBridge);
    }

    private void toggleRunning() {

        // Disable both buttons so further presses are ignored.
        actionsButton.setEnabled(false);
        endButton.setEnabled(false);

        // Nothing in this class re-enables the buttons after this call.
        presenter.onNextPressed();
    }

    @Override
    void bindViews() {

        // Runs the base binding first; every lookup below is made in the base class's container.
        super.bindViews();

        final ViewGroup controlsLayout = container;

        timesView = controlsLayout.findViewById(R.id.tv_times);

        distanceView = controlsLayout.findViewById(R.id.tv_distance);
        distanceUnitView = controlsLayout.findViewById(R.id.tv_distance_unit);
        paceView = controlsLayout.findViewById(R.id.tv_pace);

        endButton = controlsLayout.findViewById(R.id.btn_run_end);
        // On API 19 and up the end button is hidden by alpha so the fade can bring it in; below
        // that it starts invisible and setPaused makes it visible.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            endButton.setAlpha(0.0f);
        }
        else {
            endButton.setVisibility(View.INVISIBLE);
        }

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRunning();
            }
        });

        final View actionsView = controlsLayout.findViewById(R.id.view_actions);
        actionsView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        // The listener removes itself on its first call, so the slide range is
                        // measured once from the real width. Before API 16 only the older
                        // removeGlobalOnLayoutListener name exists.
                        actionsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else {
                        actionsView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // Example: a 400 px wide actions row at 2x density gives 400 - 144 = 256 for
                    // slideRange and 128 for maxSlideX. These are the shown and hidden x positions
                    // used by setPaused.
                    slideRange = actionsView.getWidth() - ScreenUtils.dpToPx(72);
                    maxSlideX = slideRange / 2;
                }
            });

        WorkoutLayoutSpec layoutSpec = new WorkoutLayoutSpec(activityRef.get());
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
            controlsLayout.findViewById(R.id.layout_actions).getLayoutParams();
        // Changing the params object in place takes effect on the next layout pass.
        lp.topMargin = layoutSpec.freeRunSpace;

        timesView.setTextSizeRange(0, layoutSpec.timeTextSize);

        // Called last, once views, listeners and layout sizes are set.
        resumeWork();
    }

    /**
     * The end button slides in while the workout is paused and out again while it runs.
     */
    @Override
    void setPaused(boolean show) {

        // Calls can arrive before bindViews has run; they are ignored until the end button exists.
        if (endButton == null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            // Below API 19, bindViews hid the button with INVISIBLE, so it is made visible here
            // and the alpha animation then controls what is seen.
            endButton.setVisibility(View.VISIBLE);
        }

        if (show) {
            // x() sets the view's absolute left position in its parent, not a translation, so the
            // targets are the positions measured from the actions row.
            endButton.animate()
                .alpha(1f)
                .x(slideRange)
                .setDuration(300)
                .start();
        }
        else {
            endButton.animate()
                .alpha(0f)
                .x(maxSlideX)
                .setDuration(300)
                .start();
        }
    }

    @Override
    public void setDistance(String distanceText, String resUnitText) {
        distanceView.setText(distanceText);
        distanceUnitView.setText(resUnitText);
    }


    @Override
    public void setPace(String paceText, String resUnitText) {
        paceView.setText(paceText);
    }

    private void setTimes(int elapsedTime) {
        timesView.setText(formatTime(elapsedTime));
    }

    @Override
    public void onWorkoutCompleted(Workout workout,
        boolean isSocial,
        boolean hasIntro,
        boolean showHelp) {
        super.onWorkoutCompleted(workout, isSocial, hasIntro, showHelp);
    }

    @Override
    public void updateTimesWithTimeLeft(
        int completedCount,
        int nextPos,
        int elapsedTime,
        int secondsLeft) {
        // Free run has no progress ring or time-left label, so only the elapsed seconds are used;
        // updateTimes below does the same.
        setTimes(elapsedTime);
    }

    @Override
    public void updateTimes(int exCount, int nextPos, int elapsedTime) {
        setTimes(elapsedTime);
    }

    @Override
    int getLayoutId() {
        return R.layout.scene_run_freerun;
    }
}
