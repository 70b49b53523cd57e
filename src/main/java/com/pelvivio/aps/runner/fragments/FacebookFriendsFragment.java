/*
 * Lists the user's Facebook friends who are on the service and not yet followed, with a header
 * showing their count and a follow-all button. loadFriends checks the app session, then the
 * Facebook access token. A missing or expired token starts a Facebook login, a token without the
 * user_friends permission opens a dialog offering to request it, and a valid one is sent with the
 * Facebook user id to the server through ApiClient. The FacebookFriendsLoadedEvent reply fills
 * friends, follow and unfollow events update entries in place, and activity results are forwarded
 * to the Facebook session manager.
 */
package com.pelvivio.aps.runner.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.ApiClient;
import com.pelvivio.aps.runner.data.FollowStatus;
import com.pelvivio.aps.runner.data.MobileUser;
import com.pelvivio.aps.runner.views.ShareButtonType;
import com.pelvivio.aps.runner.views.ShareStatusButton;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class FacebookFriendsFragment extends ShareStatusBaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	
	private static final String TAG = FacebookFriendsFragment.class.getSimpleName();

	private SwipeRefreshLayout refreshLayout;
	
	/**
	 * Created in onViewCreated; loadFriends and onActivityResult use it, so both depend on the
	 * view having been created first.
	 */
	private FacebookSupport.FacebookSessionManager facebookManager = null;
	// Receives the result of the Facebook login.
    private FacebookCallback<LoginResult> loginCallback = new FacebookLoginCallback(this);
    
	private View emptyView;

	private ListView friendsList;
    private FacebookFriendsAdapter adapter;
    
	private TextView friendsAmountText;
	private ShareStatusButton followAllButton;

	private View headerView;
	
	private boolean needsReload = false;

    /**
     * Starts empty so the follow handlers can iterate it before any load; each load replaces the
     * list whole.
     */
    List<MobileUser> friends;
	
	public static FacebookFriendsFragment prepareBlockDialog() {
		FacebookFriendsFragment fragment = new FacebookFriendsFragment();
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_facebook_friends, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		friends = new ArrayList<MobileUser>();

        //
        // Set up header
        //
        headerView = View.inflate(getActivity(), R.layout.view_follow_list_header, null);

        // The header is inflated without a parent because it is added to the list below as a
        // header row.
        friendsAmountText = (TextView)headerView.findViewById(R.id.textViewFriendsAmount);
        followAllButton = (ShareStatusButton)headerView.findViewById(R.id.textViewFollowAll);

        followAllButton.setType(ShareButtonType.BLUE_BORDER);
        followAllButton.setText(R.string.share_status_follow_all);
        
        String friendText = getString(R.string.feed_friend);
        String on = getString(R.string.app_name);

        // Starts with a count of 0 in the singular form; the follow-all button stays INVISIBLE,
        // keeping its space in the header, until a load finds someone not followed.
        friendsAmountText.setText(getString(R.string.feed_follow_friends_on_amount, 0, friendText, on));
        followAllButton.setVisibility(View.INVISIBLE);
        followAllButton.setOnClickListener(new FollowAllClickListener(this));
		
        //
        // set up list
        //
        friendsList = (ListView)getView().findViewById(R.id.listViewFacebookFriendsList);
		emptyView = getView().findViewById(R.id.viewEmpty);

		// addHeaderView is called before setAdapter, which older ListView versions require.
		friendsList.addHeaderView(headerView);
		friendsList.setEmptyView(emptyView);
        
		adapter = new FacebookFriendsAdapter(this, getActivity());
		friendsList.setAdapter(adapter);

		refreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshLayout);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.swipe1,
				R.color.swipe2,
				R.color.swipe3,
				R.color.swipe4);
		
		// The login callback is handed to the manager before loadFriends, which may start a login
		// straight away.
		facebookManager = new FacebookSupport.FacebookSessionManager(this);
        facebookManager.setLoginCallback(loginCallback);

		loadFriends();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (RunnerAndroidApplication.getCurrentSession() != null) {
			TransparentActionBar actionBar = (TransparentActionBar)getActivity().findViewById(R.id.transparentActionBar);
			if (actionBar != null) {
				actionBar.setCenterText(R.string.facebook_friends_label);
				actionBar.showBackButton();
				actionBar.hideRightButton();
			}	

			// Redraws on every resume because a load that finishes while the fragment is paused
			// skips the adapter notification.
			adapter.notifyDataSetChanged();
			
			if (needsReload) {
				needsReload = false;
				loadFriends();
			}
		}
		else {
			BuddiesConnectFragment buddiesFragment = new BuddiesConnectFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.content, buddiesFragment, "fragment_buddiesConnectFragment");
			ft.commit();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		facebookManager.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onEvent(Events.FacebookFriendsLoadedEvent event) {
		Log.v(TAG, "onEvent " + event);
		
		refreshLayout.setRefreshing(false);
		// Spinner and list state are reset for every event before the payload is checked.
		detachListView();

		if (event != null && event.getUsers() != null) {
			List<MobileUser> players = event.getUsers();
			// Users already followed are dropped, so friends, the count and the list include only
			// users whose friendSharing is not YES.
			friends =  filterFollowable(players);

			if (isResumed()) {
				adapter.notifyDataSetChanged();
		        
		        // The plural word is used only above one: 0 and 1 take the singular, 2 or more the
		        // plural; the text combines the count, that word and the app name.
		        String friendText = friends.size() > 1 ? getString(R.string.feed_friends) : getString(R.string.feed_friend);
		        String on = getString(R.string.app_name);

		        friendsAmountText.setText(getString(R.string.feed_follow_friends_on_amount, friends.size(), friendText, on));
		        
		        if (containsNotFollowing(friends)) {
		        	followAllButton.setVisibility(View.VISIBLE);
		        }
		        else {
		        	followAllButton.setVisibility(View.INVISIBLE);
		        }
			}
		}
	}

	/**
	 * A null or empty input is returned as it is; otherwise a new list keeps each player whose
	 * friendSharing is not YES and the input stays untouched. Example: players with YES, NO and
	 * REQUESTED give a list of two.
	 */
	private List<MobileUser> filterFollowable(List<MobileUser> players) {
		List<MobileUser> results = players;

		if (results != null && results.size() > 0) {
			results = new ArrayList<MobileUser>();
			for (MobileUser player : players) {
				// We will exclude those the user has already followed.
				if (!FollowStatus.YES.equals(player.getFriendSharing())) {
					results.add(player);
				}
			}
		}

		return results;
	}

	public void onEvent(Events.RequestErrorEvent event) {
		Log.v(TAG, "onEvent " + event);
		String action = null;
		// Same path-to-action mapping as the other friend screens, with the Facebook search path;
		// errors for any other path are ignored.
		if ("/fitness/findUsersByFacebook".equalsIgnoreCase(event.getPath())) {
			action = "find users by facebook";
		}
		else if ("/fitness/followUsers".equalsIgnoreCase(event.getPath())) {
			action = "follow user";
		}
		else if ("/fitness/unfollowUsers".equalsIgnoreCase(event.getPath())) {
			action = "unfollow user";
		}
		
		if (action != null) {
			showAlertDialogText(event.getError().getTitle(), event.getError().getMessage(action));
			refreshLayout.setRefreshing(false);
			detachListView();
		}
	}
	
	/**
	 * Follows completed
	 */
	public void onEvent(Events.FollowRequestedEvent event) {
		boolean anyUpdate = false;
		if (event.getUsers().size() > 0) {
			anyUpdate = false;
			// Each friend whose user id matches one in the event is marked REQUESTED; the list
			// redraws once after all users are handled.
			for (MobileUser mobileUser : event.getUsers()) {
				for (MobileUser foundUser : friends) {
					if (foundUser.getUserId() == mobileUser.getUserId()) {
						if (!FollowStatus.YES.equals(foundUser.getFriendSharing()) || 
							!FollowStatus.REQUESTED.equals(foundUser.getFriendSharing())) {
							foundUser.setFriendSharing(FollowStatus.REQUESTED);
							anyUpdate = true;
						}
					}
				}
			}
		}
		
		// If has any updates, refresh the list
		if (anyUpdate) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Unfollow completed
	 */
	public void onEvent(Events.UnfollowEvent event) {
		boolean anyUpdate = false;
		if (event.getUsers().size() > 0) {
			anyUpdate = false;
			for (MobileUser mobileUser : event.getUsers()) {
				for (MobileUser foundUser : friends) {
					if (foundUser.getUserId() == mobileUser.getUserId()) {
						if (!FollowStatus.NO.equals(foundUser.getFriendSharing())) {
							foundUser.setFriendSharing(FollowStatus.NO);						
						}
					}

					// Set for every pair compared, matched or not, so the list redraws whenever
					// the event has users and friends is non-empty.
					anyUpdate = true;
				}
			}
		}
		
		// If we have any updates, refresh the list.
		if (anyUpdate) {
			adapter.notifyDataSetChanged();
		}
	}
	
	final void loadFriends() {
		if (RunnerAndroidApplication.getCurrentSession() == null) {
			// The replacement transaction is only committed while resumed, since a commit after
			// the state is saved throws.
			if (isResumed()) {
				BuddiesConnectFragment buddiesFragment = new BuddiesConnectFragment();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.content, buddiesFragment, "fragment_buddiesConnectFragment");
				ft.commit();
			}
		}
		else {
			AccessToken accessToken = facebookManager.getAccessToken();
			// Only a present, unexpired token that includes user_friends reaches the server, and
			// only with network; any other token goes to login or the permission dialog.
			if (accessToken != null && !accessToken.isExpired()) {
				if (!accessToken.getPermissions().contains("user_friends")) {
					showPermissionDialog();
				}
				else if (RunnerAndroidApplication.isNetworkAvailable()) {
					RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
					SessionStore.UserSession session = RunnerAndroidApplication.getInstance().getUserSession();
					ApiClient apiClient = new ApiClient(app, session);
					// The server receives both the Facebook user id and the token string.
					apiClient.findUsersByFacebook(accessToken.getUserId(), accessToken.getToken());
				}
				else {		
					showAlertDialogRes(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);				
				}
			}
			else {
				facebookManager.login();
			}
		}
	}
	
	private void showPermissionDialog() {
		// No dialog is built when the fragment is detached, since the builder needs an activity;
		// Cancel just closes it and Continue goes to PermissionDialogListener.
		if (getActivity() != null) {
		    new AlertDialog.Builder(getActivity())
		        .setTitle(R.string.facebook_friends_permission_dialog_title)
		        .setMessage(R.string.facebook_friends_permission_dialog_message)
		        .setNegativeButton(R.string.dialog_cancel, null)
		        .setPositiveButton(R.string.dialog_continue, new PermissionDialogListener(this))
		        .create().show();
		}
	}

	/**
	 * Asks the Facebook manager for the single user_friends permission.
	 */
	final void requestFriendsPermission() {
		List<String> permissions = new ArrayList<String>();
		permissions.add("user_friends");
        facebookManager.requestPermissions(permissions);
	}
	
	void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onRefresh() {
		// Pull to refresh reruns the full check chain, so it may open a login or the permission
		// dialog instead of reloading.
		loadFriends();
	}


}
