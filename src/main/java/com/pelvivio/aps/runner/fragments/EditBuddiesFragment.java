/*
 * Shows the signed-in user's app friends in two sections, pending requests and all other friends,
 * and offers invites by Facebook app request, SMS or email. The friend list needs two results that
 * arrive separately: a FriendsLoadedEvent from the fetch started by syncFriends, and a cursor of
 * friend_request rows from loader 0. Each result sets its own flag, and the list is rebuilt only
 * once both flags are true. syncFriends chooses a Facebook token or starts a FacebookAuthHandler
 * flow, and authListener resumes syncing when a token arrives. Without a passport session, each
 * entry point builds a transaction that carries a new BuddiesConnectFragment for the content
 * container.
 */
package com.pelvivio.aps.runner.fragments;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.AppFriendsFetcher;
import com.pelvivio.aps.runner.data.Friend;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.pelvivio.aps.runner.views.pinnedheader.PinnedHeaderListView;
import com.pelvivio.aps.runner.views.pinnedheader.Section;
import com.pelvivio.passport.data.CredentialsStore;
import com.pelvivio.passport.data.PassportCredentials;
import com.pelvivio.passport.data.PassportSession;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import buddies.BuddyRequests;
import config.AppConfig;
import events.FriendSyncEvent;
import events.FriendsLoadedEvent;
import events.RequestFailedEvent;
import facebook.FacebookAuthHandler;
import facebook.FacebookAuthListener;
import loaders.RawQueryLoader;

