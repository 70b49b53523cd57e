/*
 * Base fragment for one logged run. In onCreate it builds a WorkoutRunPresenter from its argument
 * bundle, and it lets subclasses open the distance, weight, comment and comment/high-five screens
 * for a result. onActivityResult matches each returning request code to the screen that opened it,
 * then updates the run summary or starts a cloud sync, and then calls the matching abstract hook
 * so the subclass can redraw. A sync marks the run idle in BubbleCounter and starts
 * WorkoutSyncService. The fragment stays registered with the event bus from onCreate until
 * onDestroy. Without arguments the presenter stays null, and the helper getters fall back to null,
 * true or BestWorkoutRun.NOT.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.EventBusRegistrar;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.sync.WorkoutCloudData;
import com.pelvivio.aps.runner.presenter.WorkoutRunPresenter;
import com.pelvivio.aps.runner.service.WorkoutSyncService;
import com.pelvivio.aps.runner.ui.view.community.CommentHighFiveListActivity;
import com.pelvivio.aps.runner.ui.view.settings.EditWeightActivity;
import com.pelvivio.aps.runner.ui.view.workout.DistanceEntryActivity;
import com.flurry.android.FlurryAgent;

import cloud.BubbleCounter;
import records.BestRecords;
import workout.RunSummary;
import app.data.Workout;
import workout.WorkoutRun;

/**
 * Base fragment for a workout run, with shared behavior for syncing the run after specific actions.
 */
public abstract class AbsWorkoutRunFragment extends Fragment {
    /**
     * Created in onCreate only when arguments exist, so it can be null for the whole lifetime;
     * most methods below check for that first.
     */
    private WorkoutRunPresenter presenter;

    /**
     * Creates the arguments for a workout run.
     *
     * @param workoutIndex : Parent-Workout index
     * @param runIndex     : Run index
     */
    static Bundle newRunArguments(int workoutIndex, int runIndex) {
        // These keys are read back in onCreate to build the presenter.
        Bundle args = new Bundle();
        args.putInt("workout.index", workoutIndex);
        args.putInt("workout.run.index", runIndex);
        // The free-run flag is stored explicitly so onCreate can tell the two bundle kinds apart.
        args.putBoolean("workout.run.is.free", false);
        return args;
    }

