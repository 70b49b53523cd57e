/*
 * Shows a friend's progress in the current training plan: a summary of days done, total distance
 * and time, plus a pace chart and a distance chart of bars grouped by three days. newInstance
 * stores the friend id, the name and an optional flag for the unfollow button. onActivityCreated
 * draws the empty state, builds a MobileUser from the id and asks ApiClient for the friend's
 * recent workouts. Those arrive as a FriendWorkoutsEvent, are sorted and filtered to the current
 * plan, and every view is redrawn. An ApiResponseEvent error for that request shows a dialog, and
 * a FriendRemovedEvent closes the activity.
 */
package com.pelvivio.aps.runner.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.UnitSystem;
import com.pelvivio.aps.runner.data.ApiClient;
import com.pelvivio.aps.runner.data.CurrentUser;
import com.pelvivio.aps.runner.data.CurrentUserHolder;
import com.pelvivio.aps.runner.data.MobileUser;
import com.pelvivio.aps.runner.data.TrainingPlan;
import com.pelvivio.aps.runner.data.Workout;
import com.pelvivio.aps.runner.util.UnitConverter;
import com.pelvivio.aps.runner.views.ActiveRunnerChartV2;
import com.pelvivio.aps.runner.views.ChartBar;
import com.pelvivio.aps.runner.views.ChartGroup;
import com.pelvivio.aps.runner.views.ProgressBarLite;
import com.pelvivio.aps.runner.views.TransparentActionBar;

