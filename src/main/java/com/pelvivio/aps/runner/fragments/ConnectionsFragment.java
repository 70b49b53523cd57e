/*
 * Shows the user's following and follower lists with pull-to-refresh. onViewCreated wires two
 * PinnedSectionListViews, their adapters and SwipeRefreshLayouts, and then loadConnections sends
 * an ApiClient request. A ConnectionsLoadedEvent replaces allUsers, and refreshLists splits it
 * into four lists using the friend-sharing and user-sharing statuses. Follow, unfollow and block
 * events change statuses on the MobileUser objects held in allUsers and rebuild the lists, while
 * approval edits followRequestUsers in place. When RunnerAndroidApplication.w() is null, the
 * screen hands R.id.content over to BuddiesConnectFragment.
 */
package com.pelvivio.aps.runner.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.ApiClient;
import com.pelvivio.aps.runner.data.FollowStatus;
import com.pelvivio.aps.runner.data.MobileUser;
import com.pelvivio.aps.runner.views.PinnedSectionListView;
import com.pelvivio.aps.runner.views.TransparentActionBar;

import events.ApproveRequestEvent;
import events.BlockUserEvent;
import events.ConnectionsLoadedEvent;
import events.FollowRequestedEvent;
import events.RequestErrorEvent;
import events.UnfollowEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for all information/controls related to the user's overall friend
 * graph.
 */

