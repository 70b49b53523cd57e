/*
 * Shows a finished run in an AbsWidgetDetails widget, including its totals, calories, run and walk
 * splits, pace, notes, best-run badge and comment and high-five counts. All data comes through the
 * base class's presenter, and each edit callback from the base class rebinds only the part it
 * changed. The best-run state and the comment totals arrive through onEvent handlers that may fire
 * while the fragment is not resumed. In that case a pending flag is set, and onResume applies the
 * update later. The treadmill flag chooses a layout without GPS or one with a map, and
 * isDataLoaded and whenDataLoaded let a caller capture a bitmap once the map snapshot is in place.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.DataRequestedEvent;
import com.pelvivio.aps.runner.eventbus.HighFiveCommentTotalsEvent;
import com.pelvivio.aps.runner.eventbus.ReloadRequestedEvent;
import com.pelvivio.aps.runner.model.data.HighFiveCommentTotal;
import com.pelvivio.aps.runner.presenter.WorkoutRunPresenter;
import com.pelvivio.aps.runner.ui.view.log.details.LogDetailsActivity;
import com.pelvivio.aps.runner.ui.widget.log.AbsWidgetDetails;
import com.pelvivio.aps.runner.ui.widget.workout.MapFragment;

import app.data.WorkoutSession;
import app.data.WorkoutUserData;

import java.util.List;

/**
 * This fragment is used to display a completed run's details.
 */
public class WorkoutRunDetailsFragment extends WorkoutRunBaseFragment {

    private static final String TAG = WorkoutRunDetailsFragment.class.getSimpleName();

    private AbsWidgetDetails detailsWidget;

    /**
     * Set when a DataRequestedEvent arrives while the fragment is not resumed, and cleared once
     * the badge has been drawn.
     */
    private boolean bestRunPending;

    /**
     * Set when comment totals arrive while the fragment is not resumed, and cleared once the
     * buttons have been rebound.
     */
    private boolean commentsPending;

    /**
     * Stays null until a total matching this run's GUID arrives, and until then the buttons show
     * placeholder text.
     */
    private HighFiveCommentTotal highFiveTotal;

    private void bindWorkoutRun() {
        // Assumes the fragment was created with arguments, since getRunSummary returns null
        // without a presenter. Left values fill the run fields and right values fill the walk
        // fields.
        WorkoutRunPresenter.Summary info = getRunSummary();

        detailsWidget.setTotalDistance(info.getDistance(), info.getDistanceUnit());
        detailsWidget.setTotalTime(info.getTime());

        bindCalories();

        // Workout run details
        detailsWidget.setRunDistance(info.getLeftDistance(), info.getDistanceUnit());
        detailsWidget.setWalkDistance(info.getRightDistance(), info.getDistanceUnit());
        detailsWidget.setRunPace(info.getLeftPace(), info.getPaceUnit());
        detailsWidget.setWalkPace(info.getRightPace(), info.getPaceUnit());
        detailsWidget.setPace(info.getPace(), info.getPaceUnit());
        detailsWidget.setNotes(info.getNote());

        bindCommentAndLikeButtons();
    }

    private void bindCalories() {
        WorkoutUserData details = getRunDetails();

        String value;

        // A negative calorie count is shown as the workout_default_value placeholder instead of a
        // number.
        if (details.getCalories() >= 0) {
            value = String.valueOf(details.getCalories());
        } else {
            if (RunnerAndroidApplication.getEnvironmentManager().getWeightStore().getWeight() >= 0) {
                value = getString(R.string.workout_default_value);
            } else {
                value = getString(R.string.workout_default_value);
            }
        }

        detailsWidget.setCalories(value, "cal");
    }

    private void bindCommentAndLikeButtons() {
        String commentTotal, likeTotal, guid;
        View.OnClickListener actionComment, actionLike;
        // A zero count shows the "no comments" dialog instead of opening an empty list. For
        // example, 3 comments and 0 high fives make the comment button open the list and the like
        // button show the dialog. The lambdas capture guid at the time of binding.
        if (highFiveTotal != null) {
            int commentCount = highFiveTotal.getCommentTotal();
            int likeCount = highFiveTotal.getHighFiveTotal();
            guid = highFiveTotal.getWorkoutGuid();
            commentTotal = String.valueOf(commentCount);
            likeTotal = String.valueOf(likeCount);
            if (likeCount > 0) {
                actionLike = view -> openCommentList(false, guid);
            } else {
                actionLike = view -> createNoCommentDialog(false).show();
            }
            if (commentCount > 0) {
                actionComment = view -> openCommentList(true, guid);
            } else {
                actionComment = view -> createNoCommentDialog(true).show();
            }

        } else {
            // Before any totals arrive, both counts show the placeholder and both buttons only
            // show the dialog.
            commentTotal = getString(R.string.workout_default_value);
            likeTotal = getString(R.string.workout_default_value);
            actionComment = view -> createNoCommentDialog(true).show();
            actionLike = view -> createNoCommentDialog(false).show();
        }

        detailsWidget.setLikeNumber(likeTotal);
        detailsWidget.setCommentNumber(commentTotal);

        detailsWidget.setActionCommentListener(actionComment);
        detailsWidget.setActionLikeListener(actionLike);

    }

