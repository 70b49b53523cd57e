/*
 * Hosts the chain of popups that follow a workout, driven by a WorkoutPopupPresenter created for
 * this workout index and free-run flag. The presenter is given this view and asked for the first
 * popup in onCreate. The view callbacks launch the completion, goal or badge screens, all with
 * request code 1011. When any of these screens returns, onActivityResult asks the presenter for
 * the next popup. onPopupClosed ends the screen, and onDestroy detaches the presenter.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.badge.BadgeCongratulationActivity;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.education.EducationHost;
import com.pelvivio.runner.dataset.badge.Badge;

import popup.WorkoutPopupPresenter;
import popup.WorkoutPopupPresenterImpl;
import popup.WorkoutPopupView;

public class WorkoutPopupBaseActivity extends RunnerCompatBaseActivity implements WorkoutPopupView, EducationHost
{
    int workoutIndex;
    WorkoutPopupPresenter presenter;
    boolean isFreeRun;

    /**
     * The extras set here are the ones onCreate reads back, with defaults of index 0 and not a
     * free run.
     */
    public static void start(Activity context, int workoutIndex, boolean freeRun)
    {
        Intent intent = new Intent(context, WorkoutPopupBaseActivity.class);
        intent.putExtra("EXTRA_WORKOUT_INDEX", workoutIndex);
        intent.putExtra("EXTRA_IS_FREE_RUN", freeRun);
        context.startActivity(intent);
    }

    private void startForResult(Intent intent)
    {
        startActivityForResult(intent, 1011);
    }

    @Override
    public void onWorkoutComplete()
    {
        Intent intent = new Intent(this, WorkoutCompleteActivity.class);
        intent.putExtra("EXTRA_WORKOUT_INDEX", workoutIndex);
        startForResult(intent);
    }

    @Override
    public String getKey()
    {
        return WorkoutPopupBaseActivity.class.getName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so a screen that was cancelled also advances to the next
        // popup.
        if (requestCode == 1011) {
            presenter.showNextPopup();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_popup_base);

        workoutIndex = getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0);
        isFreeRun = getIntent().getBooleanExtra("EXTRA_IS_FREE_RUN", false);

        presenter = new WorkoutPopupPresenterImpl(this, workoutIndex, isFreeRun);
        presenter.attachView(this);
        presenter.showNextPopup();
    }

    @Override
    public void onDestroy()
    {
        presenter.detach();

        super.onDestroy();
    }

    @Override
    public void onGoalComplete()
    {
        // Passes 1011, the same code onActivityResult checks, so closing the goal screen continues
        // the chain.
        GoalCompleteActivity.start(1011, this, workoutIndex);
    }

    @Override
    public void onBadgeEarned(Badge badge)
    {
        BadgeCongratulationActivity.start(1011, this, badge);
    }

    /**
     * Presenter's signal that no popups remain. finishScreen is given true.
     */
    @Override
    public void onPopupClosed()
    {
        finishScreen(true);
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }
}
