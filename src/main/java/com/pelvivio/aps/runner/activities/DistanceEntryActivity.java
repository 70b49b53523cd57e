/*
 * Lets the user edit the distance logged for one part of a workout using three wheels: whole units
 * from 0 to 19, then tenths and hundredths from 0 to 9, separated by a fixed decimal-point wheel.
 * onCreate finds the workout in the free-run or training plan from the intent indexes and reads
 * the current distance in the user's unit system. It clamps that distance to 0–19.99 and positions
 * the wheels through updateDisplay. saveDistance reads the wheels back, converts miles to
 * kilometres when imperial units are in use, stores and saves the log, and closes with result code
 * 1101.
 */
package com.pelvivio.aps.runner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.UnitSystem;
import com.pelvivio.aps.runner.data.Workout2;
import com.pelvivio.aps.runner.data.WorkoutLog;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kankan.wheel.widget.WheelView;

public class DistanceEntryActivity extends RunnerBaseActivity{
  private static final String TAG = DistanceEntryActivity.class.getSimpleName();
  boolean freeRun;
  private int workoutIndex;
  int workoutDataIndex;
  Workout2 workoutData;
  private double distance;
  private Button setButton;
  ArrayList<TextView> valueTextViews;

  private ArrayList<WheelView> wheelViews;
  private TextView unitText;
  private TextView unitTextFake;