public class ConnectionsFragment extends ShareStatusBaseFragment implements
        OnRefreshListener {

    private static final String TAG4 = ConnectionsFragment.class.getSimpleName();

    private RadioButton followingButton;
    private RadioButton followerButton;
    private PinnedSectionListView followingList;
    private PinnedSectionListView followerList;

    private SwipeRefreshLayout followingRefresh;
    private SwipeRefreshLayout followerRefresh;

    private FollowingListAdapter followingAdapter;
    private FollowerListAdapter followerAdapter;

    /**
     * This is the master list from the last ConnectionsLoadedEvent. It is non-null from
     * onViewCreated on, because it starts empty there and is only replaced by non-null lists, so
     * the event handlers loop over it without a check.
     */
    private List<MobileUser> allUsers;
    /**
     * These four derived lists are replaced with new instances on each refreshLists call, not
     * cleared. Each one holds the same MobileUser objects as allUsers.
     */
    List<MobileUser> followingUsers;
    List<MobileUser> pendingUsers;
    List<MobileUser> followerUsers;
    List<MobileUser> followRequestUsers;

    /**
     * The field outlives the view, so onViewCreated uses it to restore the radio button after a
     * rebuild.
     */
    boolean showingFollowing = true;

    public static ConnectionsFragment prepareBlockDialog() {
        return  new ConnectionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result =  inflater.inflate(R.layout.fragment_connections, container, false);
        // The view is still returned after the swap, so onViewCreated runs anyway. Its
        // loadConnections call then finds isResumed() false and does not swap a second time.
        if (RunnerAndroidApplication.w() == null) {
            Log.e(TAG4, "Do not have session!");
            BuddiesConnectFragment fragment = new BuddiesConnectFragment();
            getFragmentManager().a().b(R.id.content, fragment, "fragment_buddiesConnectFragment")
                    .a();
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These lists are created again on each view creation, so a rebuilt view shows empty lists
        // until a load finishes.
        allUsers = new ArrayList<MobileUser>();
        followingUsers = new ArrayList<MobileUser>();
        pendingUsers = new ArrayList<MobileUser>();
        followerUsers = new ArrayList<MobileUser>();
        followRequestUsers = new ArrayList<MobileUser>();

        followingButton = (RadioButton) getView().findViewById(R.id.radioButtonFollowing);
        followerButton = (RadioButton) getView().findViewById(R.id.radioButtonFollower);

        followingButton.setChecked(showingFollowing);
        followingButton.setOnCheckedChangeListener(new ShowFollowingCheckListener(this));

        followingList = (PinnedSectionListView) getView().findViewById(R.id.listViewFollowing);
        followingList.setEmptyView(getView().findViewById(R.id.viewEmptyFollowing));

        followerList = (PinnedSectionListView) getView().findViewById(R.id.listViewFollower);
        followerList.setEmptyView(getView().findViewById(R.id.viewEmptyFollower));

        followingAdapter = new FollowingListAdapter(this, getActivity());
        followingList.setAdapter(followingAdapter);

        followerAdapter = new FollowerListAdapter(this, getActivity());
        followerList.setAdapter(followerAdapter);

        followingRefresh = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshLayoutFollowing);
        // Both layouts share this fragment as their listener, so a pull on either one reloads
        // every connection.
        followingRefresh.setOnRefreshListener(this);
        followingRefresh.setColorSchemeResources(R.color.swipe1, R.color.swipe2, R.color.swipe3, R.color.swipe4);

        followerRefresh = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshLayoutFollower);
        followerRefresh.setOnRefreshListener(this);
        followerRefresh.setColorSchemeResources(R.color.swipe1, R.color.swipe2, R.color.swipe3, R.color.swipe4);

        loadConnections();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (RunnerAndroidApplication.w() != null) {
            TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);

            if (actionBar != null) {
                actionBar.setCenterText(R.string.connections_label);
                actionBar.b();
                actionBar.b(R.drawable.ic_social_add_people, new AddPeopleClickListener(this));
            }

            // This catches up any adapter notification that refreshLists skipped while the
            // fragment was not resumed.
            notifyAdapters();
        } else {
            BuddiesConnectFragment fragment = new BuddiesConnectFragment();
            FragmentTransaction ft = getFragmentManager().a();
            ft.b(R.id.content, fragment, "fragment_buddiesConnectFragment");
            ft.a();
        }
    }

    // EVENTS
    public void onEvent(ConnectionsLoadedEvent event) {
        Log.v(TAG4, "onEvent " + event);

        // Both spinners are stopped, whichever layout started the load.
        followingRefresh.setRefreshing(false);
        followerRefresh.setRefreshing(false);
        detachListView();

        // A null event or a null user list leaves the earlier allUsers and derived lists
        // untouched.
        if ((event != null) && (event.a() != null)) {
            allUsers = event.a();
            refreshLists();
        }
    }

    // EVENTS
    public void onEvent(RequestErrorEvent event) {
        Log.v(TAG4, "onEvent " + event);

        String action = null;
        // Only the five known endpoint paths, compared ignoring case, lead to an alert. An error
        // from any other path leaves the spinners and lists as they are.
        if ("/fitness/findUsersForConnections".equalsIgnoreCase(event.a())) {
            action = "load connections";
        } else if ("/fitness/followUsers".equalsIgnoreCase(event.a())) {
            action = "follow user";
        } else if ("/fitness/unfollowUsers".equalsIgnoreCase(event.a())) {
            action = "unfollow user";
        } else if ("/fitness/approveFollowRequests".equalsIgnoreCase(event.a())) {
            action = "approve follow request";
        } else if ("/fitness/blockUsers".equalsIgnoreCase(event.a())) {
            action = "block user";
        }

        if (action != null) {
            // The title comes from event.b().a(), and the message from event.b().a() called with
            // the matched action name.
            showAlertDialogText(event.b().a(), event.b().a(action));
            followingRefresh.setRefreshing(false);
            followerRefresh.setRefreshing(false);
            detachListView();
        }
    }

    // EVENTS
    public void onEvent(FollowRequestedEvent event) {
        boolean changed = false;
        // Unlike in ConnectFriendsFragment, there is no null check here, because allUsers is
        // non-null once the view exists.
        if (event.a().size() > 0) {
            for (MobileUser appliedUser : event.a()) {
                for (MobileUser user : allUsers) {
                    if (user.getUserId() == appliedUser.getUserId()) {
                        if (!FollowStatus.YES.equals(user.getFriendSharing())
                                && !FollowStatus.REQUESTED.equals(user.getFriendSharing())) {

                            // Example: a user at NO becomes REQUESTED, and refreshLists then moves
                            // them into pendingUsers. A user at YES stays in followingUsers with
                            // no rebuild.
                            user.setFriendSharing(FollowStatus.REQUESTED);
                            changed = true;
                        }
                    }
                }
            }

        }

        if (changed) {
            refreshLists();
        }
    }

    // EVENTS
    public void onEvent(UnfollowEvent event) {
        boolean changed = false;
        if (event.a().size() > 0) {
            for (MobileUser appliedUser : event.a()) {
                for (MobileUser user : allUsers) {
                    if (user.getUserId() == appliedUser.getUserId()) {
                        // A friend-sharing status of NO removes the user from both pendingUsers
                        // and followingUsers on the rebuild.
                        if (!FollowStatus.NO.equals(user.getFriendSharing())) {
                            user.setFriendSharing(FollowStatus.NO);
                        }
                    }
                    // changed is set on every inner pass, matched or not, so any non-empty event
                    // rebuilds the lists while allUsers is non-empty.
                    changed = true;
                }
            }

        }

        if (changed) {
            refreshLists();
        }
    }

    // EVENTS
    public void onEvent(ApproveRequestEvent event) {
        boolean changed = false;
        if (event.a().size() > 0) {
            for (MobileUser appliedUser : event.a()) {
                // Only followRequestUsers is searched, and userSharing becomes YES in place
                // without refreshLists. The user therefore stays in followRequestUsers until the
                // next rebuild, and only the follower adapter is notified.
                for (MobileUser user : followRequestUsers) {
                    if (user.getUserId() == appliedUser.getUserId()) {
                        if (FollowStatus.REQUESTED.equals(user.getUserSharing())) {
                            user.setUserSharing(FollowStatus.YES);
                        }
                    }
                    changed = true;
                }
            }

        }

        if (changed) {
            followerAdapter.notifyDataSetChanged();
        }
    }

    // EVENTS
    public void onEvent(BlockUserEvent event) {
        boolean changed = false;
        if (event.a().size() > 0) {
            for (MobileUser appliedUser : event.a()) {
                for (MobileUser user : allUsers) {
                    if (user.getUserId() == appliedUser.getUserId()) {
                        // A user-sharing status of NO drops the user from followerUsers and
                        // followRequestUsers on the rebuild. friendSharing is not touched, so the
                        // user can still appear among following or pending.
                        if ( !FollowStatus.NO.equals(user.getUserSharing())) {
                            user.setUserSharing(FollowStatus.NO);
                        }
                    }
                    changed = true;
                }
            }

        }

        if (changed) {
            refreshLists();
        }
    }

    private void refreshLists() {

        // New lists are built rather than cleared, so the fields move to fresh instances on every
        // call.
        followingUsers = new ArrayList<MobileUser>();
        pendingUsers = new ArrayList<MobileUser>();
        followerUsers = new ArrayList<MobileUser>();
        followRequestUsers = new ArrayList<MobileUser>();

        if (allUsers == null) {
            allUsers = new ArrayList<MobileUser>();
        }

        // Example: friendSharing YES with userSharing REQUESTED puts a user in followingUsers and
        // followRequestUsers, and NO for both puts them in neither. A null userSharing is not
        // equal to NO, so it counts as a follower.
        for (MobileUser user : allUsers) {
            if (FollowStatus.REQUESTED.equals(user.getFriendSharing())) {
                pendingUsers.add(user);
            } else if (FollowStatus.YES.equals(user.getFriendSharing())) {
                followingUsers.add(user);
            }

            if (!FollowStatus.NO.equals(user.getUserSharing())) {
                if (FollowStatus.REQUESTED.equals(user.getUserSharing())) {
                    followRequestUsers.add(user);
                } else {
                    followerUsers.add(user);
                }
            }
        }

        // Adapters are only notified while the fragment is resumed; onResume notifies them in
        // other cases.
        if (isResumed()) {
            notifyAdapters();
        }
    }

    final void updateListVisibility() {
        // The whole refresh layout is hidden, not just the list inside it, so the hidden side
        // cannot be pulled.
        if (showingFollowing) {
            followingRefresh.setVisibility(View.VISIBLE);
            followerRefresh.setVisibility(View.GONE);
        } else {
            followingRefresh.setVisibility(View.GONE);
            followerRefresh.setVisibility(View.VISIBLE);
        }
    }

    private void notifyAdapters() {
        followingAdapter.notifyDataSetChanged();
        followerAdapter.notifyDataSetChanged();
    }

    final void openConnectFriends() {
        // The factory is used so the new fragment already holds a SearchController before its view
        // is created.
        ConnectFriendsFragment fragment = ConnectFriendsFragment.prepareUnfollowDialog();
        FragmentTransaction ft = getFragmentManager().a();
        ft.b(R.id.content, fragment, "fragment_ConnectFriendsFragment");
        ft.a("fragment_ConnectFriendsFragment");
        ft.a();
    }

    private void loadConnections() {

        if (RunnerAndroidApplication.w() == null) {

            // Only a resumed fragment swaps itself here. From onViewCreated this is false, and
            // onResume's own w() check covers that case.
            if (isResumed()) {
                BuddiesConnectFragment fragment = new BuddiesConnectFragment();
                FragmentTransaction ft = getFragmentManager().a();
                ft.b(R.id.content, fragment, "fragment_buddiesConnectFragment");
                ft.a();
            }

        } else {

            // With no connection, an alert is shown and no request is sent. The pull-to-refresh
            // spinners are stopped here because no loaded or error event will arrive.
            if (RunnerAndroidApplication.q()) {
                RunnerAndroidApplication app = RunnerAndroidApplication.a();
                ApiClient client = new ApiClient(app, RunnerAndroidApplication.e());
                // Calling client.c() leaves the spinners running; here they are stopped only by
                // the loaded-event and error-event handlers.
                client.c();
            } else {
                followingRefresh.setRefreshing(false);
                followerRefresh.setRefreshing(false);
                showAlertDialogRes(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
            }
        }
    }

    @Override
    public void onRefresh() {
        // A pull on either list reloads all connections through the same path as the first load.
        loadConnections();
    }

}
