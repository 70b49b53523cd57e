/*
 * Serves as the base for fragments that show one logged run. onCreate reads the run's identity
 * from the arguments built by workoutArgs or freeWorkoutArgs into a WorkoutRunPresenter, and
 * subclasses read data through accessors that tolerate a missing presenter. Distance, weight and
 * notes editors are launched with request codes 1101, 1102 and 1103, and the comment/high-five
 * list with 1104. onActivityResult turns each result into a presenter update, a queued cloud sync
 * for distance and note edits, and one of the abstract callbacks so the subclass redraws. The
 * fragment stays registered on the event bus from onCreate until onDestroy.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.EventBusHolder;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.sync.WorkoutCloudData;
import com.pelvivio.aps.runner.presenter.WorkoutRunPresenter;
import com.pelvivio.aps.runner.service.WorkoutSyncService;
import com.pelvivio.aps.runner.ui.view.community.CommentHighFiveListActivity;
import com.pelvivio.aps.runner.ui.view.log.details.LogDetailsActivity;
import com.pelvivio.aps.runner.ui.view.settings.EditWeightActivity;
import com.pelvivio.aps.runner.ui.view.workout.DistanceEntryActivity;
import com.flurry.android.FlurryAgent;

import app.runner.db.LocalDataCleaner;

import app.content.WorkoutRequestBuilder;

import app.data.Workout;
import app.data.WorkoutSession;
import app.data.WorkoutUserData;

public abstract class WorkoutRunBaseFragment extends Fragment {

    /**
     * Filled in from the arguments in onCreate and stays false when there are none.
     */
    boolean treadmill;

    /**
     * Stays null when the fragment was created without arguments, which is why every accessor and
     * editor launcher checks it first.
     */
    private WorkoutRunPresenter presenter;

    /**
     * Queue the workout's cloud data to be uploaded and start a sync.
     */
    private void queueCloudSync() {
        Workout plan = presenter.getSelectedWeek();
        String userId = CurrentUser.getCurrentUserId();
        // Nothing is queued or synced unless a user id is present and a week is selected.
        if (!TextUtils.isEmpty(userId) && plan != null) {

            int workoutIndex = presenter.getWorkoutId();

            // Queue cloud data entry for sync
            LocalDataCleaner.insertWorkoutCloudData(userId, plan.getPlanUniqueId(), plan.getWeekNumber(),
                    workoutIndex, WorkoutCloudData.Status.IDLE);

            // Do sync now
            WorkoutSyncService.startSync(getContext(), 1);
        }
    }

    public abstract void onCaloriesUpdated();

    public abstract void onNotesUpdated();

    public abstract void onWorkoutUpdated();

    /**
     * These keys are read back in onCreate, so renaming one here requires renaming it there too.
     */
    static Bundle workoutArgs(int workoutIndex, int workoutRunIndex, boolean treadmill) {
        Bundle bundle = new Bundle();
        bundle.putInt("workout.index", workoutIndex);
        bundle.putInt("workout.run.index", workoutRunIndex);
        bundle.putBoolean("workout.run.is.free", false);
        bundle.putBoolean("workout.run.is.treadmill", treadmill);
        return bundle;
    }

    /**
     * Leaves out "workout.index", so onCreate's getInt falls back to 0 for a free run.
     */
    static Bundle freeWorkoutArgs(int workoutRunIndex, boolean treadmill) {
        Bundle bundle = new Bundle();
        bundle.putInt("workout.run.index", workoutRunIndex);
        bundle.putBoolean("workout.run.is.free", true);
        bundle.putBoolean("workout.run.is.treadmill", treadmill);
        return bundle;
    }

    /**
     * Returns BestWorkoutRun.NOT instead of null when there is no presenter.
     */
    protected WorkoutRunPresenter.BestWorkoutRun getBestRun() {
        return presenter == null
                ? WorkoutRunPresenter.BestWorkoutRun.NOT
                : presenter.getBestWorkoutRun();
    }

    protected WorkoutUserData getRunDetails() {
        if (presenter == null) {
            return null;
        }

        WorkoutSession workout = presenter.getWorkout();
        return workout != null ? workout.getStats() : null;
    }

    protected WorkoutRunPresenter.Summary getRunSummary() {
        return presenter == null ? null : presenter.getInfo();
    }

    protected WorkoutSession getWorkoutRunData() {
        return presenter == null ? null : presenter.getWorkout();
    }

    public boolean isRunEnabled() {
        // Returns true when there is no presenter, and otherwise defers to isShortDistance.
        return presenter == null || presenter.isShortDistance(getContext());
    }

    protected void openNotesEditor() {
        if (presenter == null) {
            return;
        }

        // Request code 1103 is matched in onActivityResult to store the returned notes.
        UpdateLogCommentActivity.startForResult(this, presenter.getWeekIndex(),
                presenter.getWorkoutId(), presenter.isFreeRun(),
                1103);
    }

    protected void openDistanceEditor() {
        if (presenter == null) {
            return;
        }

        // Request code 1101 counts only if the editor also returns 1101 as its result code.
        DistanceEntryActivity.startFromFragment(this, presenter.getWeekIndex(),
                presenter.getWorkoutId(), presenter.isFreeRun(), false,
                1101);
    }

    protected void openWeightEditor() {
        // onActivityResult handles 1102 whatever the result code is, so cancelling the weight
        // editor still recalculates calories.
        startActivityForResult(new Intent(getActivity(), EditWeightActivity.class),
                1102);
    }

    protected void refreshPresenter() {
        if (presenter != null) {
            presenter.initialize(getContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Highlights are recomputed before the sync is queued and before onWorkoutUpdated runs, so
        // the subclass redraws against the updated highlights.
        if (requestCode == 1101
                && resultCode == 1101) {

            WorkoutRequestBuilder.getHighlights().computeHighlights();

            // Queue cloud data to be uploaded
            queueCloudSync();

            // Propagate event
            onWorkoutUpdated();

        } else if (requestCode == 1102) {

            // Update calories with new weight
            if (presenter != null) {
                // Recomputes the stored run's calories using the weight the editor may have
                // changed.
                presenter.getWorkout().getStats().updateCalories();
            }

            // Propagate
            onCaloriesUpdated();

        } else if (requestCode == 1103) {

            // A cancelled notes editor changes nothing. On RESULT_OK the note returned under
            // "workout.run.notes" is written into the run's stats before onNotesUpdated reads it.
            if (resultCode == Activity.RESULT_OK) {
                // Queue cloud data to be uploaded
                queueCloudSync();

                // Store the updated note
                if (presenter != null) {
                    String comments = data.getStringExtra("workout.run.notes");
                    presenter.getWorkout().getStats().setComments(comments);
                }

                // Propagate
                onNotesUpdated();
            }
        }else if (1104 == requestCode) {
            // Result 3003 from the comment list makes the host activity refresh its comment totals
            // and pass the same code on to its own caller.
            if(resultCode == 3003) {
                ((LogDetailsActivity) getActivity()).syncCommentTotals();
                getActivity().setResult(resultCode);
            }
        }
    }


    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // When a key is absent, getInt returns 0 and getBoolean returns its given default, so
        // partial arguments still build a presenter.
        if (bundle != null) {
            int workoutIndex = bundle.getInt("workout.index");
            int workoutRunIndex = bundle.getInt("workout.run.index");
            boolean freeWorkout = bundle.getBoolean("workout.run.is.free", false);
            treadmill = bundle.getBoolean("workout.run.is.treadmill", false);
            presenter = new WorkoutRunPresenter(workoutIndex, freeWorkout,
                    getContext(), workoutRunIndex);
        }

        // Registered on the bus when the fragment is created and unregistered when it is
        // destroyed, both through EventBusHolder.
        EventBusHolder.register(this);
    }

    @Override
    public void onDestroy() {
        EventBusHolder.unregister(this);
        super.onDestroy();
    }

    /**
     * Returns the dialog without showing it, and its only button dismisses it.
     */
    protected AlertDialog createNoCommentDialog(boolean comment) {
        return new AlertDialog.Builder(getContext())
                .setTitle(comment ? R.string.log_details_no_comment_title : R.string.log_details_no_high_five_title)
                .setMessage(comment ? R.string.log_details_no_comment_message : R.string.log_details_no_high_five_message)
                .setPositiveButton(R.string.dialog_ok, null)
                .create();

    }

    protected void openCommentList(boolean comment, String guid) {

        // Connectivity is checked before the login session. Each failed check shows its own dialog
        // and returns, so the list opens only when both checks pass.
        if (!RunnerAndroidApplication.isNetworkConnected()) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.log_details_no_network_title)
                    .setMessage(R.string.log_details_no_network_message)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create().show();
            return;
        }

        if(RunnerAndroidApplication.getPassportSession() == null) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.log_details_must_log_in_title)
                    .setMessage(comment ? R.string.log_details_must_log_in_comment_message : R.string.log_details_must_log_in_high_five_message)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create().show();
            return;
        }
        // A separate analytics event is logged for each list kind.
        if (comment) {
            FlurryAgent.logEvent("JOURNAL_VIEW_COMMENT");
        } else {
            FlurryAgent.logEvent("JOURNAL_VIEW_HIGHFIVE");
        }
        Intent i = new Intent(getContext(), CommentHighFiveListActivity.class);
        // Category 1 lists comments, 2 lists high fives
        i.putExtra("EXTRA_CATEGORY", comment ? 1 : 2);
        i.putExtra("EXTRA_GUID", guid);
        i.putExtra("EXTRA_FROM", "journal");
        i.putExtra("EXTRA_EMPTY_LIST", false);
        // Request code 1104 lets onActivityResult pick up result 3003 from the list.
        startActivityForResult(i, 1104);

    }

}
