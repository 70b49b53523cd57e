/*
 * Drives a friend search screen. onViewCreated builds FriendsSearchViews over the inflated layout
 * and attaches click listeners and a FriendsSearchAdapter. The SearchController reports back
 * through onSearchResults and onSearchFailed, which store searchResults and switch the views
 * between a message and the list. Follow and unfollow events change the friend-sharing status of
 * matching users inside searchResults in place, so only an adapter refresh is needed. When
 * RunnerAndroidApplication.w() is null, onResume hands R.id.content over to BuddiesConnectFragment
 * instead. searchViews is null between onDestroyView and the next onViewCreated, which is why most
 * callbacks test it first.
 */
package com.pelvivio.aps.runner.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.DataManager;
import com.pelvivio.aps.runner.data.FollowStatus;
import com.pelvivio.aps.runner.data.MobileUser;
import com.pelvivio.aps.runner.data.SessionData;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.flurry.android.FlurryAgent;

import errors.SearchError;
import events.FollowRequestedEvent;
import events.UnfollowEvent;
import search.SearchController;
import search.SearchResultListener;
import ui.FriendsSearchViews;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment for the connect friends view including search functionality. It is
 * responsible for handling all user events and notify the SearchController of specific
 * actions.
 */
public class ConnectFriendsFragment extends ShareStatusBaseFragment implements SearchResultListener {
    static final String TAG3 = ConnectFriendsFragment.class.getSimpleName();

    /**
     * Set in onViewCreated and cleared in onDestroyView, so any code that can run after the view
     * is gone must check it for null.
     */
    FriendsSearchViews searchViews;
    SearchController searchController;
    FriendsSearchAdapter friendsAdapter;

    /**
     * The last list accepted by onSearchResults; it stays null until then, and both follow events
     * edit its users in place.
     */
    List<MobileUser> searchResults;

    /**
     * Factory that also wires a SearchController back to the new fragment. Creating the fragment
     * with the plain constructor leaves searchController null until onViewCreated creates one.
     */
    public static ConnectFriendsFragment prepareUnfollowDialog() {
        final ConnectFriendsFragment fragment = new ConnectFriendsFragment();
        fragment.searchController = new SearchController(fragment);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A controller made by prepareUnfollowDialog is kept; a new one is made only when the
        // field is still null.
        if (searchController == null) {
            searchController = new SearchController(this);
        }

        SessionData session = DataManager.a().b();
        // FriendsSearchViews is given the root view, session.a().b() and the 'more characters'
        // string.
        searchViews = new FriendsSearchViews(view,session.a().b(),getStringById(R.string.connect_search_more_characters));

        searchViews.e().setOnClickListener(new SearchClickListener(this));
        searchViews.d().setOnClickListener(new InviteClickListener(this));
        searchViews.c().setOnClickListener(new FacebookClickListener(this));
        searchViews.b().setOnClickListener(new ContactsClickListener(this));

        friendsAdapter = new FriendsSearchAdapter(this, getActivity());
        searchViews.h().setAdapter(friendsAdapter);
        // This hint is replaced in onActivityCreated, which runs after onViewCreated, by the
        // connect_search_user string.
        searchViews.g().getEditText().setHint(session.a().a());
        // This must follow the searchViews assignment above, because showContactsAlert reads
        // searchViews.f().
        showContactsAlert();
    }

    private String getStringById(int ridOfString) {
        return getString(ridOfString);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        searchViews.g().getEditText().setHint(getStringById(R.string.connect_search_user));
        // The search listener is attached only here, once the activity exists, so text changes
        // before this point reach no listener.
        searchViews.g().setSearchListener(new SearchTextListener(this));
    }

