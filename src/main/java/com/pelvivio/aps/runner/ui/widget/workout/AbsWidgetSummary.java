/*
 * Abstract summary panel that inflates a layout chosen by each subclass into itself and shows a
 * finished workout's time, distance, calories, notes, a share option and either a map area or a
 * no-map area. The three-argument constructor inflates the layout and caches every child view
 * once, so every setter afterwards writes straight to those cached views. The host passes click
 * listeners in and reads the notes back. setWorkoutRun and bindFragment do nothing here, so a
 * subclass must override them to react to a run or to a fragment manager.
 */
package com.pelvivio.aps.runner.ui.widget.workout;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;

import com.pelvivio.aps.c25k.R;

import app.data.WorkoutSession;

public abstract class AbsWidgetSummary extends LinearLayout {
    /**
     * Set only through setHasGps, and read by subclasses to decide whether to bind the map
     * fragment and forward runs; it stays false until the host calls setHasGps.
     */
    protected boolean hasGps = false;
    private View focusView;
    private View shareOptionView;
    private TextView shareOptionText;
    private ImageView shareOptionIcon;
    private View actionLog;
    private EditText notesEdit;
    private TextView totalTimeText;
    private TextView totalDistanceText;
    private TextView totalDistanceUnitText;
    private TextView caloriesText;
    private TextView caloriesUnitText;
    private View actionEditTotalDistance;
    private View caloriesValueView;
    private View caloriesWeightRequired;
    private View mapLayout;
    private View noMapLayout;

    public AbsWidgetSummary(Context context) {
        this(context, null);
    }

    public AbsWidgetSummary(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every other constructor chains here, so initViews, and with it getLayoutRes, runs inside
     * this super call before a subclass's own field initialisers, so a subclass's getLayoutRes
     * must not read its own fields.
     */
    public AbsWidgetSummary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    /**
     * Package-private, so only subclasses in this package can supply the layout.
     */
    abstract int getLayoutRes();

    protected void initViews(Context context) {
        // Attaches the inflated layout directly to this view, so findViewById below searches the
        // new children.
        inflate(context, getLayoutRes(), this);

        // The layout must contain each id looked up here; a missing one leaves its field null and
        // the matching setter throws on first use.
        focusView = findViewById(R.id.view_focus);
        shareOptionView = findViewById(R.id.view_share_option);
        shareOptionText = findViewById(R.id.tv_share_option);
        shareOptionIcon = findViewById(R.id.iv_share_option);
        actionLog = findViewById(R.id.action_log);
        notesEdit = findViewById(R.id.et_notes);
        totalTimeText = findViewById(R.id.tv_total_time);
        totalDistanceText = findViewById(R.id.tv_total_distance);
        totalDistanceUnitText = findViewById(R.id.tv_total_distance_unit);
        caloriesText = findViewById(R.id.tv_calories);
        caloriesUnitText = findViewById(R.id.tv_calories_unit);

        actionEditTotalDistance = findViewById(R.id.action_total_distance_edit);
        caloriesValueView =  findViewById(R.id.view_value_calories);
        caloriesWeightRequired = findViewById(R.id.tv_calories_weight_required);
        mapLayout = findViewById(R.id.layout_map);
        noMapLayout = findViewById(R.id.layout_no_map);
    }

    public void setWorkoutRun(WorkoutSession workoutRun) {

    }

    public void setTotalDistance(String value, String units) {
        // A null or empty value shows the workout_default_value placeholder instead, while the
        // units are written as given either way.
        String s = TextUtils.isEmpty(value) ? getStringRes(R.string.workout_default_value) : value;
        totalDistanceText.setText(s);
        totalDistanceUnitText.setText(units);
    }

    public String getNotes() {
        return notesEdit.getText().toString();
    }

    public void setActionEditTotalDistanceListener(OnClickListener onEditTotalDistance) {
        actionEditTotalDistance.setOnClickListener(onEditTotalDistance);
    }

    public void setActionEditWeightListener(OnClickListener onEditWeight) {
        caloriesWeightRequired.setOnClickListener(onEditWeight);
    }

    public void setActionLogWorkoutListener(OnClickListener onLogWorkout) {
        actionLog.setOnClickListener(onLogWorkout);
    }

    public void setHasGps(boolean hasGps) {
        this.hasGps = hasGps;
        // Exactly one of the two areas is visible at a time: true shows the map area, false shows
        // the no-map area.
        mapLayout.setVisibility(hasGps ? VISIBLE : GONE);
        noMapLayout.setVisibility(hasGps ? GONE : VISIBLE);
    }

    public void setNotes(String notes) {
        notesEdit.setText(notes);
    }

    public void setTotalTime(String timeFormatted) {
        // A null or empty string shows the workout_default_time_value placeholder.
        totalTimeText.setText(TextUtils.isEmpty(timeFormatted) ?
                getStringRes(R.string.workout_default_time_value) :
                timeFormatted
        );
    }

    public void setCalories(String caloriesFormatted, String units) {
        // An empty value hides the number and shows the weight-required view, whose click goes to
        // the listener from setActionEditWeightListener; for example "250" shows the number and
        // hides the prompt.
        if(TextUtils.isEmpty(caloriesFormatted)) {
            caloriesValueView.setVisibility(GONE);
            caloriesWeightRequired.setVisibility(VISIBLE);
        }else {
            caloriesWeightRequired.setVisibility(GONE);
            caloriesValueView.setVisibility(VISIBLE);

            caloriesText.setText(caloriesFormatted);
        }
        // Units are written in both branches, even while the value view is hidden.
        caloriesUnitText.setText(units);
    }

    public void setShareOption(String text, @DrawableRes int iconRes) {
        shareOptionText.setText(text);
        shareOptionIcon.setImageResource(iconRes);
    }

    private String getStringRes(@StringRes int stringResId) {
        return getResources().getString(stringResId);
    }

    public void hideShareOption() {
        // Passing null also clears any earlier click listener on the share view.
        setShareOptionVisible(false, null);
    }

    public void showShareOption(OnClickListener onShareOption) {
        setShareOptionVisible(true, onShareOption);
    }

    /**
     * Visibility and click listener always change together, so a hidden share view keeps no stale
     * listener.
     */
    private void setShareOptionVisible(boolean visible, OnClickListener listener) {
        shareOptionView.setVisibility(visible ? VISIBLE : GONE);
        shareOptionView.setOnClickListener(listener);
    }

    public void bindFragment(FragmentManager sfm) {

    }
}
