/*
 * Provides the shared base for the workout detail panels. It inflates a layout chosen by the
 * subclass and binds its distance, time, calories, pace, notes and like/comment views. Callers
 * then push preformatted strings and units through the setters. Empty values fall back to
 * placeholder strings. Subclasses supply the layout, a bitmap capture, and optional map, fragment
 * and best-run handling through the overridable hooks.
 */
package com.pelvivio.aps.runner.ui.widget.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.presenter.WorkoutRunPresenter;
import com.pelvivio.aps.runner.ui.widget.workout.MapFragment;
import com.pelvivio.aps.runner.utils.BitmapHelper;

import app.data.WorkoutSession;

public abstract class AbsWidgetDetails extends LinearLayout {
    private TextView totalDistance;
    private TextView totalDistanceUnit;
    private ImageView editTotalDistanceButton;
    private TextView totalRunDistance;
    private TextView totalRunDistanceUnit;
    private TextView totalWalkDistance;
    private TextView totalWalkDistanceUnit;
    private TextView totalTime;
    private TextView calories;
    private TextView caloriesUnit;
    private View caloriesValueView;
    private View caloriesWeightRequiredView;
    private TextView avgPace;
    private TextView avgPaceUnit;
    private TextView avgRunPace;
    private TextView avgRunPaceUnit;
    private TextView avgWalkPace;
    private TextView avgWalkPaceUnit;
    private TextView notes;
    private TextView likeNumber;
    private TextView commentNumber;
    private View likeAction;
    private View commentAction;

    public AbsWidgetDetails(Context context) {
        this(context, null);
    }

