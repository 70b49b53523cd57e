/*
 * Shows the current user's feed of recent activity in a list, loading it through ApiClient when
 * the view is built, on pull-to-refresh, and after a workout detail screen returns result 1105.
 * The request answers through the event bus rather than a return value. A RecentActivityListEvent
 * replaces recentActivities and toggles the empty-state view, while an ApiResponseEvent for the
 * same path detaches the list and shows an error dialog. The package-visible openWorkoutDetails
 * turns a feed GUID into a local workout, searching the program log before the free-run log, and
 * opens the detail activity for a result.
 */
package com.pelvivio.aps.runner.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import badge.BubbleCounter;
import config.AppConfig;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ActivityIntents;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.activities.LogDetailsActivity;
import com.pelvivio.aps.runner.data.ApiClient;
import com.pelvivio.aps.runner.data.CurrentUser;
import com.pelvivio.aps.runner.data.CurrentUserHolder;
import com.pelvivio.aps.runner.data.RecentActivity;
import com.pelvivio.aps.runner.data.WorkoutReference;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.flurry.android.FlurryAgent;

import Events.ApiResponseEvent;
import Events.NetworkStateEvent;
import Events.RecentActivityListEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The onEvent handlers only receive events while RunnerBaseFragment keeps this instance registered
 * with EventBus, which lasts from onViewCreated to onDestroyView.
 */
public class NewsListFragment extends RunnerBaseFragment {

    private static final String TAG = NewsListFragment.class.getSimpleName();
    /**
     * Links startActivityForResult in openWorkoutDetails with the check in onActivityResult.
     */
    private static final int REQUEST_CODE_MY_WORKOUT = 3101;

    private NewsListAdapter newsAdapter;
    private ListView newsListView;
    private View noNewsView;

    private ApiClient socialActions;
    com.android.volley.toolbox.n_2 requestQueue;

    /**
     * Replaced as a whole by each RecentActivityListEvent, and never null once onCreateView has
     * run.
     */
    List<RecentActivity> recentActivities;

    public static NewsListFragment newInstance() {
        NewsListFragment fragment = new NewsListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_news_list, container, false);

        recentActivities = new ArrayList<>();
        FragmentActivity activity = getActivity();
        newsAdapter = new NewsListAdapter(this, activity);

        newsListView = (ListView) fragmentLayout.findViewById(R.id.listViewNews);
        newsListView.setAdapter(newsAdapter);
        noNewsView = fragmentLayout.findViewById(R.id.textViewNoNews);

        RunnerAndroidApplication r = (RunnerAndroidApplication)getActivity().getApplication();
        requestQueue = r.getInstance().getRequestQueue();

        RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
        AppConfig appConfig = RunnerAndroidApplication.getAppConfig();
        socialActions = new ApiClient(app, appConfig);

