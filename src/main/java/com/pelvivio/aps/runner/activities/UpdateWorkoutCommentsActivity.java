/*
 * Lets the user edit the comments and mood rating of one logged run, taken either from the
 * free-run plan or from the training plan, chosen by an intent flag. onCreate resolves the workout
 * and log index, fills the fields through setupMap, checks the stored smiley and attaches the
 * change and save listeners. showUpdateDialog reports which smiley is currently checked.
 */
package com.pelvivio.aps.runner.activities;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.Workout2;
import com.pelvivio.aps.runner.data.WorkoutLog;
import com.pelvivio.aps.runner.views.TransparentActionBar;

import java.util.ArrayList;

public class UpdateWorkoutCommentsActivity extends BaseMapActivity {
    private static final String TAG = UpdateWorkoutCommentsActivity.class.getSimpleName();

    Workout2 workout;
    int workoutDataIndex;

    EditText commentsField;

    ArrayList<RadioButton> smileyButtons;

    boolean freeRun;

    @Override
    protected int getContentLayoutId() {
        return R.layout.update_workout_comments_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        freeRun = getIntent().getBooleanExtra("EXTRA_FREE_RUN", false);
        if (freeRun) {
            // Both plans use EXTRA_WORKOUT_INDEX, which defaults to 0 when it is absent.
            workout = ((RunnerAndroidApplication) getApplication()).getFreeRunPlan().getWorkout(getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0));
        } else {
            workout = ((RunnerAndroidApplication) getApplication()).getTrainingPlan().getWorkout(getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0));
        }

        // use the log index if passed in, otherwise take it from the workout
        workoutDataIndex = getIntent().getIntExtra("EXTRA_WORKOUTDATA_INDEX", -1);
        if (workoutDataIndex == -1) {
            // Without an explicit log index, the workout's log count is used as the index.
            workoutDataIndex = workout.getLogCount();
        }

        TransparentActionBar actionBar = (TransparentActionBar) findViewById(R.id.transparentActionBar);
        actionBar.setCenterText(R.string.log_complete_label_update);
        actionBar.setBackVisible(true);
        actionBar.setup();

        // setupMap depends on workout and workoutDataIndex, so it has to run after they are set.
        setupMap();

        commentsField = (EditText) findViewById(R.id.editTextComments);

        smileyButtons = new ArrayList<RadioButton>();
        smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley1));
        smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley2));
        smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley3));
        smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley4));
        smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley5));
        // The stored smiley is clamped to the five buttons. For example, 7 checks button 4 and -1
        // checks button 0. It is checked before the listeners are attached below, so this initial
        // state does not reach SmileyCheckedListener.
        smileyButtons.get(Math.max(0, Math.min(4, workout.getLog(workoutDataIndex).getSmiley()))).setChecked(true);

        for (int i = 0; i < smileyButtons.size(); i++) {
            smileyButtons.get(i).setOnCheckedChangeListener(new SmileyCheckedListener(this, i));
        }
        ((Button) findViewById(R.id.buttonLogUpdate)).setOnClickListener(new LogUpdateClickListener(this));
    }

    /**
     * Returns the index of the first checked smiley, or 0 when none is checked or the buttons are
     * not yet built.
     */
    final int showUpdateDialog() {
        if (smileyButtons != null && smileyButtons.size() > 0) {
            for (int i = 0; i < smileyButtons.size(); i++) {
                if (smileyButtons.get(i).isChecked()) {
                    return i;
                }
            }
        }
        return 0;
    }

    private void setupMap() {

        commentsField = (EditText) findViewById(R.id.editTextComments);

        WorkoutLog log = workout.getLog(workoutDataIndex);
        // Stored comments are shown for a non-empty log, or for one with distance but no time.
        // Otherwise the field starts blank.
        if (!log.isEmptyLog(this) || (log.getDistanceValue() > 0 && log.getTimeValue() <= 0)) {
            commentsField.setText(log.getComments());
        } else {
            commentsField.setText("");
        }
        ((TextView) findViewById(R.id.textViewWorkoutName)).setText(workout.getName());
        ((TextView) findViewById(R.id.textViewWorkoutDate)).setText(DateFormat.getDateFormat(this).format(log.getDate()));
    }

}