  @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.distance_entry);

        TransparentActionBar actionBar = (TransparentActionBar) findViewById(R.id.transparentActionBar);
        actionBar.setCenterText(R.string.label_edit_distance);
        actionBar.setBackEnabled(true);
        actionBar.hideRightButton();

        Intent launchIntent = getIntent();
        freeRun = launchIntent.getBooleanExtra("EXTRA_FREE_RUN", false);
        // A missing index extra defaults to -1, which fails the check below and closes the screen
        // before any plan lookup.
        workoutIndex = launchIntent.getIntExtra("EXTRA_WORKOUT_INDEX", -1);
        workoutDataIndex = launchIntent.getIntExtra("EXTRA_WORKOUT_DATA_INDEX", -1);
        if (workoutIndex < 0 || workoutDataIndex < 0) {
          Log.e(TAG, "Data incomplete!");
          finish();
          return;
        }
        if (freeRun) {
          workoutData = ((RunnerAndroidApplication) getApplication()).getFreeRunPlan().getWorkout(workoutIndex);
        }else{
          workoutData = ((RunnerAndroidApplication) getApplication()).getTrainingPlan().getWorkout(workoutIndex);
        }

        if (workoutData == null) {
          Log.e(TAG, "Data incomplete!");
          finish();
          return;
        }
        boolean isImperial = UnitSystem.getUnitSystem(this) == UnitSystem.IMPERIAL;
        int requestUnit = isImperial ? 2 : 1;

       distance = workoutData.getQuantity(this, workoutDataIndex, requestUnit, false, 35.0F, 0.0F);

        if (distance < 0) {
          distance = 0;
        }

        // The cap matches the largest wheel reading, 19 on the first wheel and 9 on each decimal
        // wheel; a larger value could not be shown.
        if (distance > 19.99 ) {
          distance = 19.99;
        }
        // Text views and wheels share positions: 0 holds whole units, 1 holds tenths and 2 holds
        // hundredths.
        valueTextViews = new ArrayList<TextView>();
        valueTextViews.add((TextView) findViewById(R.id.text1));
        valueTextViews.add((TextView) findViewById(R.id.text2));
        valueTextViews.add((TextView) findViewById(R.id.text3));

        wheelViews = new ArrayList<WheelView>();
        wheelViews.add((WheelView) findViewById(R.id.wheel1));
        wheelViews.add((WheelView) findViewById(R.id.wheel2));
        wheelViews.add((WheelView) findViewById(R.id.wheel3));

        setButton = (Button) findViewById(R.id.btnSet);


        setupPointWheel();
        setupWheelListeners();
        updateDisplay();

        setButton.setOnClickListener(new SetDistanceClickListener(this));
        unitText = (TextView) findViewById(R.id.textUnit);
        unitTextFake = (TextView) findViewById(R.id.textUnitFake);
        if(isImperial){
          unitText.setText(R.string.util_miles);
          unitTextFake.setText(R.string.util_miles);

        }else{
          unitText.setText(R.string.util_km);
          unitTextFake.setText(R.string.util_km);

        }


    }

  final void saveDistance() {
    WorkoutLog log = workoutData.getLog(workoutDataIndex);

    boolean isImperial = UnitSystem.getUnitSystem(this) == UnitSystem.IMPERIAL;
    if (isImperial) {
     // Imperial wheels hold miles, converted here to kilometres, so the log gets kilometres in
     // both unit systems; for example, 3.10 miles becomes 3.10 × 1609.344 / 1000 = 4.9889664.
     distance = getDistanceFromWheels() * 1609.344 / 1000.0;
    } else {
      distance = getDistanceFromWheels();
    }
    log.setDistance(distance);
    // Derived values are recalculated after setDistance so they use the new distance, and only
    // then is the log saved.
    log.updateCalculatedValues(this, workoutDataIndex, isImperial, 35.0F, 0.0F);
    log.save(this);
    
    Map<String, String> Indexparams = new HashMap<String, String>();
    Indexparams.put("index", String.valueOf(workoutData.getIndex()));
    String trainingPlanId = null;
    if(freeRun){
    trainingPlanId = RunnerAndroidApplication.getInstance().getFreeRunPlan().getPlanId();}
    else{
    trainingPlanId = RunnerAndroidApplication.getInstance().getTrainingPlan().getPlanId();}
	Indexparams.put("trainingPlanId", trainingPlanId);
	FlurryAgent.logEvent("JOURNAL_UPDATE_DISTANCE",Indexparams);
        
    // Result code 1101 is set only on this save path; leaving by back keeps the default result.
    setResult(1101);
    finish();
  }

  private void setupPointWheel() {
    final WheelView pointWheel = (WheelView) findViewById(R.id.wheelPoint);
    wheel.StringArrayWheelAdapter<String> wheelAdapter =
        new wheel.StringArrayWheelAdapter<String>(this, new String[]{"."});
    wheelAdapter.a(R.layout.view_distance_wheel_text);
    wheelAdapter.b(R.id.text);
    pointWheel.setViewAdapter(wheelAdapter);
    pointWheel.setCurrentItem(0);

    // Only the first wheel gets the 0–19 range; the tenths and hundredths wheels get 0–9.
    for (int i = 0; i < wheelViews.size(); i++) {
      if (i == 0) {
        wheelViews.get(i).setViewAdapter(createWheelAdapter(true));
      } else {
        wheelViews.get(i).setViewAdapter(createWheelAdapter(false));
      }
    }
  }

  private void updateDisplay() {
    // Clamping before formatting stops %.2f from rounding up: 19.996 is first cut to 19.99 and
    // formats as 19.99, not 20.00.
    if (distance > 19.99) {
      distance = 19.99;
    }
    // Locale.US guarantees a '.' separator for the indexOf below. Example: 5.678 formats as 5.68,
    // giving 5, 6 and 8; 12.3 formats as 12.30, giving 12, 3 and 0.
    String distanceString = String.format(Locale.US, "%.2f", distance);

    String firstValue = "0";
    String secondValue = "0";
    String thirdValue = "0";

    // The shortest possible string, 0.00, has length 4; anything shorter leaves all three digits
    // at 0.
    if (distanceString != null && distanceString.length() >= 4) {

      int pointIndex = distanceString.indexOf(".");
      if (pointIndex > 0 ) {
        firstValue = distanceString.substring(0, pointIndex);
        secondValue = distanceString.substring(pointIndex + 1, pointIndex + 2);
        thirdValue = distanceString.substring(pointIndex + 2, pointIndex + 3);
      }
    }

    setTextAt(0, firstValue);
    setTextAt(1, secondValue);
    setTextAt(2, thirdValue);

    setWheelIndex(0, Integer.parseInt(firstValue));
    setWheelIndex(1, Integer.parseInt(secondValue));
    setWheelIndex(2, Integer.parseInt(thirdValue));

  }

  private void setTextAt(int index, String text) {
    if (index < valueTextViews.size()) {
      valueTextViews.get(index).setText(text);
    } else {
      Log.w(TAG, "Text index overflow!");
    }
  }

  private void setWheelIndex(int index, int value) {
    // A value outside 0–19 or a position past the third wheel is logged and ignored.
    if (index < wheelViews.size() && value >= 0 && value <= 19) {
      wheelViews.get(index).setCurrentItem(value);
    } else {
      Log.w(TAG, "wheel index overflow or incorrect number!");
    }
  }

  private String getWheelValueString() {
    // Builds text such as 12.30 from wheel items 12, 3 and 0; the item index equals the digit
    // because every adapter range starts at 0.
    return String.format("%s.%s%s",
        wheelViews.get(0).getCurrentItem(), wheelViews.get(1).getCurrentItem(), wheelViews.get(2).getCurrentItem());
  }

  private double getDistanceFromWheels() {
    return Double.valueOf(getWheelValueString());
  }

  private wheel.NumberRangeWheelAdapter createWheelAdapter(boolean isHeader) {
    wheel.NumberRangeWheelAdapter dateTextAdapter;
    if (isHeader) {
      dateTextAdapter =
          new wheel.NumberRangeWheelAdapter(this, 0, 19);
    } else {
      dateTextAdapter =
          new wheel.NumberRangeWheelAdapter(this, 0, 9);
    }
    dateTextAdapter.a(R.layout.view_distance_wheel_text);
    dateTextAdapter.b(R.id.text);
    return dateTextAdapter;
  }
  private void setupWheelListeners() {

    for (int i = 0; i < wheelViews.size(); i++) {
      final int index = i;
      // Each wheel gets its own listener carrying its position, 0 to 2.
      wheelViews.get(i).a(new DistanceWheelListener(this, index));
    }
  }

}