        // Sends the first load; its outcome arrives later in one of the onEvent handlers.
        refreshNews();
        FlurryAgent.logEvent("BUDDY_VIEW_NEWS");
        return fragmentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called after super.onActivityCreated has already looked up the activity's
        // ActionBarController, so the list can report pull-to-refresh to onRefreshStarted.
        attachListView(newsListView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar belongs to the host activity and is reused by other fragments, so each
        // resume clears its title and hides its buttons; a host without one is skipped.
        TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            actionBar.setCenterText("");
            actionBar.resetButtons();
            actionBar.hideButtons();
        }
        syncCurrentUser();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code or result code leaves the feed unchanged.
        if ( requestCode == REQUEST_CODE_MY_WORKOUT && resultCode == 1105 ) {
            refreshNews();
        }

    }

    @SuppressWarnings("unused")
    public void onEvent(ApiResponseEvent event) {
        Log.v(TAG, "onEvent " + event);
        // Matches the recent-activity path case-insensitively; this fragment ignores errors from
        // other paths.
        if ("/fitness/getRecentActivity".equalsIgnoreCase(event.getPath())) {
            detachListView();
            showAlertDialogText(event.getError().getTitle(), event.getError().getMessage("load news"));
            noNewsView.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(RecentActivityListEvent event) {
        Log.v(TAG, "onEvent " + event);
        // A null event or a null list counts as an empty feed, so recentActivities is never null
        // after this.
        if (event != null && event.getActivities() != null) {
            recentActivities = event.getActivities();
        }
        else {
            recentActivities = new ArrayList<>();
        }
        // Zero items show the empty-state view and any other count hides it; for example, 3
        // activities hide it and the adapter redraws with them.
        if (recentActivities.size() == 0) {
            noNewsView.setVisibility(View.VISIBLE);
        }
        else {
            noNewsView.setVisibility(View.GONE);
        }
        newsAdapter.notifyDataSetChanged();
        // Reattaches the list to the action bar controller, which an earlier error response may
        // have detached.
        listHelper.attachView(newsListView, this);
    }

    @SuppressWarnings("unused")
    public void onEvent(NetworkStateEvent event) {
        Log.v(TAG, "onEvent " + event);
        // Re-syncs only when the event reports an inactive state and the fragment is resumed.
        if (!event.isActive() && isResumed()) {
            syncCurrentUser();
        }
    }

    /**
     * Without a network, the no-connection dialog is shown and no request is sent.
     */
    private void refreshNews() {
        if (RunnerAndroidApplication.isNetworkAvailable()) {
            socialActions.loadRecentActivity();
        }
        else {
            showAlertDialogRes(R.string.comment_dialog_no_connect_title, R.string.comment_dialog_no_connect_message);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        refreshNews();
    }

    private void syncCurrentUser() {
        CurrentUser currentUser = CurrentUserHolder.getInstance().getCurrentUser();
        // With no user, or a user whose id string is empty, there is nothing to refresh.
        if (currentUser == null || TextUtils.isEmpty(currentUser.getUserIdString())) {
            return;
        }

        BubbleCounter.refresh(currentUser.getUserIdString());
        // Posts a NetworkStateEvent with true after refreshing the counter for that id.
        NetworkStateEvent.post(true);
    }

    private void showBuddyWorkouts(String userId, String userName) {
        if (!isResumed()) {
            return;
        }
        final HashMap<String, String> flurryMap = new HashMap<>();
        flurryMap.put("fromPage", "NewsList");
        FlurryAgent.logEvent("BUDDY_VIEW_BUDDY_WORKOUTS", flurryMap);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        BuddiesDetailsFragment fragment = BuddiesDetailsFragment.newInstance(userId, userName, true);
        transaction.replace(R.id.content, fragment, BuddiesDetailsFragment.class.getSimpleName());
        transaction.addToBackStack(BuddiesDetailsFragment.class.getSimpleName());
        transaction.commit();
    }

    final void openWorkoutDetails(String activityGuid) {
        // An empty or null GUID does nothing.
        if ( !TextUtils.isEmpty(activityGuid)) {

            WorkoutReference ref = RunnerAndroidApplication.getInstance().getWorkoutLog().findByGuid(activityGuid);
            if ( ref == null ) {
                // look into free runs
                ref = RunnerAndroidApplication.getInstance().getFreeRunLog().findByGuid(activityGuid);
            }
            // Found in neither log: a dialog asks the user, WorkoutNotFoundListener handles the
            // positive button with this fragment, and the negative button only closes the dialog.
            if ( ref == null ) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.news_dialog_workout_not_exist_title)
                        .setMessage(R.string.news_dialog_workout_not_exist_message)
                        .setPositiveButton(R.string.news_dialog_workout_not_exist_yes, new WorkoutNotFoundListener(this))
                        .setNegativeButton(R.string.news_dialog_workout_not_exist_no, null)
                        .create()
                .show();
            }
            else {

                Intent workoutLogDetailIntent = ActivityIntents.create(
                        getActivity(),
                        LogDetailsActivity.class);
                // The extras depend on comparing program ids, not on which log held the reference.
                // A matching id sends the workout index and data index; anything else goes as a
                // free run, with the data index sent as the free-run index.
                if ( ref.getWorkout().getProgramId() == RunnerAndroidApplication.getInstance().getWorkoutLog().getProgramId()) {
                    workoutLogDetailIntent.putExtra("EXTRA_WORKOUT_INDEX", ref.getWorkout().getIndex());
                    workoutLogDetailIntent.putExtra("EXTRA_WORKOUT_DATA_INDEX", ref.getDataIndex());
                }
                else { // it's a free run
                    workoutLogDetailIntent.putExtra("EXTRA_WORKOUT_INDEX", ref.getWorkout().getIndex());
                    workoutLogDetailIntent.putExtra("EXTRA_FREE_RUN", true);
                    workoutLogDetailIntent.putExtra("EXTRA_FREE_RUN_INDEX", ref.getDataIndex());
                }
                FlurryAgent.logEvent("BUDDY_VIEW_MY_WORKOUT");
                // Started for a result so that onActivityResult can reload the feed when this
                // screen returns 1105.
                startActivityForResult(workoutLogDetailIntent, REQUEST_CODE_MY_WORKOUT);
            }
        }
    }


}
