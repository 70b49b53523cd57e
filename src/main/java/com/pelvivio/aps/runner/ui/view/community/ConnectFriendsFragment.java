/*
 * Lets the signed-in user search for people to follow and reach other ways of connecting:
 * contacts, Facebook friends, an SMS invite and a share action. Typed queries go to
 * FriendsPresenter, which answers through onSearchResults or onSearchFailed. Those callbacks
 * replace the friends list that FriendsAdapter draws as rows with a follow button. Follow and
 * revoke events update the share status of matching rows in place. The search view lives only
 * between onViewCreated and onDestroyView, so callbacks that can arrive later check it for null;
 * the presenter lives from onCreate to onDestroy.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.FollowUsersEvent;
import com.pelvivio.aps.runner.eventbus.FriendsRevokedEvent;
import com.pelvivio.aps.runner.eventbus.PermissionEvent;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.model.data.AppStaticContent;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.presenter.FriendsPresenter;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.account.UserProfileEditFragment;
import com.pelvivio.aps.runner.ui.widget.ShareStatusButton;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.utils.EventUtils;
import com.activenetwork.android.provider.SearchBox;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.ConnectSearchView;
import common.StaticContentManager;
import com.pelvivio.aps.runner.config.UserSession;

public class ConnectFriendsFragment extends ShareStatusBaseFragment implements FriendsPresenter.FriendsView {
	private static final String logTag = ConnectFriendsFragment.class.getSimpleName();
	private ConnectSearchView searchView;
	private FriendsAdapter adapter;
	/**
	 * Rows shown by FriendsAdapter. The whole list is replaced by search results, and by a new
	 * empty list when a search finishes with an empty query; the adapter constructor makes it
	 * non-null.
	 */
	private List<MobileUser> friends;
	
	/**
	 * Created in onCreate and nulled in onDestroy, so it outlives any single view hierarchy of
	 * this fragment.
	 */
	private FriendsPresenter presenter;
	
	/**
	 * Returns a new instance with no arguments; nothing is refreshed here.
	 */
	public static ConnectFriendsFragment startRefreshing() {
		ConnectFriendsFragment fragment = new ConnectFriendsFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any view exists, so the search listener set up in onActivityCreated can
		// use it at once.
		this.presenter = new FriendsPresenter(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_connect_friends, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Static content supplies the guidance and placeholder texts for the search view.
		AppStaticContent appStaticContent = StaticContentManager.getInstance().getContent();
		
		searchView = new ConnectSearchView(view, appStaticContent.getSearchContent().getGuidanceMsg(), getLocalizedString(R.string.connect_search_more_characters));
		searchView.getContactsButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openContacts();
			}
		});
		searchView.getFacebookButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFacebookFriends();
			}
		});
		searchView.getInviteButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteViaSms();
			}
		});
		searchView.getShareButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventUtils.share(null, getActivity());
			}
		});
		// The adapter must exist before the list gets it; its constructor also creates an empty
		// friends list if none is set yet.
		adapter = new FriendsAdapter(getActivity());
		searchView.getResultsList().setAdapter(adapter);
		
		// This hint is overwritten in onActivityCreated, which runs after this method, and is set
		// again on each search start.
		searchView.getSearchBox().getEditText().setHint(appStaticContent.getSearchContent().getPlaceholderMsg());
		
		// Must run after searchView is built, because the one-time alert lives inside it.
		showContactsAlertOnce();
	}

	private String getLocalizedString(int resId) {
		return getString(resId);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		searchView.getSearchBox().getEditText().setHint(getLocalizedString(R.string.connect_search_user));
		// The search box reports start, cancel, query and finish. A non-empty query goes to the
		// presenter; an empty query clears the presenter's query and the shown results.
		searchView.getSearchBox().setSearchListener(new SearchBox.SearchListener(){
			@Override
			public void onSearchStart() {
				Log.d(logTag, logTag + " search onStart");
				if (searchView != null) {
					// Mirrors the presenter's state, so the spinner shows only if a request is
					// already in flight.
					searchView.setLoading(presenter.isSearching());
					searchView.resetSearch();
					AppStaticContent appStaticContent = StaticContentManager.getInstance().getContent();
					searchView.getSearchBox().getEditText().setHint(appStaticContent.getSearchContent().getPlaceholderMsg());
				}
			}

			@Override
			public void onSearchCancel() {
				if (searchView != null) {
					searchView.setLoading(false);
				}
				presenter.clearQuery();
			}

			@Override
			public void onSearch(String query) {
				Log.d(logTag, logTag + " search onSearch " + query);
				// An empty query is not sent. It only clears the stored query and stops the
				// spinner.
				if (!TextUtils.isEmpty(query)) {
					searchFriends(query);
				} else {
					presenter.clearQuery();
					if (searchView != null) {
						searchView.setLoading(false);
					}
				}
			}

			@Override
			public void onSearchFinished(String query) {
				Log.d(logTag, logTag + " search onFinished with " + query);
				// Finishing with an empty query resets the screen: results are cleared, the hint
				// is restored and the list is emptied so the adapter draws no rows.
				if (TextUtils.isEmpty(query)) {
					if (searchView != null) {
						searchView.clearResults();
						searchView.getSearchBox().getEditText().setHint(getLocalizedString(R.string.connect_search_user));
					}
					presenter.clearQuery();
					friends = new ArrayList<MobileUser>();
					adapter.notifyDataSetChanged();
				} else {
					// While a request is still running the results are left hidden;
					// onSearchResults shows them when the answer arrives.
					if (!presenter.isSearching()) {
						if (searchView != null) {
							searchView.showResults();
						}
					}
				}
			}
		});
	}

	private void searchFriends(String query) {
		if (searchView != null) {
			// The hint is cleared before the presenter starts the search; the outcome comes back
			// through onSearchResults or onSearchFailed.
			searchView.setResultHint("");
		}
		presenter.search(query);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The action bar hookup and query restore happen only when a current user exists;
		// otherwise handleMissingUser takes over.
		if (RunnerAndroidApplication.getCurrentUser() != null) {
			TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
			if (searchView != null) {
				searchView.attachActionBar(actionBar);
				searchView.showSearchView();
			}
	
			// Puts back the last query the presenter kept, so returning to this screen shows the
			// same search.
			String lastQuery = presenter.getLastQuery();
			searchView.setQuery(lastQuery);
		} else {
			handleMissingUser();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the view reference is what the null checks in the search callbacks guard
		// against.
		searchView = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		presenter = null;
	}

	@SuppressWarnings("unused")
	public void onEvent(PermissionEvent event) {
		// A granted contacts permission, requested through the main activity, reopens the contacts
		// screen the user asked for.
		if (event != null && RunnerAndroidMainActivity.RunnerPermissionType.CONTACTS.equals(event.getPermissionType()) && event.isGranted()) {
			openContacts();
		}
	}
	
	private void openFacebookFriends() {
		FacebookFriendsFragment fragment = FacebookFriendsFragment.startRefreshing();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.b(R.id.content, fragment, "fragment_FacebookFriendsFragment");
		ft.addToBackStack("fragment_FacebookFriendsFragment");
		ft.b();
	}
	
	private void openContacts() {
		  
		// Three paths: with permission the contacts fragment is pushed onto the back stack; when a
		// rationale should be shown a dialog explains first and asks only on OK; otherwise the
		// permission is requested directly.
		if(hasContactsPermission()) {
			ContactFragment fragment = ContactFragment.startRefreshing();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.b(R.id.content, fragment, "fragment_ContactFragment");
			ft.addToBackStack("fragment_ContactFragment");
			ft.b();
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
				Manifest.permission.READ_CONTACTS)) {
			
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.permission_dialog_contacts_title)
					.setMessage(getString(R.string.permission_dialog_contacts_message, getString(R.string.app_name)))
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestContactsPermission();
						}
					})
					.setNegativeButton(R.string.permission_dialog_not_now, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
					})
					.create().show();
			
		} else {
			requestContactsPermission();
		}
	}
	
	/**
	 * Does nothing if the main activity instance is not available, so no permission prompt appears
	 * in that case.
	 */
	private void requestContactsPermission() {
		if (RunnerAndroidMainActivity.getInstance() != null) {
			RunnerAndroidMainActivity.getInstance().requestPermission(RunnerAndroidMainActivity.RunnerPermissionType.CONTACTS);
		}
	}
	
	/**
	 * True only when the result for READ_CONTACTS equals PERMISSION_GRANTED.
	 */
	private boolean hasContactsPermission() {
		return android.support.v4.content.d_2.b(getActivity(), 
				Manifest.permission.READ_CONTACTS)
			   == PackageManager.PERMISSION_GRANTED;
	}
	
	private void inviteViaSms() {
		// Builds an "sms:" view intent carrying the invite text and checks for handlers with
		// MATCH_DEFAULT_ONLY. A null or empty match list shows an alert instead; otherwise the
		// invite is logged to Flurry and a chooser opens.
		boolean hasActivity = true;
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("sms:"));
		intent.putExtra("sms_body", getString(R.string.buddies_invite_msg));
		PackageManager manager = getActivity().getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (infos == null) {
			hasActivity = false;
		} else if (infos.size() == 0)
			hasActivity = false;

		if (hasActivity) {
			Map<String , String> flurryParams = new HashMap<String , String>();
			flurryParams.put("source", "text");
			FlurryAgent.logEvent("BUDDY_INVITED", flurryParams);
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.buddies_invite_via_title)));
		} else {
			Log.d(logTag,"No Matching activity can handle the intent.");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getResources().getString(R.string.buddies_invite_no_text_intent_msg));
			builder.setTitle(getResources().getString(R.string.buddies_invite_no_text_intent_title));
			builder.setPositiveButton(getResources().getString(android.R.string.ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	private void showContactsAlertOnce() {
		// The flag is written as true the first time the alert is shown, whatever the user taps.
		// The alert therefore appears only on the first view creation that finds the flag unset.
		SharedPreferences sharedPrefs = getActivity().getSharedPreferences("CONNECT_CONTACTS_ALERT", Context.MODE_PRIVATE);
		boolean isAlertShown = sharedPrefs.getBoolean("PREFERENCE_CONNECT_CONTACTS_ALERT_SHOW", false);
		if (!isAlertShown) {
			searchView.getAlertView().setVisibility(View.VISIBLE);
			
			searchView.getAlertView().findViewById(R.id.textViewAlertAddressBook).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openContacts();
					// Hides the alert after starting the contacts flow, so it does not stay over
					// the list.
					searchView.getAlertView().setVisibility(View.GONE);
				}
			});
			searchView.getAlertView().findViewById(R.id.textViewAlertNotNew).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchView.getAlertView().setVisibility(View.GONE);
				}
			});
			sharedPrefs.edit().putBoolean("PREFERENCE_CONNECT_CONTACTS_ALERT_SHOW", true).commit();
		}
	}

	/**
	 * Cached row views, stored as the row's tag so recycled rows skip findViewById.
	 */
	static class FriendViewHolder {
		ShareStatusButton actionButton;
		TextView nameView;
	}
	
	class FriendsAdapter extends BaseAdapter {
		protected Context context;
		
		public FriendsAdapter(Context context) {
			this.context = context;
			if (friends == null) {
				friends = new ArrayList<MobileUser>();
			}
		}
		
		@Override
		public int getCount() {
			// Guards a null list, though the constructor and the search callbacks always assign
			// one.
			return friends != null ? friends.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so ids do not follow a user when the list is replaced.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendViewHolder holder = null;
			
			if (convertView != null) {
				holder = (FriendViewHolder) convertView.getTag();
			}

			// A recycled view without a holder tag is treated like no view and a fresh row is
			// inflated.
			if (convertView == null || holder == null) {
				holder = new FriendViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.view_facebook_friends_item, parent, false);
				holder.nameView = (TextView) convertView.findViewById(R.id.textViewFriendName);
				holder.actionButton = (ShareStatusButton) convertView.findViewById(R.id.textViewAction);
				convertView.setTag(holder);
			}
			
			final MobileUser friend = (MobileUser) getItem(position);
			bindShareStatusButton(holder.actionButton, friend);
			
			// A click listener is only set here while the status is NO. Other statuses keep the
			// unfollow listener that bindShareStatusButton set for this row's user.
			if (MobileUser.ShareStatus.NO.equals(friend.getShareStatus())) {
				holder.actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CurrentUser currentUser = UserSession.getInstance().getCurrentUser();
						// Tapping the button on one's own row opens profile editing instead of
						// following oneself.
						if (currentUser != null && friend.getId() == currentUser.getId()) {
							openEditProfile();
						} else {
							followUser(friend);
						}
					}
				});
			}
			// A null display name shows as empty text.
			holder.nameView.setText(friend.getDisplayName() == null ? "" : friend.getDisplayName());
			
			// Tapping anywhere else on the row opens that user's feed profile.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openProfile(friend.getId(), friend.getDisplayName());
				}
			});
			
			return convertView;
		}
	}

	protected void openProfile(long id, String name) {
		// The profile screen receives the user id and display name as extras.
		Intent intent = new Intent(getActivity(), FeedProfileActivity.class);
        intent.putExtra("EXTRA_USER_ID", id);
        intent.putExtra("EXTRA_USER_DISPLAY_NAME", name);
        startActivity(intent);
    }

	private void openEditProfile() {
	    replaceFragment(new UserProfileEditFragment(), "editProfile");
	}
	
	protected void replaceFragment(Fragment fragment, String tag) {
		// Skipped when the fragment is detached, since there is no activity to supply a fragment
		// manager.
		if (getActivity() != null) {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.b(R.id.content, fragment);
	        transaction.addToBackStack(tag);
	        transaction.b();
		}
	}

	@Override
	public boolean handleBackPress() {
		// Returns false while the overlay is visible; otherwise it collapses the search box and
		// returns true, also returning true when the view is gone.
		boolean handleBack = true;
		if (searchView != null) {
			if (searchView.getOverlayView().getVisibility() == View.VISIBLE) {
				handleBack = false;
			} else {
				searchView.getSearchBox().collapse();
			}
		}
		return handleBack;
	}
	
	public void onEvent(FollowUsersEvent event) {
		boolean isShareStatusChanged = false;
		// A row changes only when its id matches a followed user and its status is neither YES nor
		// REQUESTED. Public users become YES and private users REQUESTED, so a private user at NO
		// becomes REQUESTED. The adapter is notified only if some row changed.
		if (event.getUsers().size() > 0) {
			for (MobileUser followedUser : event.getUsers()) {
				for (MobileUser user : friends) {
					if (user.getId() == followedUser.getId()
							&& (!MobileUser.ShareStatus.YES.equals(user.getShareStatus()) && !MobileUser.ShareStatus.REQUESTED.equals(user.getShareStatus()))) {
						if (user.isPublic()) {
							user.setShareStatus(MobileUser.ShareStatus.YES);
						} else {
							user.setShareStatus(MobileUser.ShareStatus.REQUESTED);
						}
						isShareStatusChanged = true;
					}
				}
			}
		}
		if (isShareStatusChanged) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each row whose id matches a revoked user is set back to NO, which makes its button show the
	 * follow action again.
	 */
	public void onEvent(FriendsRevokedEvent event) {
		boolean isShareStatusChanged = false;
		if (event.getUsers().size() > 0) {
			for (MobileUser unfollowedUser : event.getUsers()) {
				for (MobileUser user : friends) {
					if (user.getId() == unfollowedUser.getId()) {
						if (!MobileUser.ShareStatus.NO.equals(user.getShareStatus())) {
							user.setShareStatus(MobileUser.ShareStatus.NO);
						}
					}
					isShareStatusChanged = true;
				}
			}
		}
		if (isShareStatusChanged) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSearchResults(List<MobileUser> results) {
		// Results that arrive after the search box collapsed are dropped, and the list stays as it
		// was.
		hideProgress();
		Log.d(logTag, logTag + " onSearchResults " + results);
		if (searchView != null) {
			if (searchView.getSearchBox().isCollapsed()) {
				return;
			}
			// A null result becomes an empty list, so the adapter shows no rows and the no-results
			// message appears.
			friends = results != null ? results : new ArrayList<MobileUser>();
			if (results == null || results.isEmpty()) {
				searchView.showMessage(getLocalizedString(R.string.connect_search_no_results));
			} else {
				searchView.showResults();
			}
		}
		// Called even when the view is gone; a later view reuses this adapter's data only through
		// a new adapter reading the same list.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSearchFailed(RunnerException e, String query) {
		Log.d(logTag, logTag + " onSearchFailed " + e);
		hideProgress();
		// The error message joins the exception's friendly title and message and is shown only
		// while the view exists and the search box is open.
		if (searchView != null && !searchView.getSearchBox().isCollapsed()) {
			searchView.showMessage(e.getCustomerFriendlyTitle()+ ": "
					+ e.getCustomerFriendlyMessage("find friends"));
		}
	}
}