    public AbsWidgetDetails(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initViews runs inside the constructor, so getLayoutRes is called before any subclass field
     * initializers or constructor bodies run; getLayoutRes must return a constant and not depend
     * on subclass state.
     */
    public AbsWidgetDetails(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    protected void initViews(Context context) {
        // Passing this as the root attaches the inflated children directly to this LinearLayout,
        // which is what lets the findViewById calls below find them.
        inflate(context, getLayoutRes(), this);

        // Every subclass layout must contain all of these ids; a missing id leaves the field null,
        // and the matching setter then throws a NullPointerException when it is called.
        totalDistance = findViewById(R.id.tv_total_distance);
        totalDistanceUnit = findViewById(R.id.tv_total_distance_unit);
        editTotalDistanceButton = findViewById(R.id.action_total_distance_edit);
        totalRunDistance = findViewById(R.id.tv_total_run_distance);
        totalRunDistanceUnit = findViewById(R.id.tv_total_run_distance_unit);
        totalWalkDistance = findViewById(R.id.tv_total_walk_distance);
        totalWalkDistanceUnit = findViewById(R.id.tv_total_walk_distance_unit);
        totalTime = findViewById(R.id.tv_total_time);
        calories = findViewById(R.id.tv_calories);
        caloriesUnit = findViewById(R.id.tv_calories_unit);
        caloriesValueView = findViewById(R.id.view_value_calories);
        caloriesWeightRequiredView = findViewById(R.id.tv_calories_weight_required);
        avgPace = findViewById(R.id.tv_avg_pace);
        avgPaceUnit = findViewById(R.id.tv_avg_pace_unit);
        avgRunPace = findViewById(R.id.tv_avg_run_pace);
        avgRunPaceUnit = findViewById(R.id.tv_avg_run_pace_unit);
        avgWalkPace = findViewById(R.id.tv_avg_walk_pace);
        avgWalkPaceUnit = findViewById(R.id.tv_avg_walk_pace_unit);
        notes = findViewById(R.id.tv_notes);
        likeNumber = findViewById(R.id.tv_like_number);
        commentNumber = findViewById(R.id.tv_comment_number);
        likeAction = findViewById(R.id.action_like);
        commentAction = findViewById(R.id.action_comment);

        // Tints the edit icon with the current trainer theme's highlight color, so the icon
        // follows the trainer chosen in the application at inflation time.
        int colorResId = RunnerAndroidApplication.getInstance().getTrainer().getTheme().getHighlightColor();
        int color = ContextCompat.getColor(RunnerAndroidApplication.getInstance(), colorResId);
        Bitmap editBitmap = BitmapFactory.decodeResource(RunnerAndroidApplication.getInstance().getResources(), R.drawable.ic_edit_base);
        BitmapHelper.applyTintToView(editBitmap, editTotalDistanceButton, color);
    }

    /**
     * Empty default; WidgetDetails overrides it to forward the session to its map fragment.
     */
    public void setWorkoutRun(WorkoutSession workoutRun) {

    }

    /**
     * Empty default; subclasses override it to show a best-result badge or map marker.
     */
    public void setBestWorkoutRun(WorkoutRunPresenter.BestWorkoutRun bestWorkoutRun) {

    }

    /**
     * Indicates if the edit total distance button is visible or not.
     *
     * @param visible true, for visible, false otherwise.
     */
    public void setEditTotalDistanceVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the button's space, so hiding it for a capture does not
        // shift the surrounding layout.
        editTotalDistanceButton.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setPace(String pace, String unit) {
        // TextUtils.isEmpty is true for both null and "", so either shows the time placeholder
        // instead of a blank field.
        avgPace.setText(TextUtils.isEmpty(pace) ? getStringRes(R.string.workout_default_time_value) : pace);
        avgPaceUnit.setText(unit);
    }

    public void setRunPace(String pace, String unit) {
        avgRunPace.setText(TextUtils.isEmpty(pace) ? getStringRes(R.string.workout_default_time_value) : pace);
        avgRunPaceUnit.setText(unit);
    }

    public void setWalkPace(String pace, String unit) {
        avgWalkPace.setText(TextUtils.isEmpty(pace) ? getStringRes(R.string.workout_default_time_value) : pace);
        avgWalkPaceUnit.setText(unit);
    }

    public void setCalories(String caloriesStr, String unit) {
        // An empty calories string is treated as "weight not known": the value view is swapped for
        // the weight-required prompt, whose click handler is set through
        // setActionEditWeightListener.
        if (TextUtils.isEmpty(caloriesStr)) {
            caloriesValueView.setVisibility(GONE);
            caloriesWeightRequiredView.setVisibility(VISIBLE);
        } else {
            caloriesWeightRequiredView.setVisibility(GONE);
            caloriesValueView.setVisibility(VISIBLE);
            calories.setText(caloriesStr);
        }

        // The unit is set in both branches, even when the value view is hidden.
        caloriesUnit.setText(unit);
    }

    public void setTotalDistance(String distance, String unit) {
        // Distances fall back to workout_default_value, while pace and time setters use
        // workout_default_time_value.
        totalDistance.setText(TextUtils.isEmpty(distance) ? getStringRes(R.string.workout_default_value) : distance);
        totalDistanceUnit.setText(unit);
    }

    public void setRunDistance(String distance, String unit) {
        totalRunDistance.setText(TextUtils.isEmpty(distance) ? getStringRes(R.string.workout_default_value) : distance);
        totalRunDistanceUnit.setText(unit);
    }

    public void setWalkDistance(String distance, String unit) {
        totalWalkDistance.setText(TextUtils.isEmpty(distance) ? getStringRes(R.string.workout_default_value) : distance);
        totalWalkDistanceUnit.setText(unit);
    }

    public void setActionCommentListener(OnClickListener onClickListener) {
        commentAction.setOnClickListener(onClickListener);
    }

    public void setActionEditNotesListener(OnClickListener onClickListener) {
        notes.setOnClickListener(onClickListener);
    }

    public void setActionEditTotalDistanceListener(OnClickListener onClickListener) {
        editTotalDistanceButton.setOnClickListener(onClickListener);
    }

    public void setActionEditWeightListener(OnClickListener onClickListener) {
        caloriesWeightRequiredView.setOnClickListener(onClickListener);
    }

    public void setActionLikeListener(OnClickListener onClickListener) {
        likeAction.setOnClickListener(onClickListener);
    }

    /**
     * Like and comment counts and notes are set as given, with no placeholder for empty input.
     */
    public void setCommentNumber(String commentNumber) {
        this.commentNumber.setText(commentNumber);
    }

    public void setLikeNumber(String likeNumber) {
        this.likeNumber.setText(likeNumber);
    }

    public void setNotes(String notes) {
        this.notes.setText(notes);
    }

    public void setTotalTime(String totalTime) {
        this.totalTime.setText(TextUtils.isEmpty(totalTime) ? getStringRes(R.string.workout_default_time_value) : totalTime);
    }
    /**
     * No-op defaults, so callers can invoke these on either subclass; only WidgetDetails gives
     * them behaviour.
     */
    public void setFragmentManager(FragmentManager fm) {}
    public void setMapCallback(MapFragment.SnapshotListener mapCallback) {}
    public abstract Bitmap captureBitmap();

    protected String getStringRes (int id) {
        return getResources().getString(id);
    }

    /**
     * Package-private and abstract, so only subclasses in this package can supply the layout; the
     * result is used during construction.
     */
    abstract int getLayoutRes();
}