import events.ApiResponseEvent;
import events.FriendRemovedEvent;
import events.FriendWorkoutsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class BuddiesDetailsFragment extends ShareStatusBaseFragment {

    private static final String TAG2 = BuddiesDetailsFragment.class.getSimpleName();

    /**
     * Defaults to true and is overwritten from the arguments in onCreateView, where a missing flag
     * also means true.
     */
    private boolean unfollowEnabled = true;
    /**
     * Every summary and chart reads this list. It starts empty and is replaced on each
     * FriendWorkoutsEvent.
     */
    private List<Workout> workouts;
    private TrainingPlan plan;
    MobileUser user;
    private CurrentUser currentUser;
    private String friendName;

    /**
     * This form stores no unfollow flag, so onCreateView reads it as true and the unfollow button
     * is shown.
     */
    public static BuddiesDetailsFragment newInstance(String friendId, String friendName) {
        BuddiesDetailsFragment buddiesDetailsFragment = new BuddiesDetailsFragment();
        Bundle args = new Bundle();
        args.putString("ARGS_FRIEND_USER_ID", friendId);
        args.putString("ARGS_FRIEND_NAME", friendName);
        buddiesDetailsFragment.setArguments(args);
        return buddiesDetailsFragment;
    }

    public static BuddiesDetailsFragment newInstance(String friendId, String friendName, boolean unfollowEnabled) {
        BuddiesDetailsFragment buddiesDetailsFragment = new BuddiesDetailsFragment();
        Bundle args = new Bundle();
        args.putString("ARGS_FRIEND_USER_ID", friendId);
        args.putBoolean("ARGS_ACTION_UNFOLLOW", unfollowEnabled);
        args.putString("ARGS_FRIEND_NAME", friendName);
        buddiesDetailsFragment.setArguments(args);
        return buddiesDetailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buddies_details, container, false);
        workouts = new ArrayList<Workout>();
        plan = RunnerAndroidApplication.getInstance().getTrainingPlan();
        unfollowEnabled = getArguments().getBoolean("ARGS_ACTION_UNFOLLOW", true);
        friendName = getArguments().getString("ARGS_FRIEND_NAME");
        if (friendName == null) {
            friendName = "";
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Draws a zero summary and all-zero bars from the still-empty workouts list. This needs
        // getView, so it can only run once onCreateView has returned a view.
        prepareBlockDialog();

        String friendUserId = getArguments().getString("ARGS_FRIEND_USER_ID");

        if (RunnerAndroidApplication.getCurrentUser() == null) {
            // Without a current user the details can't be shown
            getActivity().finish();
        } else {
            // A null or non-numeric id leaves id at 0, because Long.parseLong throws
            // NumberFormatException for both.
            long id = 0;
            try {
                id = Long.parseLong(friendUserId);
            } catch (NumberFormatException e) {
                Log.w(TAG2, "Parse User Id error", e);
            }
            user = new MobileUser(id);
            user.setDisplayName(friendName);
            currentUser = CurrentUserHolder.getInstance().getCurrentUser();
            // Despite its name, prepareUnfollowDialog sends the request for the friend's recent
            // workouts.
            prepareUnfollowDialog();
            ScrollView scrollViewRoot = (ScrollView) getView().findViewById(R.id.scrollViewRoot);
            attachListView(scrollViewRoot);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            if (friendName == null) {
                friendName = "";
            }
            actionBar.setCenterText(friendName);
            actionBar.showBackButton();
            if (unfollowEnabled) {
                // With unfollow disabled, the right button is cleared by passing 0 and a null
                // listener.
                actionBar.setRightButton(R.drawable.ic_social_unfollow, new UnfollowClickListener2(this));
            } else {
                actionBar.setRightButton(0, null);
            }
        }
    }

    public void onEvent(FriendWorkoutsEvent event) {
        Log.v(TAG2, "onEvent " + event);
        detachListView();
        if (event != null && event.getWorkouts() != null && event.getWorkouts().size() > 0) {
            // A non-empty list is sorted and filtered to the current plan. A null event, null list
            // or empty list gives an empty list. Either way the summary and both charts are
            // redrawn.
            workouts = filterWorkouts(event.getWorkouts());
        } else {
            workouts = new ArrayList<Workout>();
        }
        prepareBlockDialog();
    }

    public void onEventMainThread(FriendRemovedEvent event) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void onEvent(ApiResponseEvent event) {
        Log.v(TAG2, "onEvent " + event);
        // Only errors for the friend-workouts request are handled here; responses for other paths
        // are ignored.
        if ("/fitness/getRecentFriendWorkouts".equalsIgnoreCase(event.getPath())) {
            showAlertDialogText(event.getError().getTitle(), event.getError().getMessage("load friend's details"));
            detachListView();
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // Pulling to refresh sends the workouts request again through the same helper.
        prepareUnfollowDialog();
    }

    /**
     * Requests the friend's recent workouts, or tells the user that there is no connection.
     */
    private void prepareUnfollowDialog() {
        // When offline, no request is sent and the data already shown stays on screen.
        if (RunnerAndroidApplication.isNetworkAvailable()) {
            ApiClient apiClient = new ApiClient(RunnerAndroidApplication.getInstance(),
                    RunnerAndroidApplication.getInstance().getRequestQueue());
            apiClient.loadRecentFriendWorkouts(user);
        } else {
            showAlertDialogRes(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
        }
    }

    /**
     * A helper that sorts the workouts and keeps those of the current training plan.
     *
     * @param workouts - the workouts
     * @return the filtered workouts
     */
    private List<Workout> filterWorkouts(List<Workout> workouts) {
        List<Workout> filtered = new ArrayList<Workout>();
        if (workouts != null && workouts.size() > 0) {
            // Sorts the caller's list in place, using Workout's own ordering, before filtering.
            Collections.sort(workouts);
            for (Workout w : workouts) {
                // The plan id is read from the application on each pass, so this matches the plan
                // current at event time, not the plan field.
                if (w.getPlanId() == RunnerAndroidApplication.getInstance().getTrainingPlan().getId()) {
                    filtered.add(w);
                }
            }
        }

        return filtered;
    }

    /**
     * A helper to refresh the summary info and both charts.
     */
    private void prepareBlockDialog() {
        updateSummary();
        updateChart(true);
        updateChart(false);
    }

    /**
     * A helper to update the training plan current block's summary info
     * about total time, distance, and completion status.
     */
    private void updateSummary() {
        View viewStatus = getView().findViewById(R.id.viewStatus);
        // Set training plan completion
        int totalDay = plan.getWorkoutCount();
        int completedDay = 0;

        int day = -1;
        // A day is counted each time the day index differs from the previous matching workout, so
        // this relies on sorting having put same-day workouts next to each other. For example,
        // indices [0,0,1,3] count as 3 completed days.
        for (Workout w : workouts) {
            if (w.getPlanId() == plan.getId()
                    && w.getDayIndex() != day) {
                day = w.getDayIndex();
                completedDay++;
            }
        }

        ((TextView) viewStatus.findViewById(R.id.textViewDayAmount)).setText(String.valueOf(completedDay));
        ((TextView) viewStatus.findViewById(R.id.textViewDayTotal)).setText(String.valueOf(totalDay));
        ((TextView) viewStatus.findViewById(R.id.textViewLeftWorkouts)).setText(getResources().getString(R.string.workout_left_togo, totalDay - completedDay));
        ((ProgressBarLite) viewStatus.findViewById(R.id.progressBar)).setProgress(totalDay, completedDay);

        UnitSystem unitSystem = UnitSystem.from(getActivity());
        boolean isImperialUnits = (unitSystem == UnitSystem.IMPERIAL);

        // Now get the summary information about total distance and time for this block
        double blockDistance = 0;
        double blockSeconds = 0;
        boolean hasWorkout = false;
        for (Workout w : workouts) {
            blockDistance += w.getDistance();
            blockSeconds += w.getDuration();
            hasWorkout = true;
        }

        // Handle distance calculation
        blockDistance = UnitConverter.convertDistance(isImperialUnits, blockDistance);
        if (hasWorkout) {
            // Durations are summed as milliseconds. For example, 5,025,000 ms becomes 5025 s, and
            // the code below turns that into "01:23:45".
            blockSeconds /= 1000.0;
            // A negative converted distance shows as "0.00". Other values are shown with one
            // decimal.
            if (blockDistance >= 0) {
                ((TextView) viewStatus.findViewById(R.id.textViewDistance))
                        .setText(String.format("%.1f", blockDistance));
            } else {
                ((TextView) viewStatus.findViewById(R.id.textViewDistance)).setText("0.00");
            }

            if (isImperialUnits) {
                ((TextView) viewStatus.findViewById(R.id.textViewDistanceUnit))
                        .setText(R.string.util_miles);
            } else {
                ((TextView) viewStatus.findViewById(R.id.textViewDistanceUnit))
                        .setText(R.string.util_km);
            }

            // Handle duration
            int iBlockSeconds = (int) blockSeconds;
            int hours = iBlockSeconds / 3600;
            int minutes = (iBlockSeconds - hours * 3600) / 60;
            int seconds = iBlockSeconds - hours * 3600 - minutes * 60;

            ((TextView) viewStatus.findViewById(R.id.textViewTotalTime)).setText(
                    String.format("%02d:%02d:%02d", hours, minutes, seconds));
        } else {
            ((TextView) viewStatus.findViewById(R.id.textViewDistance)).setText("0.00");
            if (isImperialUnits) {
                ((TextView) viewStatus.findViewById(R.id.textViewDistanceUnit))
                        .setText(R.string.util_miles);
            } else {
                ((TextView) viewStatus.findViewById(R.id.textViewDistanceUnit))
                        .setText(R.string.util_km);
            }

            ((TextView) viewStatus.findViewById(R.id.textViewTotalTime)).setText("00:00:00");
        }
    }

    private void updateChart(boolean isPaceChart) {
        View viewChart = getView().findViewById(isPaceChart ? R.id.viewPace : R.id.viewDistance);
        drawChart(isPaceChart, viewChart);
    }

    /**
     * A helper method to set the required data to the provided chart.
     *
     * @param isPaceChart - true for the pace chart, false for the distance chart
     * @param chartView - the chart view to draw data on.
     */
    private void drawChart(boolean isPaceChart, View chartView) {
        ActiveRunnerChartV2 chart = (ActiveRunnerChartV2) chartView.findViewById(R.id.activeRunnerChart);
        List<ChartGroup> groups = new ArrayList<ChartGroup>();

        UnitSystem unitSystem = UnitSystem.from(getActivity());
        boolean isImperialUnits = (unitSystem == UnitSystem.IMPERIAL);
        // The plan's total distance in meters becomes miles or kilometers. For example, 5000 m
        // gives 5.0 km or about 3.11 mi.
        float totalDistance = (float) (plan.getTotalDistance() / (isImperialUnits ? 1609.344 : 1000.00));

        if (isPaceChart) {
            chart.setUnitLabel(getResources().getString(isImperialUnits ? R.string.graph_unit_pace_imperial : R.string.graph_unit_pace_metric));
            // the training plan pace chart should use automatic top
            chart.setAutoTop();
            chart.setMinValue(10);
        } else {
            chart.setUnitLabel(getResources().getString(isImperialUnits ? R.string.graph_unit_distance_imperial : R.string.graph_unit_distance_metric));
            chart.setFixedTop(plan.getGoal(), totalDistance);
            chart.setMinValue(5);
        }

        // Days are grouped three to a group, labeled "W1", "W2" and so on.
        int week = 1;
        ChartGroup group = new ChartGroup(Objects.requireNonNull(chart),
                String.format("W%d", week));

        int day = -1;
        // One bar is added for each plan day. The inner loop scans workouts from the end and stops
        // at the first workout whose day index equals i.
        for (int i = 0; i < plan.getWorkoutCount(); i++) {
            boolean foundWorkout = false;
            for (int j = workouts.size() - 1; j >= 0; j--) {
                Workout workout = workouts.get(j);
                if (workout.getDayIndex() == i) {
                    if (workout.getDayIndex() != day) {
                        day = workout.getDayIndex();
                        foundWorkout = true;
                        float value = 0;
                        if (isPaceChart) {
                            // The converted pace is divided by 60, so for example 360 becomes 6.0
                            // on the chart.
                            value = (float) UnitConverter.convertPace(isImperialUnits, workout.getPace()) / 60;
                        } else {
                            value = (float) UnitConverter.convertDistance(isImperialUnits, workout.getDistance());
                        }
                        group.getBars().add(new ChartBar(Objects.requireNonNull(chart), value));
                        break;
                    }
                }
            }
            // A day with no workout still gets a zero bar, so the bars stay aligned with the plan
            // days.
            if (!foundWorkout) {
                group.getBars().add(new ChartBar(Objects.requireNonNull(chart), 0));
            }

            // A group is closed after every third day: days 0–2 form W1 and days 3–5 form W2. Only
            // full groups are added to groups, so bars for a final partial group are not shown.
            if ((i + 1) % 3 == 0) {
                groups.add(group);
                week++;
                group = new ChartGroup(Objects.requireNonNull(chart),
                        String.format("W%d", week));
            }
        }

        chart.setGroups(groups);
    }
}
