/*
 * Shows a list of friends' recent workouts and marks which ones the current user has already
 * high-fived or commented on. onCreateView builds the adapter and an ApiClient and starts a cursor
 * loader. onResume then requests recent friend workouts, or swaps in BuddiesConnectFragment when
 * the user is signed out. When the workouts arrive, a request for their high-five and comment
 * totals follows, while the loader separately groups locally stored high-five and comment rows by
 * workout guid. recentWorkouts, commentTotals and highFiveGroups are each replaced as a whole, and
 * the adapter is notified after every change.
 */
package com.pelvivio.aps.runner.fragments;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.ApiClient;
import com.pelvivio.aps.runner.data.CurrentUser;
import com.pelvivio.aps.runner.data.CurrentUserHolder;
import com.pelvivio.aps.runner.data.HighFiveCommentTotal;
import com.pelvivio.aps.runner.data.RecentFriendsWorkout;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.pelvivio.passport.data.PassportSession;
import com.flurry.android.FlurryAgent;

import config.AppConfig;
import counters.BubbleCounter;
import events.ApiResponseEvent;
import events.NetworkStateEvent;
import events.PostResultEvent;
import events.RecentWorkoutsEvent;
import events.SessionChangedEvent;
import events.TabRefreshEvent;
import loaders.CommentTotalLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BuddiesListFragment extends RunnerBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = BuddiesListFragment.class.getSimpleName();

    private BuddiesAdapter adapter;

    private ListView buddiesList;
    com.android.volley.toolbox.n_2 imageLoader;

    /**
     * Workouts from the latest RecentWorkoutsEvent; replaced rather than appended, and reset to an
     * empty list when an event brings none.
     */
    List<RecentFriendsWorkout> recentWorkouts;

    /**
     * Totals from the latest successful SessionChangedEvent; findTotal searches this list by
     * workout guid.
     */
    List<HighFiveCommentTotal> commentTotals;

    /**
     * Per-workout flags built from the local cursor in onLoadFinished and emptied in
     * onLoaderReset.
     */
    List<HighFiveGroup> highFiveGroups;

    private View connectView;

    /**
     * Owner id used in the loader query; set to "UNKNOWN" when there is no current user.
     */
    private String userId;

    private ApiClient buddyService;
    /**
     * Keeps the first onResume from restarting the loader that initLoader in onCreateView has just
     * started.
     */
    private boolean firstLoad = true;
    private TransparentActionBar actionBar;
    /**
     * Receives the bubble count that updateBubbleCount posts in a message.
     */
    private Handler handler = new BuddiesHandler(this);
    static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        final View view = inflater.inflate(R.layout.buddies_list_layout, parent, false);

        RunnerAndroidApplication app = (RunnerAndroidApplication) getActivity().getApplication();
        imageLoader = RunnerAndroidApplication.getInstance().getImageLoader();

        // Fresh empty lists are created before the adapter is built, so it has lists to read
        // before any data arrives.
        recentWorkouts = new ArrayList<>();
        commentTotals = new ArrayList<>();
        highFiveGroups = new ArrayList<>();

        RunnerAndroidApplication.getInstance();
        RunnerAndroidApplication.prepare();
        final CurrentUser user = CurrentUserHolder.get().getCurrentUser();
        if (user != null) {
            userId = user.getUserIdString();
        } else {
            userId = "UNKNOWN";
        }
        FragmentActivity context = getActivity();
        adapter = new BuddiesAdapter(this, context);

        buddiesList = (ListView) view.findViewById(R.id.listViewBuddies);
        buddiesList.setAdapter(adapter);

        connectView = view.findViewById(R.id.viewBuddiesConnect);
        TextView connectText = (TextView) view.findViewById(R.id.textViewConnect);
        connectText.setText(R.string.buddies_sign_in_add_friends);
        connectText.setOnClickListener(new ConnectClickListener(this));

        // The connect prompt stays hidden until a RecentWorkoutsEvent reports no workouts.
        connectView.setVisibility(View.GONE);

        RunnerAndroidApplication app3 = RunnerAndroidApplication.getInstance();
        RunnerAndroidApplication.getInstance();
        AppConfig cfg3 = RunnerAndroidApplication.getConfig();
        buddyService = new ApiClient(app3, cfg3);

        // Loader id 0 is used here and in every restartLoader call, so all of them refer to the
        // same query.
        firstLoad = true;
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        attachListView(BuddiesListFragment.this.buddiesList);
    }

    @Override
    public void onResume() {
        super.onResume();
        actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        final boolean isAuthenticated = RunnerAndroidApplication.isLoggedIn();
        // A signed-in user gets the action bar buttons, a fresh workouts request and a new bubble
        // count.
        if (isAuthenticated) {
            if (actionBar != null) {
                actionBar.setCenterText(R.string.buddies_label);
                actionBar.setLeftButton(R.string.news_label, new NewsClickListener(this));
                actionBar.setRightButton(R.drawable.ic_social_group, new SocialClickListener(this));
            }
            loadBuddies();
            // On later resumes the query runs again, so rows written while the fragment was away
            // show up in highFiveGroups.
            if (!firstLoad) {
                getLoaderManager().restartLoader(0, null, this);
            }
            firstLoad = false;
            updateBubbleCount();
        } else {
            // A signed-out user sees the connect screen instead; this replacement is not added to
            // the back stack.
            BuddiesConnectFragment detailsFragment = new BuddiesConnectFragment();
            FragmentTransaction tr = getFragmentManager().beginTransaction();
            tr.replace(R.id.content, detailsFragment, "fragment_buddiesConnectFragment");
            tr.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The bubbles are cleared on pause because the action bar belongs to the activity and
        // would keep showing them on the next screen.
        if (actionBar != null) {
            actionBar.setLeftBubble(0);
            actionBar.setRightBubble(0);
        }
    }

    public void onEvent(RecentWorkoutsEvent event) {
        Log.v(TAG, "onEvent " + event);

        // A non-empty list shows the list and chains the totals request. A null event, a null list
        // or an empty list switches to the connect prompt instead.
        if (event != null && event.getWorkouts() != null && event.getWorkouts().size() > 0) {
            recentWorkouts = event.getWorkouts();
            buddiesList.setVisibility(View.VISIBLE);
            connectView.setVisibility(View.GONE);
            loadHighFiveTotals();
        } else {
            detachListView();

            recentWorkouts = new ArrayList<>();

            buddiesList.setVisibility(View.GONE);
            connectView.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    public void onEvent(ApiResponseEvent event) {
        Log.v(TAG, "onEvent " + event);

        // Only errors from these three endpoints are handled here; errors from any other path are
        // ignored.
        if ("/fitness/getRecentFriendWorkouts".equalsIgnoreCase(event.getPath())
                || "/fitness/getCommentHighFiveTotals".equalsIgnoreCase(event.getPath())
                || "/fitness/postWorkoutHighFive".equalsIgnoreCase(event.getPath())) {
            detachListView();
            showAlertDialogText(event.getResponse().getErrorTitle(), event.getResponse().getErrorMessage("load buddies' activities"));
            adapter.notifyDataSetChanged();
        }
    }

    public void onEvent(SessionChangedEvent event) {
        Log.v(TAG, "onEvent " + event);

        detachListView();

        // A failed event or null totals leaves the previous commentTotals in place, although the
        // list view is still detached.
        if (!event.isFailed() && event.getTotals() != null) {
            commentTotals = event.getTotals();
            adapter.notifyDataSetChanged();
        }
    }

    public void onEvent(PostResultEvent event) {
        Log.v(TAG, "onEvent " + event);
        // A failed high-five reloads both the local rows and the server totals, so the marks are
        // rebuilt before the dialog reports the failure. A successful post does nothing here.
        if (!event.isSuccess()) {
            getLoaderManager().restartLoader(0, null, this);
            loadHighFiveTotals();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.buddies_high_five_post_title).setMessage(R.string.buddies_high_five_post_message)
                    .setPositiveButton(R.string.dialog_ok, null).setCancelable(true).create().show();
        }
    }
    public void onEvent(TabRefreshEvent event) {
        Log.d(TAG, "on Event: " + event);
        updateBubbleCount();
    }

    public void onEvent(NetworkStateEvent event) {
        Log.d(TAG, "on Event: " + event);
        updateBubbleCount();
    }

    /**
     * PassportSession is set up before the current user is read. The count is posted under the key
     * "leftNumber", and nothing is posted when there is no user or the id is empty.
     */
    public void updateBubbleCount() {
        PassportSession.init(getActivity());
        CurrentUser user = CurrentUserHolder.get().getCurrentUser();
        if (user != null && !TextUtils.isEmpty(user.getUserIdString())) {
            int count = BubbleCounter.count(user.getUserIdString());
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("leftNumber", count);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * Does nothing while actionBar is null, which is the case before onResume has found it or when
     * the layout has none.
     */
    private void setBubble(boolean isLeft, int count) {
        if (actionBar != null) {
            if (isLeft) {
                actionBar.setLeftBubble(count);
            } else {
                actionBar.setRightBubble(count);
            }
        }
    }

    private void loadBuddies() {
        if (RunnerAndroidApplication.isNetworkAvailable()) {
            // Asks for 10 recent friend workouts; the answer arrives later as a
            // RecentWorkoutsEvent or an ApiResponseEvent.
            buddyService.requestRecentFriendWorkouts(10);
        } else {
            showAlertDialogRes(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
        }
    }

    /**
     * Sends one guid per workout, in list order. Without a network this does nothing and shows no
     * dialog, unlike loadBuddies.
     */
    private void loadHighFiveTotals() {
        if (RunnerAndroidApplication.isNetworkAvailable()) {
            ArrayList<String> guids = new ArrayList<>();
            for (RecentFriendsWorkout workout : recentWorkouts) {
                guids.add(workout.getGuid());
            }
            buddyService.requestHighFiveCommentTotals(guids, false);
        }
    }

    /**
     * Commits only while resumed, so the transaction is never committed after the fragment's state
     * has been saved. The back stack entry lets Back return to this list.
     */
    final void showConnections() {
        if (isResumed()) {
            ConnectionsFragment detailsFragment = ConnectionsFragment.newInstance();
            FragmentTransaction tr = getFragmentManager().beginTransaction();
            tr.replace(R.id.content, detailsFragment, "fragment_ConnectionsFragment");
            tr.addToBackStack("fragment_ConnectionsFragment");
            tr.commit();
        }
    }

    final void showNews() {
        if (isResumed()) {
            NewsListFragment newsListFragment = NewsListFragment.newInstance();
            FragmentTransaction tr = getFragmentManager().beginTransaction();
            tr.replace(R.id.content, newsListFragment, "fragment_NewsListFragment");
            tr.addToBackStack("fragment_NewsListFragment");
            tr.commit();
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        loadBuddies();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // the owner id is quoted inside the statement, so its single quotes are doubled
        String ownerId = userId == null ? null : userId.replace("'", "''");
        // Sorting by workout_guid keeps all rows for one workout next to each other, which the
        // grouping in onLoadFinished depends on. An id of O'Neil becomes owner_id = 'O''Neil'.
        String query = String.format(Locale.US,
                "select * from post_high_five_comment where owner_id = '%s' order by workout_guid", ownerId);
        return new CommentTotalLoader(getActivity(), query);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
        // Merges consecutive rows that share a guid into one group. A category of 1 counts as a
        // comment and any other value as a high five. For example, rows (a,1), (a,0), (b,0) give a
        // group for a with both flags set and a group for b with the high-five flag set.
        List<HighFiveGroup> groups = new ArrayList<>();
        if (result != null && result.getCount() > 0) {
            // "UNKNOWN" is the starting value of current; the groups.size() check means even a
            // first row whose guid is "UNKNOWN" starts a new group.
            String current = "UNKNOWN";
            result.moveToFirst();
            do {
                String guid = result.getString(
                        result.getColumnIndex("workout_guid"));
                boolean isComment = result.getInt(
                        result.getColumnIndex("category"))
                        == 1;
                // Rows with an empty guid are skipped and do not change current.
                if (!TextUtils.isEmpty(guid)) {
                    if (guid.equals(current) && groups.size() > 0) {
                        if (isComment) {
                            groups.get(groups.size() - 1).comment = true;
                        } else {
                            groups.get(groups.size() - 1).highFive = true;
                        }
                    } else {
                        groups.add(new HighFiveGroup(guid, !isComment, isComment));
                    }
                    current = guid;
                }
            } while (result.moveToNext());
        }
        // The list is replaced even when the cursor is null or empty, which clears every mark.
        highFiveGroups = groups;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset loader leaves no groups, so the list shows no marks until the next load
        // finishes.
        highFiveGroups = new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the first total whose guid matches, ignoring case. Returns null for a null or empty
     * list, an empty guid, or no match.
     */
    private static HighFiveCommentTotal findTotal(String guid, List<HighFiveCommentTotal> totals) {
        if (totals != null && totals.size() > 0 && !TextUtils.isEmpty(guid)) {
            for (HighFiveCommentTotal total : totals) {
                if (guid.equalsIgnoreCase(total.getWorkoutGuid())) {
                    return total;
                }
            }
        }
        return null;
    }

    /**
     * An empty guid does nothing. The view is deselected before the network check, so it is
     * deselected even when offline, while the analytics event is logged only when the post is
     * actually sent.
     */
    private void sendHighFive(String workoutGuid, View view) {
        if (!TextUtils.isEmpty(workoutGuid)) {
            view.setSelected(false);
            if (RunnerAndroidApplication.isNetworkAvailable()) {
                FlurryAgent.logEvent("BUDDY_HIGH_FIVE_SENT");
                buddyService.postWorkoutHighFive(workoutGuid);
            } else {
                showAlertDialogRes(R.string.buddies_dialog_no_connect_title,
                        R.string.buddies_dialog_no_connect_message);
            }
        }
    }

}
