/*
 * Shows a friend's progress in the app's current training plan: days completed, total distance and
 * moving time, and two per-day charts of pace and distance. newInstance stores the friend's id and
 * name, onCreateView reads them, and onActivityCreated builds a MobileUser and asks
 * WorkoutDispatcher to synchronize that user's workouts. The results arrive as a
 * FriendWorkoutsEvent, which replaces the workouts list. startRefreshing then redraws the status
 * panel and both charts from that list. An API error on the recent-friend-workouts path shows a
 * dialog, and a FriendsRevokedEvent closes the host activity.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.TrainingPlan;
import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.ApiResponseEvent;
import com.pelvivio.aps.runner.eventbus.FriendWorkoutsEvent;
import com.pelvivio.aps.runner.eventbus.FriendsRevokedEvent;
import com.pelvivio.aps.runner.model.data.CloudWorkout;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.dispatchers.WorkoutDispatcher;
import com.pelvivio.aps.runner.ui.widget.ActiveRunnerChart;
import com.pelvivio.aps.runner.ui.widget.ProgressBarLite;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.utils.DistanceCalculator;
import com.pelvivio.aps.runner.utils.UnitSystem;
import com.pelvivio.aps.runner.config.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BuddiesDetailsFragment extends ShareStatusBaseFragment {
    private static final String TAG = BuddiesDetailsFragment.class.getSimpleName();
    private List<CloudWorkout> workouts;
    private TrainingPlan workoutStats;
    private MobileUser user;
    private CurrentUser currentUser;
    private boolean showUnfollow = true;
    private String friendName;

    /**
     * No unfollow flag is stored here, so onCreateView falls back to its default of true and the
     * unfollow button is shown.
     */
    public static BuddiesDetailsFragment newInstance(String userId, String userDisplayName) {
        BuddiesDetailsFragment buddiesDetailsFragment = new BuddiesDetailsFragment();

        Bundle extras = new Bundle();
        extras.putString("ARGS_FRIEND_USER_ID", userId);
        extras.putString("ARGS_FRIEND_NAME", userDisplayName);
        buddiesDetailsFragment.setArguments(extras);

        return buddiesDetailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_buddies_details, container, false);

        // workouts and workoutStats must be set here before onActivityCreated, because
        // startRefreshing reads both straight away.
        workouts = new ArrayList<>();
        workoutStats = RunnerAndroidApplication.getInstance().getTrainingPlan();
        showUnfollow = getArguments().getBoolean("ARGS_ACTION_UNFOLLOW", true);
        friendName = getArguments().getString("ARGS_FRIEND_NAME");
        // The empty fallback keeps the action bar text and the MobileUser display name non-null.
        if (friendName == null) friendName = "";

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first draw happens before any data arrives, so the panel and charts show zeroes from
        // the empty list.
        startRefreshing();

        String buddyId = getArguments().getString("ARGS_FRIEND_USER_ID");

        // Without an account the activity closes and no sync is requested.
        if (RunnerAndroidApplication.getAccount() == null) {
            getActivity().finish();
        } else {
            long userId = 0;
            // A missing or non-numeric id makes parseLong throw, which leaves userId at 0. The
            // sync still runs for user 0.
            try {
                userId = Long.parseLong(buddyId);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Parse User Id error", e);
            }
            user = new MobileUser(userId);
            user.setDisplayName(friendName);
            currentUser = UserSession.getInstance().getCurrentUser();
            // The first load passes true to showProgress, while a pull-to-refresh through
            // onRefresh passes false.
            syncWorkouts(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar belongs to the host activity and may be absent, in which case nothing is
        // set.
        TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            if (friendName == null) friendName = "";
            actionBar.setCenterText(friendName);
            actionBar.showBackButton();
            if (showUnfollow) {
                actionBar.setRightButton(R.drawable.ic_social_unfollow, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener reads the user field when clicked, so it uses the
                        // MobileUser built in onActivityCreated.
                        confirmUnfollow(user);
                    }
                });
            } else {
                // Passing 0 and null removes the right button when unfollow is turned off.
                actionBar.setRightButton(0, null);
            }
        }
    }

    public void onEvent(FriendWorkoutsEvent event) {
        Log.v(TAG, "onEvent " + event);

        hideProgress();
        // A null event, a null list or an empty list all reset the list to empty, so the redraw
        // shows zeroes instead of stale data.
        if (event != null && event.getWorkouts() != null && event.getWorkouts().size() > 0) {
            workouts = filterUserWorkouts(event.getWorkouts());
        } else {
            workouts = new ArrayList<>();
        }

        startRefreshing();
    }

    public void onEventMainThread(FriendsRevokedEvent event) {
        if (getActivity() != null) getActivity().finish();
    }

    public void onEvent(ApiResponseEvent event) {
        Log.v(TAG, "onEvent " + event);
        // Only errors for this path are handled here; responses for other paths are ignored by
        // this fragment.
        if ("/getRecentFriendWorkouts".equalsIgnoreCase(event.getPath())) {
            showAlertDialog(event.getError().getCustomerFriendlyTitle(), event.getError().getCustomerFriendlyMessage("load friend's details"));
            hideProgress();
        }
    }

    @Override
    public void onRefresh() {
        syncWorkouts(false);
    }

    private void syncWorkouts(boolean clearData) {
        if (RunnerAndroidApplication.isNetworkConnected()) {
            WorkoutDispatcher.getInstance().synchronizeWorkouts(user);
            showProgress(clearData);
        } else {
            showAlertDialog(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
        }
    }

    /**
     * Sorts the caller's list in place, using CloudWorkout's natural order, then keeps only
     * workouts whose program id matches the current plan's. The sorted order is kept, and an empty
     * or null input gives an empty list.
     */
    private List<CloudWorkout> filterUserWorkouts(List<CloudWorkout> cloudWorkouts) {
        List<CloudWorkout> filteredWorkouts = new ArrayList<>();
        if (cloudWorkouts != null && cloudWorkouts.size() > 0) {
            Collections.sort(cloudWorkouts);
            for (CloudWorkout workout : cloudWorkouts) {
                if (workout.getProgramId() == RunnerAndroidApplication.getInstance().getTrainingPlan().getProgramId()) {
                    filteredWorkouts.add(workout);
                }
            }
        }
        return filteredWorkouts;
    }

    private void startRefreshing() {
        showProgressDialog();
        updateChart(true);
        updateChart(false);
    }

    private void showProgressDialog() {
        View v = getView().findViewById(R.id.viewStatus);

        // The number of days in the plan is used both as the total and as the progress bar's
        // maximum.
        int totalSchedDays = workoutStats.getDayCount();
        int totalDaysCompleted = 0;
        int currentProgramId = workoutStats.getProgramId();
        int dayId = -1;

        // A day is counted each time a workout's day differs from the previous counted day, so
        // only adjacent repeats collapse. For example, days 0,0,1,2 count 3, but days 0,1,0 also
        // count 3.
        for (CloudWorkout workout : workouts) {
            if (workout.getProgramId() == currentProgramId && workout.getDay() != dayId) {
                totalDaysCompleted++;
                dayId = workout.getDay();
            }
        }

        TextView txtViewAmount = (TextView) v.findViewById(R.id.textViewDayAmount);
        txtViewAmount.setText(String.valueOf(totalDaysCompleted));

        TextView txtViewTotal = (TextView) v.findViewById(R.id.textViewDayTotal);
        txtViewTotal.setText(String.valueOf(totalSchedDays));

        TextView txtViewLeft = (TextView) v.findViewById(R.id.textViewLeftWorkouts);
        // The remaining count is total minus completed, for example 24 - 9 = 15.
        txtViewLeft.setText(getResources().getString(R.string.workout_left_togo, totalSchedDays - totalDaysCompleted));


        int progress = totalDaysCompleted;
        ProgressBarLite progressBar = (ProgressBarLite) v.findViewById(R.id.progressBar);
        progressBar.setProgress(totalSchedDays, progress);

        boolean isImperial = UnitSystem.fromContext(getActivity()) == UnitSystem.IMPERIAL;
        double distance = 0;
        double movingTime = 0;
        boolean hasValue = false;
        // Distance and duration are summed over every workout in the list, and hasValue records
        // whether the list had any entries at all.
        for (CloudWorkout workout : workouts) {
            distance += workout.getDistance();
            movingTime += workout.getDuration();
            hasValue = true;
        }

        // The sum is converted to miles or km for display before the sign check below.
        distance = DistanceCalculator.toDisplayDistance(isImperial, distance);
        if (hasValue) {
            // The division by 1000 treats durations as milliseconds.
            double movingTimeInSecond = movingTime / 1000.0;
            // A non-negative distance is shown with one decimal, for example 5.0, while a negative
            // result falls back to "0.00".
            if (distance >= 0)
                ((TextView) v.findViewById(R.id.textViewDistance)).setText(String.format("%.1f", distance));
            else
                ((TextView) v.findViewById(R.id.textViewDistance)).setText("0.00");

            if (isImperial) {
                ((TextView) v.findViewById(R.id.textViewDistanceUnit)).setText(R.string.util_miles);
            } else {
                ((TextView) v.findViewById(R.id.textViewDistanceUnit)).setText(R.string.util_km);
            }

            // The cast applies before the division, so hours use integer division. For example,
            // 3,725,000 ms is 3725 s, which gives hour 1, minute 2 and second 5, shown as
            // "01:02:05".
            int hour = (int) movingTimeInSecond / 3600;
            int minute = (int) ((movingTimeInSecond - 3600 * hour) / 60);
            int second = (int) (movingTimeInSecond - 3600 * hour - 60 * minute);
            ((TextView) v.findViewById(R.id.textViewTotalTime)).setText(String.format("%02d:%02d:%02d", hour, minute, second));
        } else {
            ((TextView) v.findViewById(R.id.textViewDistance)).setText("0.00");

            if (isImperial) {
                ((TextView) v.findViewById(R.id.textViewDistanceUnit)).setText(R.string.util_miles);
            } else {
                ((TextView) v.findViewById(R.id.textViewDistanceUnit)).setText(R.string.util_km);
            }
            ((TextView) v.findViewById(R.id.textViewTotalTime)).setText("00:00:00");
        }
    }

    /**
     * true redraws the pace page and false redraws the distance page. Each page holds its own
     * chart.
     */
    private void updateChart(boolean isPace) {
        View pageView = getView().findViewById(isPace ? R.id.viewPace : R.id.viewDistance);
        populateChart(isPace, pageView);
    }

    private void populateChart(boolean updatePace, View pageView) {
        ActiveRunnerChart chart = (ActiveRunnerChart) pageView.findViewById(R.id.activeRunnerChart);
        List<ActiveRunnerChart.ChartGroup> groups = new ArrayList<>();

        boolean isImperial = UnitSystem.fromContext(getActivity()) == UnitSystem.IMPERIAL;
        String aUnit;

        if (isImperial) {
            aUnit = getString(R.string.graph_unit_distance_imperial);
        } else {
            aUnit = getString(R.string.graph_unit_distance_metric);
        }

        // The plan's goal distance is divided by metres per mile or per km, so 5000 gives 5.0 km,
        // or about 3.11 miles.
        float unit = (float) (workoutStats.getGoalDistance() / (isImperial ? 1609.344 : 1000.0));

        // The pace chart replaces the unit label and has no goal line. Only the distance chart
        // shows the goal, in the same display unit.
        if (updatePace) {
            if (isImperial) {
                aUnit = getString(R.string.graph_unit_pace_imperial);
            } else {
                aUnit = getString(R.string.graph_unit_pace_metric);
            }
            chart.setUnitLabel(aUnit);
            chart.clearGoal();
            chart.setMinValue(10);
        } else {
            chart.setUnitLabel(aUnit);
            chart.setGoal(workoutStats.getGoal(), unit);
            chart.setMinValue(5);
        }

        int groupId = 1;
        ActiveRunnerChart.ChartGroup group = chart.new ChartGroup(String.format("W%d", groupId));
        int dayId = -1;
        // Each plan day gets exactly one entry. A group labelled W1, W2 and so on is added after
        // every third day, so 27 days give 9 groups.
        for (int i = 0; i < workoutStats.getDayCount(); i++) {
            boolean hasValue = false;
            // The scan runs from the end of the list, so when several workouts share day i, the
            // last one in list order is plotted and the break stops the search.
            for (int j = workouts.size() - 1; j >= 0; j--) {
                CloudWorkout workout = workouts.get(j);
                if (workout.getDay() == i && workout.getDay() != dayId) {
                    dayId = workout.getDay();

                    // Pace goes through toDisplayTime and is then divided by 60, while distance
                    // uses the same display conversion as the status panel.
                    float value = updatePace ?
                                  (float) DistanceCalculator.toDisplayTime(isImperial, workout.getPace()) / 60f :
                                  (float) DistanceCalculator.toDisplayDistance(isImperial, workout.getDistance());

                    group.getEntries().add(chart.new ChartEntry(value));
                    hasValue = true;
                    break;
                }
            }
            // A zero entry keeps later days in the right position when a day has no workout.
            if (!hasValue) {
                group.getEntries().add(chart.new ChartEntry(0f));
            }

            if (((i + 1) % 3) == 0) {
                groups.add(group);
                group = chart.new ChartGroup(String.format("W%d", ++groupId));
            }
        }
        chart.setGroups(groups);
    }
}
