/*
 * Shows the detail screen of one workout run through an AbsWidgetDetails widget: values from
 * getRunState(), calories, notes, the best run, and like and comment counts with their click
 * actions. Updates that arrive from events while the fragment is not resumed are held in
 * pendingBestUpdate and pendingHighFiveUpdate and applied in onResume; when it is resumed they
 * apply at once. refreshDetails redraws the details, then notifies the hosting
 * WorkoutLogDetailsActivity and posts a LogUpdatedEvent. Edit actions on the widget open the
 * distance, weight and notes dialogs.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.BestRunUpdatedEvent;
import com.pelvivio.aps.runner.eventbus.LogUpdatedEvent;
import com.pelvivio.aps.runner.model.data.HighFiveCommentTotal;
import com.pelvivio.aps.runner.presenter.WorkoutRunPresenter;
import com.pelvivio.aps.runner.ui.widget.log.AbsWidgetDetails;
import com.pelvivio.aps.runner.ui.widget.workout.MapFragment;

import java.util.List;

import workout.RunSummary;

public class WorkoutRunFragment extends AbsWorkoutRunFragment {

    private static final String TAG = WorkoutRunFragment.class.getSimpleName();

    AbsWidgetDetails detailsWidget;

    private boolean pendingBestUpdate;

    private HighFiveCommentTotal highFiveComment;
    private boolean pendingHighFiveUpdate;

    /**
     * Builds arguments from a group and child index through newRunArguments; the overload below
     * takes a run id and uses newFreeRunArguments instead.
     */
    public static WorkoutRunFragment newInstance(int groupIndex, int childIndex) {
        WorkoutRunFragment fragment = new WorkoutRunFragment();
        Bundle args = newRunArguments(groupIndex, childIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public static WorkoutRunFragment newInstance(int workoutRunId) {
        WorkoutRunFragment fragment = new WorkoutRunFragment();
        Bundle args = newFreeRunArguments(workoutRunId);
        fragment.setArguments(args);
        return fragment;
    }

    public WorkoutRunFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pendingHighFiveUpdate = false;
    }

    /**
     * Either layout must contain a widget_workout_run_details view of type AbsWidgetDetails,
     * because onViewCreated casts it without a check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(isSyncAllowed()) {
            return inflater.inflate(R.layout.fragment_workout_run_no_gps, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_workout_run, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        detailsWidget = (AbsWidgetDetails) view.findViewById(R.id.widget_workout_run_details);

        // post places attachMap on the widget's message queue, so it runs after view creation
        // finishes instead of during it.
        detailsWidget.post(() -> detailsWidget.attachMap(getChildFragmentManager()));
        detailsWidget.setActionEditTotalDistanceListener(v -> showEditDistanceDialog());

        detailsWidget.setActionEditWeightListener(v -> showEditWeightDialog());

        detailsWidget.setActionEditNotesListener(v -> showEditNotesDialog());

        // The widget gets the run first, and only then are the single values filled in.
        detailsWidget.setWorkoutRun(getWorkoutRun());
        showWorkoutRunDetails();

        detailsWidget.setBestWorkoutRun(getBestRun());
        // The best run was just drawn, so any update flagged before the view existed is already
        // covered.
        pendingBestUpdate = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingBestUpdate) {
            detailsWidget.setBestWorkoutRun(getBestRun());
            pendingBestUpdate = false;
        }
        if (pendingHighFiveUpdate) {
            updateHighFiveButtons();
            pendingHighFiveUpdate = false;
        }
    }

    /**
     * Refreshes the best run on screen at once when resumed; otherwise the flag makes onResume do
     * it.
     */
    public void onEvent(BestRunUpdatedEvent e) {
        if (e != null) {
            attachPresenter();
            pendingBestUpdate = true;
            if (isResumed()) {
                detailsWidget.setBestWorkoutRun(getBestRun());
                pendingBestUpdate = false;
            }
        }
    }

    public void onEvent(com.pelvivio.aps.runner.eventbus.HighFiveTotalsEvent e) {
        if (e != null) {
            findOwnHighFive(e.getTotals());
        }
    }

    /**
     * Takes the first entry whose cloud id matches the run summary's cloud id, ignoring case.
     * Entries with a null cloud id are skipped, and a null list, an empty list or no match leaves
     * highFiveComment as it was.
     */
    public void findOwnHighFive(List<HighFiveCommentTotal> highFiveCommentTotals) {
        if (highFiveCommentTotals != null && !highFiveCommentTotals.isEmpty()) {
            for (HighFiveCommentTotal totals : highFiveCommentTotals) {
                if (totals.getCloudId() != null &&
                        totals.getCloudId().equalsIgnoreCase(
                                getWorkoutRun().getSummary().getCloudId())) {
                    setHighFiveComment(totals);
                    break;
                }
            }
        }
    }

    /**
     * A null value is stored but sets no pending flag, so the buttons keep what they last showed.
     */
    private void setHighFiveComment(HighFiveCommentTotal highFiveComment) {
        this.highFiveComment = highFiveComment;
        if (this.highFiveComment != null) {
            pendingHighFiveUpdate = true;
            if (isResumed()) {
                updateHighFiveButtons();
                pendingHighFiveUpdate = false;
            }
        }
    }

    @Override
    public void refreshDetails() {
        attachPresenter();

        showWorkoutRunDetails();
        // The host must be a WorkoutLogDetailsActivity, or the cast throws; with no activity
        // attached, the screen is still redrawn but nobody is notified.
        if (getActivity() != null) {
            ((WorkoutLogDetailsActivity)getActivity()).notifyRunUpdated();
            LogUpdatedEvent.post();
        }
    }


    @Override
    public void onWeightUpdated() {
        showCalories();
    }

    @Override
    public void onCommentUpdated() {
        detailsWidget.setNotes(getRunSummary().getNotes());
    }

    private void showWorkoutRunDetails() {
        Log.d(TAG, "showWorkoutRunDetails start.");

        WorkoutRunPresenter.RunState state = getRunState();

        detailsWidget.setDate(state.getDate(), state.getTrackState());
        detailsWidget.setTotalTime(state.getTotalTime());

        // calories
        showCalories();

        // pace
        detailsWidget.setPace(state.getPace(), state.getTrackState());
        // speed
        detailsWidget.setSpeed(state.getSpeed(), state.getTrackState());

        // distance
        detailsWidget.setDistance(state.getDistance(), state.getDistanceState());
        // distance-unit
        detailsWidget.setDistanceUnit(state.getDistanceUnit(), state.getDistanceState());

        // steps
        detailsWidget.setSteps(state.getSteps(), state.getDistanceState());
        detailsWidget.setNotes(state.getNotes());

        // Runs on every redraw, so the buttons reflect the latest stored highFiveComment.
        updateHighFiveButtons();
    }

    /**
     * A count above zero opens the details; zero or no data opens the dialog. With 0 likes and 3
     * comments, the comment button opens the details and the like button opens the dialog. true
     * marks the comment action and false the like action.
     */
    private void updateHighFiveButtons() {
        View.OnClickListener commentClickListener;
        View.OnClickListener likeClickListener;
        if (highFiveComment != null) {
            int likeNumber = highFiveComment.getLikeCount();
            int commentNumber = highFiveComment.getCommentCount();
            // The cloud id, not a name, is what is passed on to openHighFiveDetails.
            final String userName = highFiveComment.getCloudId();

            detailsWidget.setLikeNumber(String.valueOf(likeNumber));
            detailsWidget.setCommentNumber(String.valueOf(commentNumber));
            commentClickListener = commentNumber > 0 ? v -> openHighFiveDetails(true, userName)
                    : v -> createHighFiveDialog(true).show();
            likeClickListener = likeNumber > 0 ? v -> openHighFiveDetails(false, userName)
                    : v -> createHighFiveDialog(false).show();
        } else {
            // With no totals matched yet, both counts show the default placeholder text.
            String noData = getString(R.string.workout_default_value);
            detailsWidget.setLikeNumber(noData);
            detailsWidget.setCommentNumber(noData);
            commentClickListener = v -> createHighFiveDialog(true).show();
            likeClickListener = v -> createHighFiveDialog(false).show();
        }
        detailsWidget.setActionCommentListener(commentClickListener);
        detailsWidget.setActionLikeListener(likeClickListener);
    }

    private void showCalories() {
        RunSummary summary = getRunSummary();

        String calories;
        // A negative calorie count shows the workout_default_value string in place of a number.
        if (summary.getCalories() >= 0) {
            calories = String.valueOf(summary.getCalories());
        } else if (RunnerAndroidApplication.getInstance().getUserProfile().getWeight() >= 0){
            calories = getString(R.string.workout_default_value);
        } else {
            calories = getString(R.string.workout_default_value);
        }
        detailsWidget.setCalories(calories, "cal");
    }

    /**
     * Only hands the callback to the widget; what triggers it is up to the widget.
     */
    public void showMap(MapFragment.Callback callback) {
        detailsWidget.setMapCallback(callback);
    }

    /**
     * Returns the widget's snapshot bitmap; this method itself sends nothing anywhere.
     */
    public Bitmap syncRunToCloud() {
        Bitmap bitmap = detailsWidget.getSnapshot();
        return bitmap;
    }
}
