/*
 * Shows a workout post's name, distance, elapsed time and pace as text, switching between mile and
 * kilometre units from the user's stored distance preference. init inflates the layout and caches
 * the five text views, and setWorkout fills them each time a post is bound. Distance is shown to
 * one decimal place, and time and pace as two-digit minutes and seconds. All formatting uses
 * Locale.US, so the decimal separator is always a dot.
 */
package com.pelvivio.aps.runner.ui.view.community.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.feed.PostWorkout;
import com.pelvivio.aps.runner.utils.DistanceConverter;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import java.util.Locale;

public class ViewPostContentWorkout extends LinearLayout {

    private Context context;
    private TextView nameView;
    private TextView distanceView;
    private TextView distanceUnitView;
    private TextView timeView;
    private TextView paceView;

    public ViewPostContentWorkout(Context context) {
        super(context);
        init(context);
    }

    public ViewPostContentWorkout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * A null workout leaves the previous values in place.
     */
    public void setWorkout(final PostWorkout workout) {
        if (workout == null) {
            return;
        }

        nameView.setText(workout.getWorkoutName());

        // The preference is read on every bind, so changing the unit setting takes effect the next
        // time a post is bound.
        DistanceUnit distanceUnit = DistanceUnit.fromPreferences(getContext());
        boolean isImperial = (distanceUnit == DistanceUnit.imperial);

        String unitString = (isImperial) ? getContext().getString(R.string.info_distance_unit_mile) : getContext()
                .getString(R.string.info_distance_unit_km);
        distanceUnitView.setText(unitString);
        // The stored distance is in meters. It is converted to the chosen unit and then rounded by
        // %.1f, so 5000 m in metric shows as "5.0".
        double distance = DistanceConverter.fromMeters(isImperial, workout.getDistance());
        distanceView.setText(String.format(Locale.US, "%.1f", distance));

        // The duration is in milliseconds and is truncated to whole seconds. For example, 125000
        // ms gives 125 s, shown as "02:05". Minutes are not wrapped at 60, so 3725 s shows as
        // "62:05".
        long seconds = workout.getDuration() / 1000;
        timeView.setText(String.format(Locale.US, "%02d:%02d", (int) (seconds / 60), (int) (seconds - (seconds / 60)
                                                                                                 * 60)));

        // The pace is converted according to the unit setting and is then treated as seconds when
        // split into minutes and seconds.
        double pace = DistanceConverter.toMeters(isImperial, workout.getPace());
        // check for invalid numbers
        if (pace >= 60000 || pace < 0.005) {
            // Out-of-range values fall back to zero time rather than showing a huge or near-zero
            // figure.
            paceView.setText("00:00");
        }
        else {
            // The remainder is taken on the double and then truncated. For example, 330.4 gives 5
            // minutes and 30.4 seconds, shown as "05:30".
            paceView.setText(String.format(Locale.US, "%02d:%02d", (int) (pace / 60), (int) (pace % 60)));
        }
    }

    /**
     * Must run before setWorkout, because it caches the views that setWorkout writes to.
     */
    private void init(Context context) {
        this.context = context;
        inflate(context, R.layout.view_post_content_workout, this);
        setOrientation(LinearLayout.VERTICAL);

        nameView = findViewById(R.id.textViewWorkoutName);
        distanceView = findViewById(R.id.textViewWorkoutDistance);
        distanceUnitView = findViewById(R.id.textViewWorkoutDistanceUnit);
        timeView = findViewById(R.id.textViewWorkoutTime);
        paceView = findViewById(R.id.textViewWorkoutPace);
    }
}
