/*
 * Lets the user edit the comment and smiley rating of one run summary for a workout. The workout
 * comes from the free run plan or the training plan, picked by intent extras, and the summary is
 * the given one or the workout's latest. The comment field and the five smiley buttons are filled
 * from the summary, and the update button writes both back, saves, logs an event and closes.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import model.RunSummary;
import app.data.Workout;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.base.BaseMapActivity;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.utils.DistanceUnit;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The edit dialog activity of user to add his stats about his activity
 */
public class UpdateWorkoutCommentsActivity extends BaseMapActivity {

	private static final String TAG = UpdateWorkoutCommentsActivity.class.getSimpleName();
	private EditText commentsEditText;
  private ArrayList<RadioButton> smileyButtons;
	private Workout workout;
  private int workoutDataIndex;
  private boolean freeRun;

	@Override
	protected int getLayoutId() {
		return R.layout.update_workout_comments_layout;
	}

	@Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The extras choose the plan, workout and run summary; a missing workout index falls back to
    // workout 0.
    freeRun = getIntent().getBooleanExtra("EXTRA_FREE_RUN", false);
    if (freeRun) {
      workout = ((RunnerAndroidApplication) getApplication()).getFreeRunPlan().getWorkout(
          getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0));
    } else {
      workout = ((RunnerAndroidApplication) getApplication()).getTrainingPlan().getWorkout(
          getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0));
    }
    
    workoutDataIndex = getIntent().getIntExtra("EXTRA_WORKOUTDATA_INDEX", -1);
    // -1 means no summary index was passed, so the workout's latest run is edited.
    if (workoutDataIndex == -1) {
      
      workoutDataIndex = workout.getLatestRunIndex();
    }
	  
	  TransparentActionBar actionBar = (TransparentActionBar) findViewById(R.id.transparentActionBar);
    actionBar.setCenterText(R.string.log_complete_label_update);
    actionBar.setBackButtonVisible(true);
    actionBar.hideRightButton();

	  // Fills the comment field, workout name and run date; it needs workout and workoutDataIndex
	  // set above.
	  setUpMapIfNeeded();

	  // Set up the comments field and the smiley rating buttons
    commentsEditText = (EditText) findViewById(R.id.editTextComments);
    
    smileyButtons = new ArrayList<RadioButton>();
    smileyButtons.add((RadioButton)findViewById(R.id.radioSmiley1));
    smileyButtons.add((RadioButton)findViewById(R.id.radioSmiley2));
    smileyButtons.add((RadioButton)findViewById(R.id.radioSmiley3));
    smileyButtons.add((RadioButton)findViewById(R.id.radioSmiley4));
    smileyButtons.add((RadioButton)findViewById(R.id.radioSmiley5));
    
    // The stored rating is clamped to a button index, so 7 checks the fifth smiley and -1 checks
    // the first.
    smileyButtons.get(Math.max(0, Math.min(4, workout.getRunSummary(workoutDataIndex).getRating()))).setChecked(true);
    for (int i=0; i<smileyButtons.size(); i++) {
      final int smiley = i;
      // Checking a smiley unchecks the other four, so at most one stays checked.
      smileyButtons.get(i).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            for (int j=0; j<smileyButtons.size(); j++) { 
              if (j != smiley) {
                smileyButtons.get(j).setChecked(false);
              }
            }
          }
        }
      });
    }

    Button buttonUpdate = (Button) findViewById(R.id.buttonLogUpdate);
    buttonUpdate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        boolean isRunningImpUnit = DistanceUnit.fromPreferences(UpdateWorkoutCommentsActivity.this) == DistanceUnit.imperial;

        RunSummary ws = workout.getRunSummary(workoutDataIndex);
        
        String comments = commentsEditText.getText().toString().trim();
        
        // Text that is empty after trimming is not saved; generated comments are written instead,
        // using the unit preference and the values 35.0f and 0f.
        if(comments.length() > 0) {
        	ws.setComments(comments);
        } else {
          ws.generateComments(UpdateWorkoutCommentsActivity.this, isRunningImpUnit, 35.0f, 0f);
        }
        
        // The rating saved is the index of the checked smiley, from 0 to 4.
        ws.setRating(hasLocationPermission());
        ws.save(UpdateWorkoutCommentsActivity.this);

        // Flurrs
        Map<String, String> params = new HashMap<String, String>();
        // The event records the workout index and the id of whichever plan the workout came from.
        params.put("index", String.valueOf(workout.getIndex()));
        params.put("trainingPlanId",
            freeRun ? RunnerAndroidApplication.getInstance().getFreeRunPlan().getId()
                : RunnerAndroidApplication.getInstance().getTrainingPlan().getId());
        FlurryAgent.logEvent("JOURNAL_UPDATE_DISTANCE", params);
        
        UpdateWorkoutCommentsActivity.this.finish();
      }
    });
	}

  /**
   * Returns the index of the first checked smiley, or 0 when none is checked or the list is
   * missing or empty.
   */
  private int hasLocationPermission() {

    if (smileyButtons == null || smileyButtons.size() == 0) {
      return 0;
    }
    
    for (int i=0; i<smileyButtons.size(); i++) { 
      if (smileyButtons.get(i).isChecked()) {
        return i;
      } 
   }    
   
    return 0;
  }

  private void setUpMapIfNeeded() {
	  
	// Fill in the comments, workout name and date
    commentsEditText = (EditText) findViewById(R.id.editTextComments);
    

    RunSummary it = workout.getRunSummary(workoutDataIndex);
      // Generated comments show as an empty field, unless the run has distance but no positive
      // duration; then the stored comments are shown. A run with 3.2 distance and 0 duration shows
      // its text.
      if (it.hasGeneratedComments(this) && !(it.getDistance() > 0.0 && it.getDuration() <= 0.0)) {
        commentsEditText.setText("");
      } else {
        commentsEditText.setText(it.getComments()); 
      }

    ((TextView) findViewById(R.id.textViewWorkoutName)).setText(workout.getName());
    ((TextView) findViewById(R.id.textViewWorkoutDate)).setText(
            DateFormat.getDateFormat(this).format(it.getDate()));    	
    
  }
}
