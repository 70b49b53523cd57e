/*
 * Shows workout history as a RecyclerView list of sections with sticky headers, plus a child
 * statistics fragment and a title bar whose background alpha follows the scroll. A
 * WorkoutHistoryPresenter created in onCreate loads the sections, which are pushed into
 * WorkoutLogAdapter on activity creation, on every resume, and on application observer
 * notifications while the view exists. Adapter callbacks send run taps to LogDetailsActivity and
 * week taps to a dialog that can open the workout tab. Delete requests pass through confirmation
 * dialogs: when signed in and connected a second dialog offers cloud deletion, otherwise deletion
 * happens locally, and each path ends by reloading the list.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.ReloadRequestedEvent;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter;
import com.pelvivio.aps.runner.ui.view.log.details.LogDetailsActivity;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.widget.MainBackgroundView;
import com.pelvivio.aps.runner.ui.widget.RecyclerViewHeader;
import com.activenetwork.android.provider.swipelayout.util.Attributes;

import java.util.Observable;
import java.util.Observer;

import app.workoutlog.StickyHeaderDecoration;
import app.workoutlog.WorkoutLogAdapter;

public class WorkoutLogsFragment extends AbstractLogFragment implements Observer {
    private RecyclerView recyclerView;
    private RecyclerViewHeader header;
    private WorkoutLogAdapter adapter;
    private WorkoutHistoryPresenter presenter;
    private View titleBar;
    /**
     * True only between the end of onViewCreated and onDestroyView. update ignores notifications
     * outside that window, so the adapter and views are not touched then.
     */
    private boolean viewReady = false;
    /**
     * Kept so onDestroyView can remove exactly this listener from the header's ViewTreeObserver.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * A sessionIndex of -1 stands for the whole week; confirmDelete branches on it.
     */
    private WorkoutLogAdapter.DeleteListener itemClickListener = new WorkoutLogAdapter.DeleteListener() {
        @Override
        public void onDelete(int weekIndex, int sessionIndex, boolean isFreeRun) {
            confirmDelete(isFreeRun, weekIndex, sessionIndex);
        }
    };

    private WorkoutLogAdapter.AdapterCallbacks adapterCallbacks = new WorkoutLogAdapter.AdapterCallbacks() {
        @Override
        public void onWeekClick(int workoutIndex, boolean isFreeRun) {
            confirmNotCompleted(isFreeRun, workoutIndex);
        }

        @Override
        public void onRunClick(int weekIndex, int sessionIndex, boolean isFreeRun) {
            showLogDetails(isFreeRun, weekIndex, sessionIndex);
        }
    };

    /**
     * Uses the child fragment manager, so the statistics fragment lives inside this fragment and
     * follows its lifecycle.
     */
    private void showStatistics() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(com.pelvivio.aps.c25k.R.id.fragment_statistic, new LogStatisticsFragment());
        transaction.commit();
    }

    private void refreshWorkouts() {
        if (presenter != null) {
            // Reloads through the presenter before handing its sections to the adapter, so the
            // list matches the stored data.
            presenter.loadWorkouts(getContext());
            adapter.setItems(presenter.getSections());
        }
    }

    private void confirmDeleteAll(final boolean isFreeRun, final int weekIndex) {
        showConfirmDialog(getString(R.string.log_list_dialog_delete_all_title),
                getResources().getString(R.string.log_list_dialog_delete_all_msg),
                R.string.log_list_dialog_delete_all_ok,
                R.string.log_list_dialog_delete_all_cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Work out if signed in if network is available
                        if (RunnerAndroidApplication.getPassportSession() != null && RunnerAndroidApplication.isNetworkConnected()) {
                            confirmDeleteCloud(isFreeRun, weekIndex, -1);
                        } else {
                            // Delete all runs in week index
                            deleteWorkout(isFreeRun, weekIndex);
                        }
                    }
                });
    }

    private void confirmDelete(boolean isFreeRun, int weekIndex, int sessionIndex) {
        // -1 selects the whole-week path; any other value deletes a single run.
        if (-1 == sessionIndex) {
            confirmDeleteAll(isFreeRun, weekIndex);
        } else {
            confirmDeleteLog(isFreeRun, weekIndex, sessionIndex);
        }
    }

    private void confirmDeleteCloud(final boolean freeRun, final int weekId, final int id) {
        String cloudTitle = getString(R.string.log_delete_cloud_title);
        String cloudMessage = getResources().getString(R.string.log_delete_cloud_msg);

        // Yes first calls the presenter's deleteExtraWorkout for free runs or deleteWorkout for
        // plan runs, then deletes locally. No only deletes locally, so both buttons remove the run
        // from this list.
        View.OnClickListener deleteCloudYes = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (freeRun) {
                    presenter.deleteExtraWorkout(id);
                } else {
                    presenter.deleteWorkout(weekId, id);
                }
                deleteRun(freeRun, weekId, id);
            }
        };

        View.OnClickListener deleteCloudNo = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteRun(freeRun, weekId, id);
            }
        };
        showDialog(cloudTitle, cloudMessage, R.string.log_details_dialog_delete_yes, R.string.log_details_dialog_delete_no, deleteCloudYes, deleteCloudNo);
    }

    private void confirmDeleteLog(final boolean isFreeRun, final int weekId, final int id) {
        String deleteTitle = getString(com.pelvivio.aps.c25k.R.string.log_details_dialog_delete_title);
        String deleteMessage = getResources().getString(com.pelvivio.aps.c25k.R.string.log_details_dialog_delete_msg);

        // Reaching the cloud dialog needs both a passport session and network; otherwise Yes
        // deletes locally right away. No does nothing.
        View.OnClickListener deleteYes = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Work out if signed in if network is available
                if (RunnerAndroidApplication.getPassportSession() != null && RunnerAndroidApplication.isNetworkConnected()) {
                    confirmDeleteCloud(isFreeRun, weekId, id);
                } else {
                    deleteRun(isFreeRun, weekId, id);
                }
            }
        };

        showConfirmDialog(deleteTitle, deleteMessage, R.string.log_details_dialog_delete_yes,
                com.pelvivio.aps.c25k.R.string.log_details_dialog_delete_no, deleteYes);
    }

    @Override
    public WorkoutHistoryPresenter getPresenter() {
        return presenter;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The first load happens here, with the activity as context, once the adapter exists from
        // onViewCreated.
        presenter.loadWorkouts(getActivity());
        adapter.setItems(presenter.getSections());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Result code 256 from an activity started here carries the target workout in extras, and
        // opens the workout tab with show set to true.
        if (256 == resultCode) {
            if (data != null) {
                boolean isRequestFreeRun = data.getBooleanExtra("workout.is.free", false);
                int requestWorkoutId = data.getIntExtra("workout.index", 0);

                openMainTab(isRequestFreeRun, requestWorkoutId, true);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Created before any view, so callbacks that check presenter for null only find it null
        // before onCreate.
        presenter = new WorkoutHistoryPresenter();
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_workout_logs, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        // The scroll listener is removed from the header's observer before the view goes away, and
        // cleared so this runs only once.
        if (header != null && scrollListener != null) {
            header.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            scrollListener = null;
        }
        super.onDestroyView();
        viewReady = false;
        // Stops observer callbacks once the view is gone, matching the addObserver call at the end
        // of onViewCreated.
        RunnerAndroidApplication.getInstance().removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so edits made on other screens appear when the user returns.
        refreshWorkouts();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        MainBackgroundView bg = getView().findViewById(R.id.view_main_background);
        bg.refreshTrainer();

        this.recyclerView = view.findViewById(com.pelvivio.aps.c25k.R.id.recycler_view_workout_logs);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        RecyclerView.ItemAnimator itemAnimator = this.recyclerView.getItemAnimator();

        // Turning off change animations applies only when the animator is a SimpleItemAnimator;
        // other animators are left as they are.
        if (itemAnimator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);

        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setHasFixedSize(true);
        this.adapter = new WorkoutLogAdapter(getContext(), adapterCallbacks, itemClickListener);
        this.adapter.setMode(Attributes.Mode.Single);

        final Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
        // The sticky headers are drawn by this decoration from the adapter's sections, using the
        // current trainer.
        StickyHeaderDecoration decoration = new StickyHeaderDecoration(adapter, trainer);
        recyclerView.addItemDecoration(decoration);
        this.recyclerView.setAdapter(adapter);
        this.header = view.findViewById(com.pelvivio.aps.c25k.R.id.header);
        this.header.attachTo(recyclerView);
        showStatistics();
        this.titleBar = view.findViewById(com.pelvivio.aps.c25k.R.id.title_bar);


        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Passes the header's Y position as the scroll value; updateTitleAlpha switches to
                // the list's own offset when that value is about zero or positive.
                updateTitleAlpha(trainer, header.getY(), false);
            }
        };
        header.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        // Posted so the initial offset is measured after layout. forceUpdate applies the alpha
        // even when the ratio is above 1.
        this.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                int scrollY = recyclerView.computeVerticalScrollOffset();
                updateTitleAlpha(trainer, scrollY, true);
            }
        });

        // Registers for notifications only after every view is ready, then sets viewReady.
        RunnerAndroidApplication.getInstance().addObserver(this);
        viewReady = true;
    }

    @Override
    public void update(Observable observable, Object obj) {
        if (!viewReady) {
            return;
        }

        // The three keys settings_trainer, workout and workout_deleted all lead to a reload; any
        // other value is ignored.
        if (obj.equals("settings_trainer")) {
            refreshWorkouts();
        } else if (obj.equals("workout") || obj.equals("workout_deleted")) {
            refreshWorkouts();
        }
    }


    private void openLogDetails(int index) {
        // Free runs are opened by session index alone; both paths use request code 101.
        LogDetailsActivity.startFreeWorkout(this, index, 101);
    }

    private void showLogDetails(boolean isFreeRun, int weekId, int sessionId) {
        if (isFreeRun) {
            openLogDetails(sessionId);
        } else {
            openLogDetailsForRun(weekId, sessionId);
        }
    }

    private void openLogDetailsForRun(int weekId, int detailId) {
        LogDetailsActivity.startWorkout(this, weekId, detailId, 101);
    }

    /*
     * Show confirm dialog for a workout that is not completed
     */
    private void confirmNotCompleted(final boolean isFreeRun, final int workoutIndex) {
        String title = getString(R.string.log_list_dialog_not_complelted_title);
        String message = getString(R.string.log_list_dialog_not_complelted_msg);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainTab(isFreeRun, workoutIndex, false);
            }
        };
        showConfirmDialog(title, message, R.string.log_list_dialog_not_complelted_yes, R.string.log_list_dialog_not_complelted_no, listener);
    }

    /*
     * Delete workout
     */
    private void deleteWorkout(boolean isFreeRun, int index) {
        if (presenter != null && presenter.isWorkoutAvailable(getContext(), index, isFreeRun)) {
            ReloadRequestedEvent.post();
            refreshWorkouts();
        }
    }

    /*
     * Delete run
     */
    private void deleteRun(boolean isFreeRun, int index, int id) {
        if (presenter != null && presenter.isWorkoutAvailableAt(getContext(), index, id, isFreeRun)) {
            ReloadRequestedEvent.post();
            refreshWorkouts();
        }
    }

    /*
     * Navigate to main tab
     */
    private void openMainTab(boolean isFreeRun, int id, boolean show) {
        // Does nothing unless the hosting activity's parent is RunnerAndroidMainActivity.
        if (getActivity().getParent() instanceof RunnerAndroidMainActivity) {
            RunnerAndroidMainActivity activity = (RunnerAndroidMainActivity) getActivity().getParent();

            // Go to workout tab
            Intent payload = new Intent();
            payload.putExtra("action", "tabworkout");

            if (isFreeRun) {
                // Free runs pass the presenter's week count as workoutindex instead of id.
                payload.putExtra("workoutindex", presenter.countWeeks());
            } else {
                payload.putExtra("workoutindex", id);
            }

            activity.setPendingPayload(payload);
            activity.selectTab(R.id.tab_workout);
            // Only the activity-result path passes show as true, which also calls
            // updateWorkoutTab.
            if (show) {
                activity.updateWorkoutTab(isFreeRun, id);
            }
        }
    }

    /**
     * The cancel button runs no action beyond dismissing the dialog.
     */
    protected void showConfirmDialog(String title, String message, int labelOK, int labelCancel, View.OnClickListener listenerOK) {
        showDialog(title, message, labelOK, labelCancel, listenerOK, null);
    }

    protected void showDialog(String title, String message, int labelOK, int labelCancel, final View.OnClickListener listenerOK, final View.OnClickListener listenerCancel) {
        // Show confirm dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);

        DialogInterface.OnClickListener onYesClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Listeners are called with a null View, so they must not use their argument.
                if (listenerOK != null) {
                    listenerOK.onClick(null);
                }
                dialog.dismiss();
            }
        };

        builder.setPositiveButton(labelOK, onYesClickListener);

        DialogInterface.OnClickListener onNoClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listenerCancel != null) {
                    listenerCancel.onClick(null);
                }
                dialog.dismiss();
            }
        };

        builder.setNegativeButton(labelCancel, onNoClickListener);

        builder.create().show();
    }

    /**
     * The offset is scrollY unless -scrollY is under 0.1, that is, scrollY of about zero or more,
     * in which case the list's computed offset is used. Alpha is |offset| / header height × 255,
     * capped at 255. For example, a 400-pixel header with scrollY -200 gives 0.5 and alpha 127. A
     * ratio above 1 without forceUpdate returns early, leaving the last colour in place.
     */
    private void updateTitleAlpha(Trainer trainer, float scrollY, boolean forceUpdate) {
        int computeScrollY = this.recyclerView.computeVerticalScrollOffset();
        float offsetY = (-scrollY < 0.1f) ? computeScrollY : scrollY;
        int headerHeight = header.getHeight();
        float percentageToPixel = Math.abs(offsetY) / headerHeight;
        if (percentageToPixel > 1 && !forceUpdate) return;
        int alphaLevel = (int) (percentageToPixel * 255);
        if (alphaLevel > 255) alphaLevel = 255;
        titleBar.setBackgroundColor(trainer.getHeaderColor(getContext(), alphaLevel));
    }

    @Override
    public String getScreenName() {
        // Fixed screen name for this fragment.
        return "Logs";
    }
}
