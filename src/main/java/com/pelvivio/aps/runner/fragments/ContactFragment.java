/*
 * Shows the user's phone contacts who match accounts on the service, so the user can follow them.
 * Loader 1 reads contact ids and names into phoneContacts; when any exist, loader 2 reads e-mail
 * rows that setContactName attaches by record id. The contacts with at least one e-mail then go to
 * loadContacts, which sends them to the server through ApiClient. The reply arrives as a
 * ContactsLoadedEvent, which drops matched contacts from contacts and keeps the first matching
 * mobile user when that user is not already followed. Follow and unfollow events then change
 * friendSharing on entries in mobileUsers in place and redraw the list through the adapter, which
 * is built with this fragment.
 */
package com.pelvivio.aps.runner.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.ApiClient;
import com.pelvivio.aps.runner.data.FollowStatus;
import com.pelvivio.aps.runner.data.MobileUser;
import com.pelvivio.aps.runner.data.RunnerContact;
import com.pelvivio.aps.runner.data.RunnerContactResponse;
import com.pelvivio.aps.runner.views.PinnedSectionListView;
import com.pelvivio.aps.runner.views.TransparentActionBar;

import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends ShareStatusBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = ContactFragment.class.getSimpleName();
	
	private SwipeRefreshLayout refreshLayout;

	List<MobileUser> mobileUsers;
	List<RunnerContact> contacts;
	private List<RunnerContact> phoneContacts;
	
	private PinnedSectionListView contactList;
	private View emptyView;
	private ContactListAdapter adapter;
	
	/**
	 * Returns a new instance with no arguments set.
	 */
	public static ContactFragment prepareBlockDialog() {
		ContactFragment fragment = new ContactFragment();
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        
		// Without a session the screen is swapped for BuddiesConnectFragment, but the inflated
		// view is still returned, so onViewCreated runs as usual.
		if (RunnerAndroidApplication.getCurrentSession() == null) {
			Log.e(TAG, "Do not have session!");
			
			BuddiesConnectFragment buddiesFragment = new BuddiesConnectFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.content, buddiesFragment, "fragment_buddiesConnectFragment");
			ft.commit();
		}

		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The three lists start empty on every view creation, so the event handlers can iterate
		// them before any data arrives.
		mobileUsers = new ArrayList<MobileUser>();
		contacts = new ArrayList<RunnerContact>();
		phoneContacts = new ArrayList<RunnerContact>();
		
		contactList = (PinnedSectionListView)getView().findViewById(R.id.listViewContact);
		emptyView = getView().findViewById(R.id.viewEmpty);
		// The list shows the empty view while the adapter has no rows.
		contactList.setEmptyView(emptyView);
		adapter = new ContactListAdapter(this, getActivity());
		contactList.setAdapter(adapter);
		
		refreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshLayout);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.swipe1,
				R.color.swipe2,
				R.color.swipe3,
				R.color.swipe4);

		// Loader 1 reads the phone contacts, loader 2 their e-mail rows.
		getLoaderManager().initLoader(1, null, this);
		// phoneContacts is still empty here, so this first call, when a session and network exist,
		// sends an empty contact list; the loader chain calls loadContacts again once e-mails are
		// attached.
		loadContacts();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The session is checked on every resume; with one, the shared action bar is set up for
		// this screen, otherwise the screen is replaced.
		if (RunnerAndroidApplication.getCurrentSession() != null) {
			TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
			if (actionBar != null) {
				actionBar.setCenterText(R.string.contact_label);				
				actionBar.showBackButton();
				actionBar.hideRightButton();
			}
		}
		else {
			BuddiesConnectFragment buddiesFragment = new BuddiesConnectFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.content, buddiesFragment, "fragment_buddiesConnectFragment");
			ft.commit();
		}
	}
	
	public void onEvent(Events.ContactsLoadedEvent event) {
		Log.v(TAG, "onEvent " + event);
		// The spinner stops and detachListView runs for every event, even one without responses,
		// before the payload is read.
		refreshLayout.setRefreshing(false);
		detachListView();

		if (event != null && event.getResponses() != null) {
			List<RunnerContactResponse> items = event.getResponses();
			// mobileUsers is rebuilt from each reply, so follow-status changes made earlier on its
			// entries are replaced by the server's values.
			mobileUsers = new ArrayList<MobileUser>();
			for (RunnerContactResponse item : items) {
				// Only responses with at least one mobile user count: the matching phone contact
				// leaves contacts, and the first mobile user is kept only if its friendSharing is
				// not YES. Example: responses for record 4 (users A and B, A not followed) and
				// record 9 (no users) remove record 4 from contacts and add only A.
				if (item.getMobileUsers().size() > 0) {
					removeContact(contacts, item.getRecordId());
					MobileUser mobileUser = item.getMobileUsers().get(0);
					if (!FollowStatus.YES.equals(mobileUser.getFriendSharing())) {
						mobileUsers.add(item.getMobileUsers().get(0));						
					}
				}
			}
			
			// Refresh the list
			if (isResumed()) {	
				refreshContacts();
			}
		}
	}
	
	public void onEvent(Events.RequestErrorEvent event) {
		Log.v(TAG, "onEvent " + event);
		String action = null;
		// Maps the failing request path to the action words used in the error message; errors for
		// any other path show nothing and leave the spinner as it is.
		if ("/fitness/findUsersByContacts".equalsIgnoreCase(event.getPath())) {
			action = "find users by contacts";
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
			// Every entry in mobileUsers whose user id matches one in the event is marked
			// REQUESTED, and the list is redrawn once after all users are handled.
			for (MobileUser mobileUser : event.getUsers()) {
				for (MobileUser foundUser : mobileUsers) {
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
			// Each entry in mobileUsers whose user id matches one in the event is set to NO.
			for (MobileUser mobileUser : event.getUsers()) {
				for (MobileUser foundUser : mobileUsers) {
					if (foundUser.getUserId() == mobileUser.getUserId()) {
						if (!FollowStatus.NO.equals(foundUser.getFriendSharing())) {
							foundUser.setFriendSharing(FollowStatus.NO);
						}
					}

					// Set for every pair compared, matched or not, so the list redraws whenever
					// the event has users and mobileUsers is non-empty.
					anyUpdate = true;
				}
			}
		}
		
		// If has any updates, refresh the list
		if (anyUpdate) {
			adapter.notifyDataSetChanged();
		}	
	}
	
	private void refreshContacts() {
		// With no phone contacts both result lists are cleared, so nothing from an earlier load
		// remains for the adapter.
		if (phoneContacts.size() == 0) {
			mobileUsers = new ArrayList<MobileUser>();
			contacts = new ArrayList<RunnerContact>();
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes only the first contact with the given record id; a null list or an unknown id leaves
	 * everything unchanged. The parameter shadows the field, and the only caller passes the field
	 * itself.
	 */
	private void removeContact(List<RunnerContact> contacts, int recordId) {
		if (contacts != null) {
			RunnerContact contactToRemove = null;
			for (RunnerContact contact : contacts) {
				if (contact.getRecordId() == recordId) {
					contactToRemove = contact;
					break;
				}
			}
			
			if (contactToRemove != null) {
				contacts.remove(contactToRemove);
			}
		}
	}
	
	private void loadContacts() {
		// Without a session the screen is replaced only while resumed, since committing a fragment
		// transaction after the state is saved throws.
		if (RunnerAndroidApplication.getCurrentSession() == null) {
			if (isResumed()) {
				BuddiesConnectFragment buddiesFragment = new BuddiesConnectFragment();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.content, buddiesFragment, "fragment_buddiesConnectFragment");
				ft.commit();
			}
		}
		else if (RunnerAndroidApplication.isNetworkAvailable()) {
			RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
			SessionStore.UserSession session = RunnerAndroidApplication.getInstance().getUserSession();
			ApiClient apiClient = new ApiClient(app, session);
			// Contacts without any e-mail are left out of the request.
			List<RunnerContact> emailContacts = new ArrayList<RunnerContact>();
			for (RunnerContact contact : phoneContacts) {
				if (contact.getEmails().size() > 0) {
					emailContacts.add(contact);
				}
			}
			apiClient.findUsersByContacts(emailContacts);
		}
		else {
			showAlertDialogRes(R.string.buddies_dialog_no_connect_title, R.string.buddies_dialog_no_connect_message);
		}
	}

	@Override
	public void onRefresh() {
		loadContacts();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loader 1 queries contacts with the ContactPhoneColumns constants; loader 2 queries data
		// rows that have a data1 value, ordered by contact_id. Any other id yields no loader.
		switch (id) {
		case 1:
			return new CursorLoader(getActivity(),
					ContactPhoneColumns.URI, ContactPhoneColumns.PROJECTION, ContactPhoneColumns.SELECTION,
					null, ContactPhoneColumns.SORT_ORDER);
			
		case 2:
			return new CursorLoader(getActivity(),
					ContactDataColumns.URI, ContactDataColumns.PROJECTION, "data1<>''",
					null, "contact_id");
			
		default:
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case 1:
			// Each load replaces phoneContacts; column 0 is read as the record id and column 1 as
			// the display name.
			phoneContacts = new ArrayList<RunnerContact>();
			
			// A false moveToFirst covers an empty or null cursor; otherwise the loop reads one row
			// per pass and stops when moveToNext fails.
			if (data != null && data.moveToFirst()) {
				while(true) {
					int recordId = data.getInt(0);
					String name = data.getString(1);
					
					phoneContacts.add(new RunnerContact(recordId, name));

					if (!data.moveToNext()) {
						break;
					}
				}
			}
			
			// restartLoader rather than initLoader makes each new contact list run a fresh e-mail
			// query instead of reusing an earlier loader's result.
			if (phoneContacts.size() > 0) {
				// Retrieve emails once we have a list of phone contacts.
				getLoaderManager().restartLoader(2, null, this);
			}
			else {
				// Refresh the list
				refreshContacts();
			}
			break;
			
		case 2:
			if (data != null && data.moveToFirst()) {
				while(true) {
					// Here column 0 is the contact id the e-mail belongs to and column 1 the
					// address; each row adds one e-mail, so a contact with three addresses gets
					// three.
					int recordId = data.getInt(0);
					String email = data.getString(1);
					
					setContactName(recordId, email);
					
					if (!data.moveToNext()) {
						break;
					}
				}
			}
			
			// contacts is rebuilt from phoneContacts, keeping only those with e-mails. Example:
			// phone contacts 3, 7 and 8 with e-mails on 3 and 8 leave contacts holding 3 and 8,
			// which loadContacts then sends.
			contacts = new ArrayList<RunnerContact>();
			
			for (RunnerContact contact : phoneContacts) {
				if (contact.getEmails().size() > 0) {
					contacts.add(contact);
				}
			}
			
			loadContacts();
			break;
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// do nothing
	}

	/**
	 * Attaches the e-mail to the phone contact with the same record id by linear search; rows
	 * whose id is not in phoneContacts are dropped.
	 */
	private void setContactName(int recordId, String email) {
		if (phoneContacts != null && phoneContacts.size() > 0) {
			RunnerContact result = null;
			for (RunnerContact item : phoneContacts) {
				if (item.getRecordId() == recordId) {
					result = item;
					break;
				}
			}
			
			if (result != null) {
				result.addEmail(email);
			}
		}
	}
}