public class EditBuddiesFragment extends RunnerBaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    static final String TAG = EditBuddiesFragment.class.getSimpleName();

    /**
     * Current user's created friend instance.
     */
    Friend currentUser;
    /**
     * Rebuilt from allFriends on every rebuildFriendLists, so edits to this list or to
     * friendRequests last only until the next rebuild.
     */
    List<Friend> otherFriends;
    List<Friend> friendRequests;
    /**
     * Replaced as a whole by each FriendsLoadedEvent; it is never null after onCreateView because
     * a missing result becomes an empty list.
     */
    private List<Friend> allFriends;
    /**
     * Friend ids read from the friend_request rows of the current user; a friend lands in the
     * requests section only if their id is in here.
     */
    private List<String> requestedFriendIds;
    // Flag is set when query returns and local fields are set.
    private boolean friendsLoaded = false;
    /**
     * Set true by both loader callbacks and never cleared, while friendsLoaded is cleared each
     * time a fetch starts.
     */
    private boolean requestsLoaded = false;
    private RadioButton facebookRadio;
    private RadioButton inviteRadio;
    PinnedHeaderListView friendsList;
    View inviteView;
    private View inviteFacebookView;
    private View inviteTextView;
    private View inviteEmailView;
    /**
     * Holds the handler from the latest startFacebookConnect; each call creates a new one with
     * authListener.
     */
    private FacebookAuthHandler authRequest = null;

    // from facebook
    boolean sessionPending = false;
    /**
     * Copied from the sendRequest argument of startFacebookConnect: true from the invite button,
     * false from the token fallback in syncFriends. When true, the listener also contacts the
     * server after a token arrives.
     */
    boolean shouldConnect = true;
    /**
     * These three fields are set in showWebDialog just before the dialog is shown.
     */
    WebDialog webDialog = null;
    String dialogAction = null;
    Bundle dialogParams = null;

    private FriendsAdapter adapter;

    /**
     * Set by the auth listener so that the next onResume refreshes friends once and then clears
     * it.
     */
    boolean reloadOnResume = false;
    com.android.volley.toolbox.n_2 imageLoader;

    /**
     * Receives the outcome of the FacebookAuthHandler started in startFacebookConnect.
     */
    private FacebookAuthListener authListener = new FacebookAuthListener() {

        @Override
        public void gotTokenFromIntent(FacebookAuthHandler facebookAuthHandler) {
            // Cleared before the null check so that an early return still leaves no pending
            // session.
            sessionPending = false;
            if (currentUser == null) {
                return;
            }
            // Links the Facebook token to the user only when connecting was requested and the
            // token is non-empty; the resync below runs either way.
            if (shouldConnect) {
                if (!TextUtils.isEmpty(facebookAuthHandler.getAccessToken())) {
                    String accessToken = facebookAuthHandler.getAccessToken();
                    AppConfig appConfig = RunnerAndroidApplication.getAppConfig();
                    BuddyRequests.linkFacebook(currentUser.getId(),
                            accessToken,
                            appConfig.getAppId(),
                            appConfig.getAppVersion());
                    FriendSyncEvent.post(true);
                }
            }
            startSessionActivity();
        }

        @Override
        public void gotAccessDenied() {
            // A denial only clears the pending flag; no sync runs and reloadOnResume stays as it
            // was.
            sessionPending = false;
        }

        @Override
        public void gotTokenFromActivityResult(Intent intent) {
        }

        @Override
        public void gotTokenFromCache() {
            sessionPending = false;
            // Unlike gotTokenFromIntent, this path reports the connection to the application and
            // refreshes requests rather than linking a token.
            RunnerAndroidApplication.getInstance().onFacebookConnected(getActivity());
            if (shouldConnect) {
                BuddyRequests.refresh(currentUser.getId());
                FriendSyncEvent.post(true);
            }
            startSessionActivity();
        }

        // Calls syncFriends(false), which skips the token checks and so cannot call
        // startFacebookConnect again; the fetch runs with a null link token.
        private void startSessionActivity() {
            reloadOnResume = true;
            syncFriends(false);
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id and args are ignored. sqlEscapeString wraps the id in single quotes and
        // doubles any inner quote, so id 42 yields owner_id = '42'. Locale.US keeps the formatting
        // independent of the device locale.
        String query = "select * from friend_request where owner_id = %s";
        return new RawQueryLoader(getActivity(),
                String.format(Locale.US, query,
                        DatabaseUtils.sqlEscapeString(String.valueOf(currentUser.getId()))));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadFriendRequests(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset counts as an empty request set but still marks requests as loaded, so the list
        // can rebuild with every friend in the other-friends section.
        requestedFriendIds = new ArrayList<String>();
        requestsLoaded = true;
        updateListIfReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Fetched before the session check, so it is set even when no user is shown.
        imageLoader = RunnerAndroidApplication.getInstance().getImageLoader();

        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.edit_buddies_layout, container,
                false);

        PassportSession session = RunnerAndroidApplication.getPassportSession();
        if (session != null) {
            // Every other method depends on currentUser; onActivityCreated skips all loading when
            // it is null.
            currentUser = new Friend(session.getUserId());
            facebookRadio = (RadioButton) view.findViewById(R.id.radioButtonFacebook);
            inviteRadio = (RadioButton) view.findViewById(R.id.radioButtonInvite);
            inviteView = view.findViewById(R.id.viewBuddiesInvite);
            // Checking the Facebook radio hides the invite panel and refetches; unchecking it only
            // shows the panel.
            facebookRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    inviteView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                    if (isChecked) {
                        refreshFriends();
                    }
                }
            });
            friendsList = (PinnedHeaderListView) view.findViewById(R.id.listViewFacebook);
            friendsList.setPinnedHeaderView(view.findViewById(R.id.pinnedHeader));
            friendsList.setDividerHeight(0);
            friendsList.setClipChildren(true);
            // The lists are created here so that rebuildFriendLists can clear them, and a
            // FriendsLoadedEvent can replace allFriends, without null checks.
            otherFriends = new ArrayList<Friend>();
            friendRequests = new ArrayList<Friend>();
            allFriends = new ArrayList<Friend>();
            requestedFriendIds = new ArrayList<String>();

            inviteFacebookView = inviteView.findViewById(R.id.viewInviteFacebook);
            inviteTextView = inviteView.findViewById(R.id.viewInviteText);
            inviteEmailView = inviteView.findViewById(R.id.viewInviteEmail);
            inviteFacebookView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFacebookInviteClicked();
                }
            });
            inviteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteBySms();
                }
            });
            inviteEmailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteByEmail();
                }
            });

            // Pairs with the unregister calls in onDestroyView; registration is skipped when there
            // is no session.
            FriendsLoadedEvent.register(this);
            RequestFailedEvent.register(this);
            FriendSyncEvent.register(this);

            FlurryAgent.logEvent("BUDDY_VIEW_FACEBOOK_FRIENDS");
        } else {
            // The inflated view is still returned, with its fields unset and no listeners
            // attached.
            Log.e(TAG, "Do not have session!");
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.a();
            Fragment nextFragment = new BuddiesConnectFragment();
            fragmentTransaction.b(R.id.content, nextFragment,
                    "fragment_buddiesconnectfragment");
            fragmentTransaction.a();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (currentUser != null) {
            // Starts loader 0 with this fragment as callbacks and starts the friend fetch. The
            // list appears only after both results come back.
            getLoaderManager().a(0, null, this);
            refreshFriends();
            setupPullToRefresh(friendsList);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session is checked again on every resume because the logout button in
        // showDifferentSessionDialog can end it.
        if (RunnerAndroidApplication.getPassportSession() != null) {
            TransparentActionBar actionBar =
                    (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
            if (actionBar != null) {
                actionBar.setCenterText(R.string.buddies_label);
                actionBar.resetRightButton();
                actionBar.resetLeftButton();
            }

            // Asks the server for fresh requests on every resume, then announces a sync in
            // progress.
            BuddyRequests.refresh(currentUser.getId());
            FriendSyncEvent.post(true);

            // Consumed once, so a single auth callback causes a single extra refresh.
            if (reloadOnResume){
                reloadOnResume = false;
                refreshFriends();
            }
        } else {
            BuddiesConnectFragment nextFragment =
                    new BuddiesConnectFragment();
            FragmentTransaction transaction = getFragmentManager().a();
            transaction.b(R.id.content, nextFragment,
                    "fragment_buddiesconnectfragment");
            transaction.a();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs even when onCreateView skipped registration because there was no session.
        FriendsLoadedEvent.unregister(this);
        RequestFailedEvent.unregister(this);
        FriendSyncEvent.unregister(this);
    }

    public void onEvent(FriendsLoadedEvent ev) {
        Log.v(TAG, "onEvent " + ev);
        // Stops the pull-to-refresh indicator first. A null event or null friend list becomes an
        // empty list, so the rebuild then shows the invite panel.
        setRefreshComplete();
        if (ev != null && ev.getFriends() != null) {
            allFriends = ev.getFriends();
        } else {
            allFriends = new ArrayList<Friend>();
        }
        friendsLoaded = true;
        updateListIfReady();
    }

    public void onEvent(RequestFailedEvent ev) {
        Log.v(TAG, "onEvent " + ev);
        // Only these two paths, compared case-insensitively, show the connect dialog and stop the
        // refresh indicator; other failed requests are ignored here.
        if ("/fitness/setFriendLinks".equalsIgnoreCase(ev.getPath()) ||
                "/fitness/getAppFriends".equalsIgnoreCase(ev.getPath())) {
            showAlertDialog(R.string.buddies_dialog_connect_title,
                    R.string.buddies_dialog_connect_message);
            setRefreshComplete();
        }
    }

    public void onEvent(final FriendSyncEvent ev) {
        Log.v(TAG, "onEvent " + ev);
        // Acts only on events whose isSyncing is false. It refetches friends, runs the one-letter
        // loader call for id 0, and, while resumed, refreshes requests and posts a syncing event.
        if (!ev.isSyncing()) {
            refreshFriends();
            getLoaderManager().b(0, null, this);
            if (isResumed()) {
                BuddyRequests.refresh(currentUser.getId());
                FriendSyncEvent.post(true);
            }
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        refreshFriends();
    }

    private void setupAdapter() {
        // A new adapter is built on every rebuild because the header counts come from the lists as
        // they stand, so it must run after the split. The adapter also serves as the scroll
        // listener of the pinned-header list.
        adapter =
                new FriendsAdapter(this, getActivity(), buildHeaders());
        friendsList.setAdapter(adapter);
        friendsList.setOnScrollListener(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Whichever result arrives second triggers the rebuild; after that, each new result rebuilds
     * again as long as friendsLoaded stays true.
     */
    private void updateListIfReady() {
        if (friendsLoaded && requestsLoaded) {
            rebuildFriendLists();
        }
    }

    private void rebuildFriendLists() {
        // Split friends into pending requests and the rest
        friendRequests.clear();
        otherFriends.clear();

        // A friend counts as a request only if they follow the user, are not yet a friend, and
        // have an id among the friend_request rows. For example, id "7" that follows, is not
        // linked and is requested goes to requests; once linked it moves to other friends.
        // contains compares ids exactly, with case.
        for (Friend friend : allFriends) {
            boolean isRequest = requestedFriendIds.contains(friend.getId());
            if (friend.isFollower() && !friend.isFriend() && isRequest) {
                friendRequests.add(friend);
            } else {
                otherFriends.add(friend);
            }
        }
        setupAdapter();

        // With both sections empty, the list is hidden and the invite radio is checked. Otherwise
        // the list is shown but the invite panel keeps its current visibility.
        if (otherFriends.size() == 0 && friendRequests.size() == 0) {
            friendsList.setVisibility(View.GONE);
            inviteView.setVisibility(View.VISIBLE);
            inviteRadio.setChecked(true);
        } else {
            friendsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the full token checks; the auth listener calls syncFriends(false) directly to skip
     * them.
     */
    final void refreshFriends() {
        syncFriends(true);
    }

    /**
     * Sync method call to AppFriendsFetcher
     */
    private void syncFriends(boolean withSessionReConnect) {
        // Stays null when the session has its own Facebook token or when checks are skipped; it is
        // set only from stored credentials that pass every check.
        String linkToken = null;
        if (withSessionReConnect) {
            PassportSession session = RunnerAndroidApplication.getPassportSession();
            if (session == null) {
                BuddiesConnectFragment nextFragment =
                        new BuddiesConnectFragment();
                FragmentTransaction transaction = getFragmentManager().a();
                transaction.b(R.id.content, nextFragment,
                        "fragment_buddiesconnectfragment");
                transaction.a();
                return;
            }
            // The stored credentials are read only when the session has no token. They are then
            // checked in this order: a missing or expired token, then a missing user id, then a
            // user id that differs case-insensitively from currentUser, and each of these ends the
            // sync before any fetch.
            if (TextUtils.isEmpty(session.getFacebookToken())) {
                // no token on the session, fall back to the stored credentials
                PassportCredentials passCreds =
                        CredentialsStore.load(getActivity());
                if (TextUtils.isEmpty(passCreds.getFacebookToken()) ||
                        passCreds.isExpired()) {
                    // need to connect to FB
                    startFacebookConnect(false);
                    return;
                } else if (TextUtils.isEmpty(passCreds.getUserId())) {
                    // credentials without a user id cannot be matched to the session
                    passCreds.reset();
                    startFacebookConnect(false);
                    return;
                } else if (!currentUser.getId().equalsIgnoreCase(passCreds.getUserId())) {
                    showDifferentSessionDialog(passCreds.getUserId());
                    return;
                } else {
                    // use the stored credentials token for linking
                    linkToken = passCreds.getFacebookToken();
                }
            }
        }
        // Without a network, no fetch starts and friendsLoaded keeps its value, so the current
        // list stays on screen behind the alert.
        if (RunnerAndroidApplication.isNetworkAvailable()) {
            RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
            AppConfig appConfig = RunnerAndroidApplication.getAppConfig();
            AppFriendsFetcher fetcher =
                    new AppFriendsFetcher(app, appConfig);
            fetcher.fetchFriends(currentUser, true, linkToken);
            // Cleared after the fetch starts, so updateListIfReady waits until
            // onEvent(FriendsLoadedEvent) sets it again.
            friendsLoaded = false;
        } else {
            showAlertDialog(R.string.buddies_dialog_no_connect_title,
                    R.string.buddies_dialog_no_connect_message);
        }
    }

    /**
     * The positive button only dismisses the dialog. The negative button logs out and builds a
     * transaction that carries a new BuddiesConnectFragment.
     */
    private void showDifferentSessionDialog(String accountUserId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.buddies_different_session_message)
                .setTitle(R.string.buddies_different_session_title)
                .setPositiveButton(R.string.buddies_different_session_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.buddies_different_session_logout,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RunnerAndroidApplication.logout();
                                FragmentTransaction transaction =
                                        getFragmentManager().a();
                                transaction.b(R.id.content, new BuddiesConnectFragment(),
                                        "fragment_buddiesconnectfragment");
                                transaction.a();
                            }
                        }
                );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Declines a friend request.
     *
     * @param friendId The ID of the friend request to decline.
     */
    final void declineRequest(String friendId) {
        // BuddyRequests.decline returns its result directly. On success, loader 0 gets the
        // one-letter call so the friend_request rows are read again; on failure only a toast
        // appears.
        boolean ok = BuddyRequests.decline(currentUser.getId(), friendId);
        if (ok) {
            // refresh the requests list
            getLoaderManager().b(0, null, this);
            FlurryAgent.logEvent("BUDDY_RESPONSE", false);
        } else {
            Toast.makeText(getActivity(), "Error occur when declining request!",
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Changes the given Friend in place, then saves a one-element list so that only this link is
     * sent. responding selects BUDDY_RESPONSE for answers to requests and BUDDY_LINK for plain
     * linking.
     */
    final void setFriendStateAndLog(Friend friend, boolean linked, boolean responding) {
        // set the state locally
        friend.setFriend(linked);
        // save the link state
        ArrayList<Friend> list = new ArrayList<Friend>();
        list.add(friend);
        saveFriendLinks(list);
        if (responding) {
            FlurryAgent.logEvent("BUDDY_RESPONSE", linked);
        } else {
            FlurryAgent.logEvent("BUDDY_LINK", linked);
        }
    }


    /**
     * The non-responding case of setFriendStateAndLog, logged as BUDDY_LINK.
     */
    private void setFriendState(Friend friend, boolean isLinked) {
        setFriendStateAndLog(friend, isLinked, false);
    }

    /**
     * Saves the link state of the given {@link Friend}s for the current user.
     *
     * @see Friend#setFriend(boolean)
     */
    private void saveFriendLinks(List<Friend> allFriends) {
        // The parameter hides the field of the same name, so only the passed list is saved. A null
        // list does nothing, and getActivity() must be non-null here.
        if (allFriends != null) {
            Application app = getActivity().getApplication();
            AppConfig appConfig = RunnerAndroidApplication.getAppConfig();
            AppFriendsFetcher fetcher =
                    new AppFriendsFetcher(app, appConfig);
            fetcher.saveFriendLinks(currentUser, allFriends);
        }
    }

    /**
     * Two sections, requests first. Each count is at least 1, so an empty section still gets one
     * row: 0 requests and 5 friends give counts 1 and 5.
     */
    private Section[] buildHeaders() {
        return new Section[]{
                new Section(getActivity()
                        .getString(R.string.buddies_edit_facebook_requests),
                        Math.max(1, friendRequests.size())),
                new Section(getActivity()
                        .getString(R.string.buddies_edit_facebook_friends),
                        Math.max(1, otherFriends.size()))
        };
    }

    /**
     * Collects the requested friend ids from the cursor and rebuilds the
     * friend lists once everything is loaded.
     *
     * @param data The cursor of returned data.
     */
    public void loadFriendRequests(Loader<Cursor> loader, Cursor data) {
        // A new list is built on each load rather than added to the old one. Three rows give three
        // ids in cursor order, and a null or empty cursor gives an empty list that still counts as
        // loaded.
        requestedFriendIds = new ArrayList<String>();
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            do {
                final String friendId = data.getString(data.getColumnIndex(
                        "friend_id"));
                requestedFriendIds.add(friendId);
            } while (data.moveToNext());
        }
        requestsLoaded = true;
        updateListIfReady();
    }

    /* integrate with Facebook */

    final void onFacebookInviteClicked() {
        // Without an open session, auth starts with shouldConnect true. The listener then links
        // the account and resyncs, and the user taps invite again to send the request.
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            startFacebookConnect(true);
        } else {
            sendFacebookAppRequest();
        }
    }

    final void inviteBySms() {
        // The body is the invite message, a space, then the app URL. Handlers are queried first so
        // that the chooser never opens without one; the BUDDY_INVITED event is logged only when a
        // handler exists.
        Intent textIntent = new Intent(Intent.ACTION_VIEW);
        textIntent.putExtra("sms_body",
                getString(R.string.buddies_invite_msg) +
                        " " + getString(R.string.buddies_invite_app_url));
        textIntent.setType("vnd.android-dir/mms-sms");
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(textIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (activities == null || activities.size() == 0) {
            Log.d(TAG, "No Matching activity can handle the intent.");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.buddies_invite_no_text_intent_msg))
                    .setTitle(getResources().getString(R.string.buddies_invite_no_text_intent_title))
                    .setPositiveButton(getResources().getString(android.R.string.ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("source", "text");
            FlurryAgent.logEvent("BUDDY_INVITED", params);

            startActivity(Intent.createChooser(textIntent,
                    getResources().getString(R.string.buddies_invite_via_title)));
        }
    }

    final void inviteByEmail() {
        // The subject and an HTML-rendered body go on a send intent. As in inviteBySms, an alert
        // replaces the chooser when no activity matches, and the analytics event is logged only
        // when one does.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        Uri data = Uri.parse("mailto:");

        emailIntent.setData(data);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.buddies_invite_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml(getString(R.string.buddies_invite_email_content)));
        emailIntent.setType("text/html");
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(emailIntent,
                PackageManager.MATCH_DEFAULT_ONLY);


        if (activities == null || activities.size() == 0) {
            Log.d(TAG, "No Matching activity can handle the intent.");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.buddies_invite_no_email_message))
                    .setTitle(getResources().getString(R.string.buddies_invite_no_email_title))
                    .setPositiveButton(getResources().getString(android.R.string.ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("source", "email");
            FlurryAgent.logEvent("BUDDY_INVITED", params);

            startActivity(Intent.createChooser(emailIntent,
                    getResources().getString(R.string.buddies_invite_via_title)));
        }
    }

    private void startFacebookConnect(boolean sendRequest) {
        // Both flags are written before authorize, because the listener callbacks read
        // shouldConnect and clear sessionPending.
        shouldConnect = sendRequest;
        sessionPending = true;
        authRequest = new FacebookAuthHandler(getActivity(), authListener);
        authRequest.authorize();
    }

    final void sendFacebookAppRequest() {
        // BUDDY_INVITED is logged as soon as the dialog is shown, whatever the user does in it.
        Bundle params = new Bundle();
        params.putString("message", getResources().getString(R.string.buddies_invite_msg));

        showWebDialog("apprequests", params);

        Map<String, String> flurryParams = new HashMap<>();
        flurryParams.put("source", "facebook");
        FlurryAgent.logEvent("BUDDY_INVITED", flurryParams);
    }

    void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The web dialog callback uses this, through runOnUiThread, to show its result.
     */
    final void displayToast(String resString) {
        Toast.makeText(getActivity(), resString, Toast.LENGTH_SHORT).show();
    }


    private void showWebDialog(String action, Bundle params) {

        // The completion handler sets at most one message. A cancel exception gives the canceled
        // text, any other error gives the error text, null values give the values text, and values
        // with neither action nor post_id give no toast. Otherwise the count comes from the first
        // non-empty of three keys: "1" uses the singular string, another count such as "3" fills
        // the plural string through MessageFormat, and no count gives the generic success text.
        webDialog = new WebDialog.Builder(getActivity(), Session.getActiveSession(), action, params)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        String displayString = null;
                        if (error instanceof FacebookOperationCanceledException) {
                            Log.d(TAG, "dialog cancelled");
                            displayString = getString(R.string.facebook_dialog_canceled);
                        } else if (error != null) {
                            Log.e(TAG, "dialog onComplete error: " + error.getMessage(), error);
                            displayString = getString(R.string.facebook_dialog_error);
                        } else if (values == null) {
                            //application failed error
                            displayString = getString(R.string.facebook_dialog_values);
                        } else if ((values.getString("action") == null &&
                                (values.getString("post_id") == null))) {
                            Log.d(TAG, "User cancelled the invitation.");
                        } else {
                            String requestsCount = values.getString("actual_sent_recipients_count");
                            if (TextUtils.isEmpty(requestsCount)) {
                                requestsCount = values.getString("friends_selected");
                            }
                            if (TextUtils.isEmpty(requestsCount)) {
                                requestsCount = values.getString("sent_recipients_count");
                            }
                            if (!TextUtils.isEmpty(requestsCount)) {
                                String txtMsg = getString(R.string.buddies_invite_success_recipients);
                                if ("1".equals(requestsCount)) {
                                    txtMsg = getString(R.string.buddies_invite_success_recipient);
                                }
                                displayString = MessageFormat.format(txtMsg, requestsCount);
                            } else {
                                displayString = getString(R.string.buddies_invite_success);
                            }
                        }

                        if (!TextUtils.isEmpty(displayString)) {
                            final String message = displayString;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayToast(message);
                                }
                            });
                        }
                    }

                })
                .build();
        // The fullscreen flags are set on the built dialog before show, and the action and params
        // are recorded at the same point.
        Window dialog_window = webDialog.getWindow();
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialogAction = action;
        dialogParams = params;
        webDialog.show();
    }

}
