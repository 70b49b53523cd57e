/*
 * Lists the user's Facebook friends whose share status is not YES, so they can be followed one by
 * one or all at once. onViewCreated builds a header with a friend count and a follow-all button
 * and attaches the adapter. Unless a cancelled login result has been recorded, it also creates the
 * Facebook session helper and starts a load. refreshFriends checks sign-in, token validity and the
 * user_friends permission before asking ConnectionsDispatcher for matching users. Results and
 * follow or revoke changes come back through the onEvent handlers, which edit the shared friends
 * list and notify the adapter, while resultCode, written under lock in onActivityResult, steers
 * onResume and the login callback's onCancel.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.ApiResponseEvent;
import com.pelvivio.aps.runner.eventbus.FollowUsersEvent;
import com.pelvivio.aps.runner.eventbus.FriendsRevokedEvent;
import com.pelvivio.aps.runner.eventbus.FriendsLoadedEvent;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.dispatchers.ConnectionsDispatcher;
import com.pelvivio.aps.runner.ui.widget.FacebookSessionHelper;
import com.pelvivio.aps.runner.ui.widget.ShareStatusButton;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class FacebookFriendsFragment extends ShareStatusBaseFragment {
	private static final String TAG = FacebookFriendsFragment.class.getSimpleName();

	public static FacebookFriendsFragment newInstance() {
		return new FacebookFriendsFragment();
	}

	/**
	 * Backing list for FriendsAdapter, which reads this field on every call; the load handler
	 * replaces it, while the follow and revoke handlers change its elements in place.
	 */
	private List<MobileUser> friends;
	private FriendsAdapter adapter;
	private ListView listView;
	private FacebookSessionHelper facebookSession = null;
	// 100 until onActivityResult delivers a real result code
	private int resultCode = 100;
	/**
	 * Guards resultCode between onActivityResult and the login callback's onCancel.
	 */
	private Object lock = new Object();
	private View headerView;
	private TextView amountText;
	private ShareStatusButton followAllButton;
	private View emptyView;

	public View onCreateView(LayoutInflater layoutinflater, ViewGroup container, Bundle savedInstanceState) {
		return layoutinflater.inflate(R.layout.fragment_facebook_friends, container, false);
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Starts empty so getCount returns 0 and the empty view shows until friends arrive.
		friends = new ArrayList<MobileUser>();
		headerView = View.inflate(getActivity(), R.layout.view_follow_list_header, null);
		amountText = (TextView) headerView.findViewById(R.id.textViewFriendsAmount);
		followAllButton = (ShareStatusButton) headerView.findViewById(R.id.textViewFollowAll);
		followAllButton.setType(ShareStatusButton.ButtonType.BLUE_BORDER);
		followAllButton.setText(R.string.share_status_follow_all);
		// Shows a count of 0 with the singular noun until the first FriendsLoadedEvent sets the
		// real number.
		amountText.setText(getString(R.string.feed_follow_friends_on_amount, 0, getString(R.string.feed_friend), getString(R.string.app_name)));
		followAllButton.setVisibility(View.INVISIBLE);
		followAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the list as it stands when clicked, which is the filtered list from the
				// last load.
				followUsers(friends);
			}
		});
		listView = (ListView) getView().findViewById(R.id.listViewFacebookFriendsList);
		emptyView = getView().findViewById(R.id.viewEmpty);
		// The header is added before setAdapter, which older ListView versions require.
		listView.addHeaderView(headerView);
		listView.setEmptyView(emptyView);
		adapter = new FriendsAdapter(getActivity());
		listView.setAdapter(adapter);
		
		Log.d(TAG, TAG + " Facebook onViewCreated " + resultCode);
		
		// On first creation resultCode is still 100, so the session is set up; after a cancelled
		// login result no session is made here and onResume leaves the screen instead.
		if (resultCode != Activity.RESULT_CANCELED) {
			facebookSession = new FacebookSessionHelper(this);
			facebookSession.setCallback(loginCallback);
			refreshFriends(true);
		}
	}

	public void onResume() {
        super.onResume();

        Log.d(TAG, TAG + " Facebook onResume " + resultCode);
        
        if (resultCode == Activity.RESULT_CANCELED) {
            // Facebook login was cancelled: leave this screen
            getFragmentManager().popBackStack();
        }
        else if (RunnerAndroidApplication.getUserSession() == null) {
            onNotSignedIn();
        } else {
            TransparentActionBar actionBar = ((TransparentActionBar)getActivity().findViewById(R.id.transparentActionBar));
            if (actionBar != null) {
                actionBar.setCenterText(R.string.facebook_friends_label);
                actionBar.reset();
                actionBar.show();
            }
            // Rebinds the rows, because the friends list may have been replaced while the fragment
            // was not resumed and the load handler then skipped its notify.
            adapter.notifyDataSetChanged();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        
        Log.d(TAG, TAG + " Facebook requestCode=" + requestCode + ", resultCode=" + resultCode);
        
        // Stored before forwarding, so a login callback run from facebookSession.onActivityResult
        // reads the new code.
        synchronized (lock) {
        	this.resultCode = resultCode;
        }
        
        facebookSession.onActivityResult(requestCode, resultCode, data);
    }

	public void onEvent(final FriendsLoadedEvent event) {
		Log.v(TAG, "onEvent " + event);
		
		// Any load event ends the progress started by refreshFriends, even one with no friend
		// list.
		hideProgress();
		
		if (event != null && event.getFriends() != null) {
			// The list is replaced even when the fragment is not resumed; the adapter is then
			// refreshed in onResume.
			friends = filterFriends(event.getFriends());
			if (isResumed()) {
				adapter.notifyDataSetChanged();
				// Three friends get the plural noun; one or zero get the singular, because the
				// test is size greater than 1.
				amountText.setText(getString(R.string.feed_follow_friends_on_amount, friends.size(), friends.size() > 1 ? getString(R.string.feed_friends) : getString(R.string.feed_friend), getString(R.string.app_name)));
				if (hasNonSharingUser(friends)) {
					followAllButton.setVisibility(View.VISIBLE);
				} else {
					followAllButton.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Keeps users whose share status is not YES, in input order; for example statuses YES, NO,
	 * REQUESTED give NO, REQUESTED. Empty input is returned as the same list, not a copy.
	 */
	private List<MobileUser> filterFriends(List<MobileUser> users) {
		if (users != null && users.size() > 0) {
			List<MobileUser> list = new ArrayList<MobileUser>();
			for (MobileUser user : users) {
				if (!MobileUser.ShareStatus.YES.equals(user.getShareStatus())) {
					list.add(user);
				}
			}
			return list;
		} else {
			return users;
		}
	}

	public void onEvent(final ApiResponseEvent event) {
		Log.v(TAG, "onEvent " + event);
		
		// Maps the failing API path to the phrase used in the error message; responses for other
		// paths are ignored here.
		String errorSource = null;
		
		if ("/findUsersByFacebook".equalsIgnoreCase(event.getPath())) {
			errorSource = "find users by facebook";
		}
		
		else if ("/followUsers".equalsIgnoreCase(event.getPath())) {
			errorSource = "follow user";
		} else if ("/unfollowUsers".equalsIgnoreCase(event.getPath())) {
			errorSource = "unfollow user";
		}
		
		if (errorSource != null) {
	    	showAlertDialog(event.getError().getCustomerFriendlyTitle(), event.getError().getCustomerFriendlyMessage(errorSource));
	    	// Progress is hidden after the dialog so a failed load or follow does not leave the
	    	// spinner showing.
	    	hideProgress();
		}
	}
	
	/**
	 * Matches event users to friends by id, comparing each event user against every friend, and
	 * refreshes the list once if any status changed.
	 */
	public void onEvent(FollowUsersEvent event) {
		hideProgress();
		
		boolean notify = false;
		if (event.getUsers().size() > 0) {
			for (MobileUser user: event.getUsers()) {
				for (MobileUser currentUser: friends) {
					if (currentUser.getId() == user.getId()) {
						if (!MobileUser.ShareStatus.YES.equals(currentUser.getShareStatus()) || !MobileUser.ShareStatus.REQUESTED.equals(currentUser.getShareStatus())) {
							// Public users become followed at once; private users only get a
							// pending request.
							if (currentUser.isPublic()) {
								currentUser.setShareStatus(MobileUser.ShareStatus.YES);
							} else {
								currentUser.setShareStatus(MobileUser.ShareStatus.REQUESTED);
							}
							notify = true;
						}
					}
				}
			}
		}
		if (notify) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets each friend matched by id back to status NO.
	 */
	public void onEvent(FriendsRevokedEvent event) {
		hideProgress();
		
		boolean notify = false;
		if (event.getUsers().size() > 0) {
			for (MobileUser user: event.getUsers()) {
				for (MobileUser currentUser: friends) {
					if (currentUser.getId() == user.getId()) {
						if (!MobileUser.ShareStatus.NO.equals(currentUser.getShareStatus())) {
							currentUser.setShareStatus(MobileUser.ShareStatus.NO);
						}
					}
					notify = true;
				}
			}
		}
		if (notify) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Receives the outcome of logins started by refreshFriends or requestFriendsPermission.
	 */
	private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
		
		@Override
		public void onSuccess(LoginResult result) {
			Log.d(TAG, TAG + " FacebookCallback onSuccess " + resultCode);
			
			// Reloads, and refreshFriends re-checks the token and permission before it requests
			// anything.
			refreshFriends(true);
		}

		@Override
		public void onCancel() {
			Log.d(TAG, TAG + " FacebookCallback onCancel " + resultCode);

			// no reload when the login activity itself was cancelled
			synchronized (lock) {
				if (resultCode == Activity.RESULT_CANCELED) {
					return;
				}
			}
			
			// Any other cancel still reloads, which re-runs the token and permission checks.
			refreshFriends(true);
		}

		@Override
		public void onError(FacebookException exception) {
			Log.d(TAG, TAG + " FacebookCallback onError " + resultCode);

			// Only reports the error; the list keeps its last contents.
			showToast(exception.getMessage());
		}
	};


	/**
	 * Caches a row's child views on its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ShareStatusButton actionButton;
		TextView nameText;
	}

	class FriendsAdapter extends BaseAdapter {
		protected Context context;

		public FriendsAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Counts friends only; ListView accounts for the header row itself, so position 0 here
			// is the first friend.
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, not user ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Also inflates a fresh row when a recycled view carries no holder tag.
			if (convertView == null || viewHolder == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(this.context).inflate(R.layout.view_facebook_friends_item, parent, false);
				
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.textViewFriendName);
				viewHolder.actionButton = (ShareStatusButton) convertView.findViewById(R.id.textViewAction);
				
				convertView.setTag(viewHolder);
			}
			
			final MobileUser user = (MobileUser) getItem(position);

			bindShareStatusButton(viewHolder.actionButton, user);
			
			// Only rows with status NO get a click listener here. Other rows keep the unfollow
			// listener that bindShareStatusButton set for this row's user.
			if (MobileUser.ShareStatus.NO.equals(user.getShareStatus())) {
				viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						followUser(user);
					}
				});
			}
			
			// A null display name is shown as empty text, so a recycled row does not keep the
			// previous user's name.
			viewHolder.nameText.setText(user.getDisplayName() == null ? "" : user.getDisplayName());

			return convertView;
		}
	}

	private void refreshFriends(boolean showProgress) {
		Log.d(TAG, TAG + " Facebook refreshFriends");
		
		// Without an app session nothing is requested, and the not-signed-in handling runs only
		// while the fragment is resumed.
		if (RunnerAndroidApplication.getUserSession() == null) {
			if (isResumed()) {
				onNotSignedIn();
			}
			return;
		}
		
		AccessToken accessToken = facebookSession.getAccessToken();
		
	    // A missing or expired token starts a login, and its result reaches loginCallback, which
	    // calls back into this method.
	    if (accessToken == null || accessToken.isExpired()) {
	    	facebookSession.logIn();
	    } else if (!accessToken.getPermissions().contains("user_friends")) {
	    	showPermissionDialog();
	    } else {
	    	if (RunnerAndroidApplication.isNetworkConnected()) {
	    		
	    		// The outcome is expected back through the onEvent handlers above.
	    		ConnectionsDispatcher.getInstance().findUsersByFacebook(accessToken.getUserId(), accessToken.getToken());
	    		
	    		// Progress shows only when the caller asks; onRefresh passes false.
	    		showProgress(showProgress);
	    	} else {
	    		showAlertDialog(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
			}
	    }
	}

	private void showPermissionDialog() {
		// Skipped when detached, since the dialog needs an Activity context.
		if (getActivity() != null) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.facebook_friends_permission_dialog_title)
					.setMessage(R.string.facebook_friends_permission_dialog_message)
					.setNegativeButton(R.string.dialog_cancel, null)
					.setPositiveButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestFriendsPermission();
						}
					})
					.create()
					.show();
		}
	}

	private void requestFriendsPermission() {
		List<String> permissions = new ArrayList<String>();
		permissions.add("user_friends");
		// Starts a login that asks only for user_friends; its outcome comes back to loginCallback.
		facebookSession.logInWithPermissions(permissions);
	}
	
	void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRefresh() {
		// Reloads without showing progress.
		refreshFriends(false);
	}

}