    private void runSearch(String query) {
        if (searchViews != null) {
            // The views get an empty string through c before the query goes to searchController.b,
            // so they are reset before any result callback.
            searchViews.c("");
        }
        searchController.b(query);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without w(), the screen replaces itself with BuddiesConnectFragment instead of showing
        // search.
        if (RunnerAndroidApplication.w() != null) {
            TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
            if (searchViews != null) {
                searchViews.a(actionBar);
                searchViews.l();
            }

            // The controller survives onDestroyView while the views do not, so its stored query is
            // copied back into the rebuilt views here.
            String query = searchController.b();
            searchViews.a(query);

        } else {
            BuddiesConnectFragment fragment = new BuddiesConnectFragment();
            FragmentTransaction ft = getFragmentManager().a();
            ft.b(R.id.content, fragment, "fragment_buddiesConnectFragment");
            ft.a();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference lets late search callbacks see that the view is gone through
        // their null checks.
        searchViews = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    final void showFacebookFriends() {
        FacebookFriendsFragment fragment = FacebookFriendsFragment.c();
        FragmentTransaction ft = getFragmentManager().a();
        ft.b(R.id.content, fragment, "fragment_FacebookFriendsFragment");
        // Unlike the fallback in onResume, this and showContacts pass the tag to ft.a(String)
        // before the final ft.a().
        ft.a("fragment_FacebookFriendsFragment");
        ft.a();
    }

    final void showContacts() {
        ContactFragment fragment = ContactFragment.c();
        FragmentTransaction ft = getFragmentManager().a();
        ft.b(R.id.content, fragment, "fragment_ContactFragment");
        ft.a("fragment_ContactFragment");
        ft.a();
    }

    final void sendSmsInvite() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        intent.putExtra("sms_body",getString(R.string.buddies_invite_msg));

        // Checking for a handler first keeps startActivity from throwing ActivityNotFoundException
        // when no app accepts sms: intents.
        List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if ((activities != null) && (activities.size() != 0)) {
            //Log flurry event.
            Map<String, String> params = new HashMap<>();
            params.put("source","text");
            // The Flurry event is logged when the chooser opens, not when a message is actually
            // sent.
            FlurryAgent.logEvent("BUDDY_INVITED", params);

            startActivity(Intent.createChooser(intent, getResources().getString(R.string.buddies_invite_via_title)));
        } else {
            Log.d(TAG3, "No Matching activity can handle the intent.");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.buddies_invite_no_text_intent_msg))
                    .setTitle(getResources().getString(R.string.buddies_invite_no_text_intent_title))
                    .setPositiveButton(getResources().getString(android.R.string.ok), null);
            AlertDialog finalAlert = builder.create();
            finalAlert.show();
        }
    }

    private void showContactsAlert() {
        SharedPreferences prefs = getActivity().getSharedPreferences("CONNECT_CONTACTS_ALERT", Context.MODE_PRIVATE);
        boolean alreadyShownForActivation = prefs.getBoolean("PREFERENCE_CONNECT_CONTACTS_ALERT_SHOW", false);
        if (!alreadyShownForActivation) {
            searchViews.f().setVisibility(View.VISIBLE);
            searchViews.f().findViewById(R.id.textViewAlertAddressBook).setOnClickListener(new AddressBookAlertListener(this));
            searchViews.f().findViewById(R.id.textViewAlertNotNew).setOnClickListener(new NotNowAlertListener(this));
            // The flag is written as soon as the alert is shown, not when a button is tapped, so
            // the alert appears at most once until the preferences are cleared. commit writes
            // synchronously.
            prefs.edit().putBoolean("PREFERENCE_CONNECT_CONTACTS_ALERT_SHOW", true).commit();
        }
    }

    @Override
    public void onSearchResults(List<MobileUser> results) {
        detachListView();

        Log.d(TAG3, TAG3 + " onSearchResults " + results);

        if (searchViews != null) {
            // When g().a() returns true, the incoming results are dropped and searchResults keeps
            // the earlier list.
            if (searchViews.g().a()) {
                return;
            }
            searchResults = results;
            // Null and empty results both show the no-results text. searchResults may be set to
            // null here, which the follow events allow for.
            if ((results == null) || results.isEmpty()) {
                searchViews.b(getStringById(R.string.connect_search_no_results));
            } else {
                searchViews.m();
            }
        }
        // This runs even when searchViews is null, so the adapter is still refreshed after the
        // view is gone.
        friendsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchFailed(SearchError error, String message) {
        Log.d(TAG3, TAG3 + " onSearchFailed " + error);
        detachListView();
        if (searchViews != null) {
            if (!searchViews.g().a()) {
                // The shown text joins error.a(), a colon and a space, and error.a called with the
                // action 'find friends'.
                searchViews.b(error.a() + ": " + error.a("find friends"));
            }
        }
    }

    @Override
    public boolean onBackPressed2() {
        if (searchViews != null) {
            // The method returns false while searchViews.a() is visible. Otherwise it calls
            // g().b() and returns true, which it also does when the view is gone.
            if (searchViews.a().getVisibility() == View.VISIBLE) {
                return false;
            } else {
                searchViews.g().b();
            }
        }
        return true;
    }

    // EVENTS
    public void onEvent(FollowRequestedEvent event) {
        boolean changed = false;
        if (searchResults != null && event.a().size() > 0) {
            for (MobileUser appliedUser : event.a()) {
                // searchResults is null until the first search returns, so an event before then
                // is skipped.
                for (MobileUser user : searchResults) {
                    // Example: if the event lists user 7 and searchResults holds user 7 with NO,
                    // that user becomes REQUESTED and the adapter refreshes. A user already at YES
                    // or REQUESTED is left alone and causes no refresh.
                    if (user.getUserId() == appliedUser.getUserId()) {
                        if (!FollowStatus.YES.equals(user.getFriendSharing())
                                && !FollowStatus.REQUESTED.equals(user.getFriendSharing())) {

                            user.setFriendSharing(FollowStatus.REQUESTED);
                            changed = true;
                        }
                    }
                }
            }

        }

        if (changed) {
            friendsAdapter.notifyDataSetChanged();
        }
    }

    // EVENTS
    public void onEvent(UnfollowEvent event) {
        boolean changed = false;
        if (searchResults != null && event.a().size() > 0) {
            for (MobileUser appliedUser : event.a()) {
                for (MobileUser user : searchResults) {

                    if (user.getUserId() == appliedUser.getUserId()) {
                        // Any status other than NO, including YES and REQUESTED, becomes NO.
                        if (!FollowStatus.NO.equals(user.getFriendSharing())) {
                            user.setFriendSharing(FollowStatus.NO);
                        }
                    }
                    // changed is set on every inner pass, matched or not, so any non-empty event
                    // with a non-empty searchResults refreshes the adapter.
                    changed = true;
                }
            }

        }

        if (changed) {
            friendsAdapter.notifyDataSetChanged();
        }
    }
}