    /**
     * Creates the arguments for a free run.
     */
    static Bundle newFreeRunArguments(int runIndex) {
        // No workout index is stored, so onCreate's getInt returns the Bundle default of 0 for it.
        Bundle args = new Bundle();
        args.putInt("workout.run.index", runIndex);
        args.putBoolean("workout.run.is.free", true);
        return args;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1101 comes from openDistanceEntry and counts only when the result code is also
        // 1101. The best-record range is reset and the run synced before onRunUpdated, so the hook
        // sees the new state.
        if (requestCode == 1101 && resultCode == 1101) {
            BestRecords.getRange().reset();
            syncRunToCloud();
            onRunUpdated();
        } else if (requestCode == 1102) {
            // Any result for the weight screen (1102) triggers onWeightUpdated. The summary weight
            // is refreshed only when a presenter exists.
            if (presenter != null)
                presenter.getWorkoutRun().getSummary().updateWeight();
            onWeightUpdated();
        } else if (requestCode == 1103 &&
                resultCode == Activity.RESULT_OK) {
            // The sync is started before the returned notes are written into the summary.
            syncRunToCloud();
            if (presenter != null) {
                String comment = data.getStringExtra("workout.run.notes");
                presenter.getWorkoutRun().getSummary().setComments(comment);
            }
            onCommentUpdated();
        } else if (1104 == requestCode && resultCode == 3003) {
            ((WorkoutLogDetailsActivity) getActivity()).refreshRun();
            getActivity().setResult(resultCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            int workoutIndex = args.getInt("workout.index");
            int runIndex = args.getInt("workout.run.index");
            // A missing flag defaults to false, so a bundle without it is treated as a workout
            // run.
            boolean isFreeRun = args.getBoolean("workout.run.is.free", false);
            presenter = new WorkoutRunPresenter(workoutIndex, isFreeRun, getContext(), runIndex);
        }
        // Paired with the unregister call in onDestroy.
        EventBusRegistrar.register(this);
    }

    @Override
    public void onDestroy() {
        EventBusRegistrar.unregister(this);
        super.onDestroy();
    }

    /**
     * @see WorkoutRunPresenter#attach(Context)
     */
    protected void attachPresenter() {
        if (presenter != null)
            presenter.attach(getContext());
    }

    /**
     * Indicates if sync available at the moment.
     */
    public boolean isSyncAllowed() {
        // Without a presenter, sync is reported as allowed.
        return presenter != null ? presenter.isAllowedToSync(getContext()) : true;
    }

    protected void openDistanceEntry() {
        // The request code 1101 must match the first branch of onActivityResult for the result to
        // be handled.
        if (presenter != null)
            DistanceEntryActivity.start(this, presenter.getWorkoutIndex(), presenter
                    .getSessionIndex(), presenter.getRunIndex(), false, 1101);
    }

    protected void openEditWeight() {
        startActivityForResult(new Intent(getActivity(), EditWeightActivity.class), 1102);
    }

    protected void openUpdateComment() {
        // The request code 1103 routes the returned notes into the comment branch of
        // onActivityResult.
        if (presenter != null)
            UpdateLogCommentActivity.start(this, presenter.getWorkoutIndex(), presenter
                            .getSessionIndex(), presenter.getRunIndex(),
                    1103);
    }

    /**
     * Helper method, which provide transparent access to {@link WorkoutRun} property of {@link #presenter}
     * if {@link #presenter} is not null. <code>null</code> otherwise.
     *
     * @return WorkoutRun or null
     */
    protected WorkoutRun getWorkoutRun() {
        return presenter != null && presenter != null ? presenter.getWorkoutRun() : null;
    }

    /**
     * Helper method, which provide access to {@link RunSummary} property of {@link WorkoutRun}
     * in {@link #presenter}.
     * if {@link #presenter} is not null. <code>null</code> otherwise.
     *
     * @return RunSummary or null
     */
    protected RunSummary getRunSummary() {
        if (presenter != null) {
            WorkoutRun run = presenter.getWorkoutRun();
            return run != null ? run.getSummary() : null;
        }
        return null;
    }

    /**
     * @see WorkoutRunPresenter#getRunState()
     */
    protected WorkoutRunPresenter.RunState getRunState() {
        return presenter != null ? presenter.getRunState() : null;
    }

    /**
     * @see WorkoutRunPresenter#getBestRun()
     */
    protected WorkoutRunPresenter.BestWorkoutRun getBestRun() {
        // Returns NOT rather than null, so callers can compare the value directly.
        return presenter != null ? presenter.getBestRun() : WorkoutRunPresenter.BestWorkoutRun.NOT;
    }

    /**
     * Runs only when a signed-in guid and a workout both exist. The BubbleCounter entry is keyed
     * by guid, workout id, day index and session index.
     */
    private void syncRunToCloud() {
        Workout workout = presenter.getWorkout();
        String guid = CurrentUser.getGuid();

        if (!TextUtils.isEmpty(guid) && workout != null) {
            // The session index, not the run index, is what the BubbleCounter status is keyed on.
            int run = presenter.getSessionIndex();
            BubbleCounter.updateStatus(
                    guid,
                    workout.getWorkoutId(),
                    workout.getDayIndex(),
                    run,
                    WorkoutCloudData.Status.IDLE);
            WorkoutSyncService.start(getContext(), 1);
        }
    }

    /**
     * Returns the dialog unshown; the caller decides when to show it. The OK button has no
     * listener and only dismisses.
     */
    protected AlertDialog createEmptyDialog(boolean isComments) {
        return new AlertDialog.Builder(getContext()).setTitle(isComments ? R.string.log_details_no_comment_title : R.string.log_details_no_high_five_title)
                .setMessage(isComments ? R.string.log_details_no_comment_message : R.string.log_details_no_high_five_message)
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }

    protected void showCommentsOrHighFives(boolean isComments, String guid) {
        // Checks are ordered: offline shows a network dialog, no logged-in user shows a login
        // dialog, and only otherwise is the analytics event logged and the list opened.
        boolean online = RunnerAndroidApplication.isOnline();
        if (!online) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.log_details_no_network_title)
                    .setMessage(R.string.log_details_no_network_message)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create().show();

        } else {
            CurrentUser user = RunnerAndroidApplication.getUser();
            if (user == null) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.log_details_must_log_in_title)
                        .setMessage(isComments ? R.string.log_details_must_log_in_comment_message : R.string.log_details_must_log_in_high_five_message)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .create().show();
            } else {
                if (isComments) {
                    FlurryAgent.logEvent(
                            "JOURNAL_VIEW_COMMENT"
                    );
                } else {
                    FlurryAgent.logEvent(
                            "JOURNAL_VIEW_HIGHFIVE"
                    );
                }

                Intent intent = new Intent(getContext(), CommentHighFiveListActivity.class);
                // Category 1 selects comments and 2 selects high fives.
                intent.putExtra("EXTRA_CATEGORY",
                        isComments ? 1 : 2);
                intent.putExtra("EXTRA_GUID", guid);
                intent.putExtra("EXTRA_FROM", "journal");
                intent.putExtra("EXTRA_EMPTY_LIST", false);
                // Request code 1104 routes the result back to the last branch of onActivityResult.
                startActivityForResult(intent, 1104);
            }
        }
    }


    /**
     * Called from onActivityResult after the distance result has been handled and synced.
     */
    public abstract void onRunUpdated();

    public abstract void onWeightUpdated();

    public abstract void onCommentUpdated();
}
