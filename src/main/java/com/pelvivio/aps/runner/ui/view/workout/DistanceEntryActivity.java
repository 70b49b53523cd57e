/*
 * Lets the user enter a workout distance on three wheels: a whole part from 0 to 19 and two
 * decimal digits. The wheels are prefilled from the session's stored distance, clamped to 0–19.99
 * in the user's preferred unit. The static starters pack plan indices and flags into intent
 * extras. onCreate reads them back, finds the session in the free-run or default plan, and builds
 * the wheels. The set button may first ask for confirmation, then submitDistance saves the value
 * and logs it. Afterwards it either opens the summary (treadmill mode) or returns result 1101. The
 * video player widget is driven by every lifecycle callback.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.widget.VideoPlayerWidget;
import com.pelvivio.aps.runner.ui.widget.wheel.OnWheelChangedListener;
import com.pelvivio.aps.runner.ui.widget.wheel.WheelView;
import com.pelvivio.aps.runner.utils.DistanceUnit;
import com.alphamovie.lib.AlphaMovieView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import wheeladapter.NumberWheelAdapter;
import wheeladapter.StringWheelAdapter;

import app.data.WorkoutSession;
import app.data.WorkoutUserData;

public class DistanceEntryActivity extends RunnerCompatBaseActivity {

    private static final String TAG = DistanceEntryActivity.class.getSimpleName();

    private static final String EXTRA_WORKOUT_INDEX = "EXTRA_WORKOUT_INDEX";

    private static final String EXTRA_WORKOUT_DATA_INDEX = "EXTRA_WORKOUT_DATA_INDEX";

    private static final String EXTRA_TREADMILL_MODE = "EXTRA_TREADMILL_MODE";

    private static final String EXTRA_RUN_ANIMATION = "EXTRA_RUN_ANIMATION";

    private static final String EXTRA_FREE_RUN = "EXTRA_FREE_RUN";

    private static final String EXTRA_USING_TRAINER_BG = "EXTRA_USING_TRAINER_BG";

    private View setButton;

    private TextView unitView;

    private WorkoutSession workout;

    private boolean freeRun;

    private int workoutIndex;

    private int workoutDataIndex;

    private TextView gpsFailedView;

    private boolean treadmillMode;

    private VideoPlayerWidget videoPlayer;

    private boolean runAnimation;

    /**
     * Holds the prefill value in the display unit while the wheels are built. submitDistance later
     * overwrites it with the value actually stored.
     */
    private double distance;

    /**
     * Labels that mirror each wheel. They are index-aligned with wheelViews (0 whole part, 1
     * tenths, 2 hundredths).
     */
    private ArrayList<TextView> valueViews;

    private View.OnClickListener setClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            WorkoutUserData stats = workout.getStats();

            // Confirmation is needed only when all of these hold: not a free run, not treadmill, a
            // positive GPS distance exists, and the entered distance is still negative. In every
            // other case the value is submitted at once.
            if (!freeRun && stats.getGpsDistance() > 0 &&
                    stats.getEnteredDistance() < 0 && !treadmillMode) {

                AlertDialog.Builder builder = new AlertDialog.Builder(DistanceEntryActivity.this);
                builder.setMessage(R.string.dialog_eras_stats_label)
                        .setCancelable(false)
                        .setPositiveButton(R.string.dialog_eras_stats_repeat,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        submitDistance();
                                    }
                                })
                        .setNegativeButton(R.string.dialog_eras_stats_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.setTitle(R.string.dialog_eras_stats_title);
                alert.show();
            } else {
                submitDistance();
            }
        }
    };

    /**
     * Wheel order matters: getWheelText and updateWheelsFromDistance treat position 0 as the whole
     * part and positions 1 and 2 as decimal digits.
     */
    private ArrayList<WheelView> wheelViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distance_entry);

        treadmillMode = getIntent().getBooleanExtra(EXTRA_TREADMILL_MODE, false);
        runAnimation = getIntent().getBooleanExtra(EXTRA_RUN_ANIMATION, false);
        freeRun = getIntent().getBooleanExtra(EXTRA_FREE_RUN, false);
        // The -1 defaults make a missing extra fail the range check below.
        workoutIndex = getIntent().getIntExtra(EXTRA_WORKOUT_INDEX, -1);
        workoutDataIndex = getIntent().getIntExtra(EXTRA_WORKOUT_DATA_INDEX, -1);

        if (workoutIndex < 0 || workoutDataIndex < 0) {
            Log.e(TAG, "Data incomplete!");
            finish();
        }
        // workoutDataIndex goes to findSessionById, so it is treated as a session id rather than a
        // list position.
        if (freeRun) {
            workout = ((RunnerAndroidApplication) getApplication())
                    .getFreeRunPlan().getWeek(workoutIndex).findSessionById(workoutDataIndex);
        }
        else {
            workout = ((RunnerAndroidApplication) getApplication())
                    .getDefaultTrainingPlan().getWeek(workoutIndex).findSessionById(workoutDataIndex);
        }
        // finish() only queues the close, so return here before the code below dereferences workout.
        if (workout == null) {
            Log.e(TAG, "Data incomplete!");
            finish();
            return;
        }

        boolean imperial = DistanceUnit.fromPreferences(this) == DistanceUnit.imperial;
        // unit code: 2 for miles, 1 for kilometres
        distance = workout.getDistanceInUnit(this, imperial ? 2 : 1, false, 35.0f, 0.0f);
        // The whole-part wheel tops out at 19 and there are only two decimal wheels, so 0–19.99 is
        // the only range the wheels can show. For example, 23.4 becomes 19.99 and the wheels show
        // 19, 9, 9.
        if (distance < 0) {
            distance = 0;
        }
        if (distance > 19.99) {
            distance = 19.99;
        }

        valueViews = new ArrayList<>();
        valueViews.add((TextView) findViewById(R.id.text1));
        valueViews.add((TextView) findViewById(com.facebook.R.id.text2));
        valueViews.add((TextView) findViewById(R.id.text3));

        wheelViews = new ArrayList<>();
        wheelViews.add((WheelView) findViewById(R.id.wheel1));
        wheelViews.add((WheelView) findViewById(R.id.wheel2));
        wheelViews.add((WheelView) findViewById(R.id.wheel3));

        setButton = findViewById(R.id.btnSet);

        // Adapters are installed before the listeners and before updateWheelsFromDistance selects
        // items, so the chosen indices fall inside the 0–19 and 0–9 item ranges.
        setupWheels();
        setupWheelListeners();
        updateWheelsFromDistance();

        setButton.setOnClickListener(setClickListener);

        unitView = findViewById(R.id.textUnit);

        if (imperial) {
            unitView.setText(R.string.util_miles);
        }
        else {
            unitView.setText(R.string.util_km);
        }

        View closeView = findViewById(R.id.text_view_left);
        View doneButton = findViewById(R.id.text_view_right);
        // In treadmill mode the done button opens the summary without saving a distance. Otherwise
        // the close button finishes with no result set.
        if (treadmillMode) {
            doneButton.setOnClickListener(v -> {
                openSummary();
            });
            doneButton.setVisibility(View.VISIBLE);
        }
        else {
            closeView.setOnClickListener(v -> {
                finish();
            });
            closeView.setVisibility(View.VISIBLE);
        }

        gpsFailedView = findViewById(R.id.text_view_gps_failed);
        // The GPS-failed message stays visible only in treadmill mode.
        if (!treadmillMode) {
            gpsFailedView.setVisibility(View.GONE);
        }

        videoPlayer = new VideoPlayerWidget();
        videoPlayer.attachView((AlphaMovieView) findViewById(R.id.movie_view));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            videoPlayer.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoPlayer.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.onResume();
        // The flag is cleared before playing, so the animation runs on the first resume only and
        // not after every return from the background.
        if (runAnimation) {
            runAnimation = false;
            videoPlayer.playAnimation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        videoPlayer.onStart();
    }

    @Override
    protected void onStop() {
        videoPlayer.onStop();
        super.onStop();
    }

    /**
     * The caller receives result code 1101 once a distance is submitted outside treadmill mode.
     */
    public static void startForResult(Activity context, int workoutIndex, int dayIndex, boolean freeRun,
                                      boolean trainerBg, int requestCode) {
        Intent intent = createIntent(context, workoutIndex, dayIndex, freeRun, trainerBg);
        context.startActivityForResult(intent, requestCode);
    }

    public static void startFromFragment(Fragment fragment, int workoutIndex, int dayIndex, boolean freeRun,
                                         boolean trainerBg, int requestCode) {
        Intent intent = createIntent(fragment.getActivity(), workoutIndex, dayIndex, freeRun, trainerBg);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts without a result because treadmill mode ends by opening the summary screen instead of
     * returning to the caller.
     */
    public static void startTreadmill(Activity context, int workoutIndex, int dayIndex, boolean freeRun,
                                      boolean trainerBg, boolean runAnimation) {
        Intent intent = createIntent(context, workoutIndex, dayIndex, freeRun, trainerBg);
        intent.putExtra(EXTRA_TREADMILL_MODE, true);
        intent.putExtra(EXTRA_RUN_ANIMATION, runAnimation);
        context.startActivity(intent);
    }

    /**
     * dayIndex is stored under EXTRA_WORKOUT_DATA_INDEX, which onCreate reads back as the session
     * id.
     */
    private static Intent createIntent(Activity context, int workoutIndex, int dayIndex,
                                       boolean freeRun, boolean trainerBg) {
        Intent intent = new Intent(context, DistanceEntryActivity.class);
        intent.putExtra(EXTRA_WORKOUT_INDEX, workoutIndex);
        intent.putExtra(EXTRA_WORKOUT_DATA_INDEX, dayIndex);
        intent.putExtra(EXTRA_FREE_RUN, freeRun);
        intent.putExtra(EXTRA_USING_TRAINER_BG, trainerBg);

        return intent;
    }

    /**
     * Reads the wheels, saves the value into the session stats, then logs the week index and plan
     * id. Example: wheels 3, 1, 2 with imperial units give 3.12 × 1609.344 / 1000 ≈ 5.021, which
     * is stored. In metric, 3.12 is stored as is.
     */
    private void submitDistance() {
        WorkoutUserData workoutUserData = workout.getStats();
        boolean imperial = DistanceUnit.fromPreferences(this) == DistanceUnit.imperial;
        if (imperial) {
            // miles to kilometres
            distance = getDistance() * 1609.344 / 1000;
        }
        else {
            distance = getDistance();
        }
        workoutUserData.setEnteredDistance(distance);

        // The comments are rebuilt with the imperial flag after the new distance is set, and only
        // then saved. Updating after save would leave the saved comments stale.
        workoutUserData.updateComments(this, imperial, 35.0f, 0.0f);
        workoutUserData.save(this);

        Map<String, String> params = new HashMap<>();
        params.put("index", String.valueOf(workoutIndex));
        String planId = freeRun
                ? RunnerAndroidApplication.getInstance().getFreeRunPlan().getId()
                : RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getId();
        params.put("trainingPlanId", planId);

        FlurryAgent.logEvent("JOURNAL_UPDATE_DISTANCE", params);

        if (treadmillMode) {
            openSummary();
        }
        else {
            // 1101 is the result code that callers of startForResult receive after a submitted
            // distance.
            setResult(1101);
            finish();
        }
    }

    private void openSummary() {
        // Finishing after starting the summary means Back from the summary does not return to this
        // screen.
        WorkoutSummaryActivity.start(this, workout.getWeekNumber(), freeRun);
        finish();
    }

    /**
     * Parses the wheel text, for example "12.05" gives 12.05. The value is in the unit the wheels
     * were displayed in.
     */
    private double getDistance() {
        String distanceString = getWheelText();

        return Double.valueOf(distanceString);
    }

    /**
     * Each wheel's current item index is used directly as its digit. Example: items 12, 0, 5
     * produce "12.05". The %s integers contain no separators, so the default locale cannot change
     * the text.
     */
    private String getWheelText() {

        String text = String.format("%s.%s%s", wheelViews.get(0).getCurrentItem(),
                wheelViews.get(1).getCurrentItem(),
                wheelViews.get(2).getCurrentItem());

        return text;
    }

    /**
     * The middle "." wheel has a single item and only shows the decimal point between the whole
     * and decimal wheels. It is never read.
     */
    private void setupWheels() {
        WheelView wheelPoint = findViewById(R.id.wheelPoint);
        StringWheelAdapter<String> wheelWrapper = new StringWheelAdapter<String>(this, new String[]{"."});
        wheelWrapper.setItemLayout(R.layout.view_distance_wheel_text);
        wheelWrapper.setItemTextId(com.facebook.R.id.text);
        wheelPoint.setViewAdapter(wheelWrapper);
        wheelPoint.setCurrentItem(0);

        for (int i = 0; i < wheelViews.size(); i++) {
            if (i == 0) {
                wheelViews.get(i).setViewAdapter(createWheelAdapter(true));
            }
            else {
                wheelViews.get(i).setViewAdapter(createWheelAdapter(false));
            }
        }
    }

    /**
     * Reading indices as digits in getWheelText relies on both ranges starting at 0. The first
     * wheel allows 0–19, and the decimal wheels allow 0–9.
     */
    private NumberWheelAdapter createWheelAdapter(boolean first) {
        NumberWheelAdapter wheelArrayAdapter;
        if (first) {
            wheelArrayAdapter = new NumberWheelAdapter(this, 0, 19);
        }
        else {
            wheelArrayAdapter = new NumberWheelAdapter(this, 0, 9);
        }
        wheelArrayAdapter.setItemLayout(R.layout.view_distance_wheel_text);
        wheelArrayAdapter.setItemTextId(com.facebook.R.id.text);

        return wheelArrayAdapter;
    }

    private void updateWheelsFromDistance() {
        // Clamping before formatting stops rounding from producing a whole part the first wheel
        // cannot show. For example, 19.996 would otherwise format as "20.00".
        if (distance > 19.99) {
            distance = 19.99;
        }
        // Locale.US guarantees a '.' separator, so indexOf below finds it whatever the device
        // locale.
        String distanceString = String.format(Locale.US, "%.2f", distance);

        String firstValue = "0";
        String secondValue = "0";
        String thirdValue = "0";

        // The shortest "%.2f" output is "0.00", four characters. Anything shorter, or text without
        // a point, leaves all three digits at "0".
        if (distanceString != null && distanceString.length() >= 4) {
            int pointIndex = distanceString.indexOf(".");
            if (pointIndex > 0) {
                firstValue = distanceString.substring(0, pointIndex);
                secondValue = distanceString.substring(pointIndex + 1, pointIndex + 2);
                // Example: 7.456 formats as "7.46" and splits into "7", "4", "6". The value 19.99
                // splits into "19", "9", "9".
                thirdValue = distanceString.substring(pointIndex + 2, pointIndex + 3);
            }
        }
        setValueText(0, firstValue);
        setValueText(1, secondValue);
        setValueText(2, thirdValue);

        setWheelIndex(0, Integer.parseInt(firstValue));
        setWheelIndex(1, Integer.parseInt(secondValue));
        setWheelIndex(2, Integer.parseInt(thirdValue));
    }

    private void setValueText(int index, String value) {
        if (index < valueViews.size()) {
            valueViews.get(index).setText(value);
        }
        else {
            Log.w(TAG, "Text index overflow!");
        }
    }

    /**
     * The 0–19 check is shared by all wheels. Decimal digits never exceed 9, so only the first
     * wheel can reach the upper bound.
     */
    private void setWheelIndex(int index, int value) {
        if (index < wheelViews.size() && value >= 0 && value <= 19) {
            wheelViews.get(index).setCurrentItem(value);
        }
        else {
            Log.w(TAG, "wheel index overflow or incorrect number!");
        }
    }

    private void setupWheelListeners() {
        for (int i = 0; i < wheelViews.size(); i++) {
            // The loop variable is copied into a final local so the anonymous listener can capture
            // it. Each listener then updates only its own label.
            final int index = i;
            wheelViews.get(i).addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int previousItemIndex, int currentItemIndex) {
                    // The label shows the new item index as the digit, keeping it in step with
                    // what getWheelText will read.
                    valueViews.get(index).setText(String.valueOf(currentItemIndex));
                }
            });
        }
    }
}