    /**
     * Create an instance of this fragment.
     *
     * @param workoutIndex    The workout index (position).
     * @param workoutRunIndex The workout run index.
     * @return An instance of this fragment.
     */
    public static WorkoutRunDetailsFragment newInstance(
            int workoutIndex, int workoutRunIndex, boolean treadmill) {
        WorkoutRunDetailsFragment fragment = new WorkoutRunDetailsFragment();
        // Builds a plan-workout bundle that onCreate in the base class turns into the presenter.
        Bundle bundle = workoutArgs(workoutIndex, workoutRunIndex, treadmill);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static WorkoutRunDetailsFragment newFreeInstance(int workoutRunIndex, boolean treadmill) {
        WorkoutRunDetailsFragment fragment = new WorkoutRunDetailsFragment();
        fragment.setArguments(freeWorkoutArgs(workoutRunIndex, treadmill));
        return fragment;
    }

    @Override
    public void onWorkoutUpdated() {
        // The presenter is re-initialised before rebinding so that the edited distance appears.
        // After that the host's event bus is set up and a ReloadRequestedEvent is posted, which is
        // skipped when the fragment is detached.
        refreshPresenter();
        bindWorkoutRun();

        if (getActivity() != null) {
            ((LogDetailsActivity) getActivity()).initEventBus();

            ReloadRequestedEvent.post();
        }
    }

    @Override
    public void onNotesUpdated() {
        // Reads the note that onActivityResult in the base class stored just before this callback.
        detailsWidget.setNotes(getRunDetails().getComments());
    }

    @Override
    public void onCaloriesUpdated() {
        bindCalories();
    }

    public Bitmap getSnapshot() {
        return detailsWidget.captureBitmap();
    }

    /**
     * Whether the details can be captured at once. A run with a route draws its map only through
     * a snapshot, so it is never ready before {@link #whenDataLoaded(Runnable)} runs.
     */
    public boolean isDataLoaded() {
        return treadmill;
    }

    /**
     * Runs the action while the map snapshot is shown, so a capture made in it includes the map.
     */
    public void whenDataLoaded(Runnable action) {
        // Hands the action to the map as its snapshot listener through onMapUpdate.
        onMapUpdate(action::run);
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the pending-comments flag when the fragment is created.
        commentsPending = false;
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,
                              Bundle savedInstanceState) {
        // Treadmill runs have no GPS route, so they get the layout without a map.
        return treadmill
                ? inflater.inflate(R.layout.fragment_workout_run_no_gps, container, false)
                : inflater.inflate(R.layout.fragment_workout_run, container, false);
    }

    /**
     * Refreshes the presenter first so that getBestRun sees fresh data. If the fragment is not
     * resumed, only the flag is kept and onResume draws the badge.
     */
    public void onEvent(DataRequestedEvent event) {
        if (event != null) {
            refreshPresenter();
            bestRunPending = true; //save the flag that we should display it but at resume event
            if (isResumed()) {
                detailsWidget.setBestWorkoutRun(getBestRun());
                bestRunPending = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies any update that arrived through the event bus while the fragment was paused.
        if (bestRunPending) {
            detailsWidget.setBestWorkoutRun(getBestRun());
            bestRunPending = false;
        }

        if (commentsPending) {
            bindCommentAndLikeButtons();
            commentsPending = false;
        }
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        detailsWidget = view.findViewById(R.id.widget_workout_run_details);
        // The widget receives the child fragment manager, which ties any fragments it adds to this
        // fragment's lifecycle.
        detailsWidget.setFragmentManager(getChildFragmentManager());
        detailsWidget.setActionEditTotalDistanceListener(view1 -> {
            openDistanceEditor();
        });
        detailsWidget.setActionEditWeightListener(view1 -> {
            openWeightEditor();
        });
        detailsWidget.setActionEditNotesListener(view1 -> {
            openNotesEditor();
        });
        // The run data must reach the widget before bindWorkoutRun fills in the text fields.
        detailsWidget.setWorkoutRun(getWorkoutRunData());
        bindWorkoutRun();
        // Draws the badge as soon as the view exists, which covers an event that came before the
        // view was created. Clearing the flag afterwards stops onResume from drawing it a second
        // time.
        detailsWidget.setBestWorkoutRun(getBestRun()); // ensure showing
        bestRunPending = false;
    }

    public void selectUserComment(List<HighFiveCommentTotal> data) {

        // A null or empty list keeps whatever total was stored before.
        if (data == null || data.isEmpty()) {
            return;
        }

        WorkoutSession session = getWorkoutRunData();
        if (session != null) {
            for (HighFiveCommentTotal total : data) {
                // Matches the GUID case-insensitively against this run's stats and stops at the
                // first match. Entries with a null GUID are skipped, and when nothing matches the
                // earlier total is kept.
                if (total.getWorkoutGuid() != null && total.getWorkoutGuid().equalsIgnoreCase(session.getStats().getGuid())) {
                    setHighFiveComment(total);
                    return;
                }
            }
        }
    }

    private void setHighFiveComment(HighFiveCommentTotal total) {
        highFiveTotal = total;
        // A null total clears the stored value without redrawing the buttons.
        if (total != null) {
            commentsPending = true;
            if (isResumed()) {
                bindCommentAndLikeButtons();
                commentsPending = false;
            }
        }
    }

    public void onEvent(HighFiveCommentTotalsEvent event) {
        if (event != null) {
            selectUserComment(event.getTotals());
        }
    }

    public void onMapUpdate(MapFragment.SnapshotListener callback) {
        // The widget keeps the callback and uses it when the map snapshot is ready.
        detailsWidget.setMapCallback(callback);
    }
}
