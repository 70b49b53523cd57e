/*
 * Hosts the workout log tab: onCreate sets the tab layout, creates a LogPresenter and attaches it
 * to this activity, and looks up the WorkoutLogsFragment that the layout declares under
 * fragment_logs.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.os.Bundle;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.presenter.LogPresenter;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;

public class TabWorkoutLogActivity extends RunnerCompatBaseActivity {

    private static final String TAG = TabWorkoutLogActivity.class.getSimpleName();

    private LogPresenter presenter;
    private WorkoutLogsFragment logsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_workout_log_layout);

        presenter = new LogPresenter();
        presenter.attach(this);

        logsFragment = (WorkoutLogsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_logs);
    }

    /**
     * Returns the presenter built in onCreate, or null if called before onCreate has run.
     */
    public LogPresenter showUpdatePrompt() {
        return presenter;
    }

}
