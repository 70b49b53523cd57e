/*
 * Shows one user's profile: a summary header above that user's posts, loaded page by page through
 * the endless list and event handling of FeedListBaseFragment. A refresh first requests the user
 * summary, unless the profile is the viewer's own or was opened without a session. The
 * UserProfileEvent then decides whether the posts may be shown and starts loadPosts(true). Posts
 * arrive in pages of five through PostsLoadedEvent, and each further page is requested after the
 * last loaded post's id and timestamp. The awaitingSummary and awaitingPosts flags make the
 * handlers ignore results nobody asked for, while follow and friend-revoke events about this user
 * trigger a full refresh.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.ApiResponseEvent;
import com.pelvivio.aps.runner.eventbus.FollowUsersEvent;
import com.pelvivio.aps.runner.eventbus.FriendsRevokedEvent;
import com.pelvivio.aps.runner.eventbus.PostsLoadedEvent;
import com.pelvivio.aps.runner.eventbus.UserProfileEvent;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.data.feed.Post;
import com.pelvivio.aps.runner.model.data.feed.UserSummary;
import com.pelvivio.aps.runner.model.dispatchers.FeedDispatcher;
import com.pelvivio.aps.runner.model.dispatchers.FeedNaDispatcher;
import com.pelvivio.aps.runner.ui.widget.AnimatedNetworkImageView;
import com.pelvivio.aps.runner.ui.widget.EndlessListView;
import com.pelvivio.aps.runner.ui.widget.ShareStatusButton;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.flurry.android.FlurryAgent;

import com.pelvivio.aps.runner.config.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FeedProfileFragment extends FeedListBaseFragment {

    private static final String TAG5 = FeedProfileFragment.class.getSimpleName();

    private static final String ARGS_USER_ID = "ARGS_USER_ID";
    private static final String ARGS_USER_DISPLAY_NAME = "ARGS_USER_DISPLAY_NAME";
    private static final String ARGS_GLOBAL_NO_SESSION = "ARGS_GLOBAL_NO_SESSION";

    /**
     * True when opened for a global account with no logged-in user. Posts then come from
     * FeedNaDispatcher and no summary is loaded, and the flag is cleared once the user logs in.
     */
    private boolean globalNoSession;
    /**
     * -1 until onViewCreated finds a session user. Compared with userId to detect the viewer's own
     * profile.
     */
    private long loggedInUserId = -1;
    /**
     * 0 stands for the viewer's own profile; see isOwnProfile.
     */
    private long userId;
    private String displayName;
    /**
     * Set when a request is sent. The matching event handler acts only while the flag is true and
     * then clears it, so stale or unrequested results are dropped.
     */
    private boolean awaitingSummary;
    private boolean awaitingPosts;

    private TextView emptyView;
    private AnimatedNetworkImageView avatarView;
    private TextView displayNameView;
    private TextView postsCountView;
    private TextView followersCountView;
    private TextView followingCountView;
    private ShareStatusButton shareButton;

    private View summaryView;
    private View summaryContainer;

    public static FeedProfileFragment newInstance(long userId, String displayName) {
        return newInstance(userId, displayName, false);
    }

    /**
     * The values are stored in the arguments bundle and read back in onCreate.
     */
    public static FeedProfileFragment newInstance(long userId, String displayName, boolean isGlobalNoSession) {
        FeedProfileFragment f = new FeedProfileFragment();
        Bundle args = new Bundle();
        args.putLong(ARGS_USER_ID, userId);
        args.putString(ARGS_USER_DISPLAY_NAME, displayName);
        args.putBoolean(ARGS_GLOBAL_NO_SESSION, isGlobalNoSession);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing user id reads as 0, which isOwnProfile treats as the viewer's own profile.
        userId = getArguments().getLong(ARGS_USER_ID, 0);
        displayName = getArguments().getString(ARGS_USER_DISPLAY_NAME);
        globalNoSession = getArguments().getBoolean(ARGS_GLOBAL_NO_SESSION, false);
        // No-session mode needs a positive user id, so with an id of zero or below the flag is
        // dropped.
        if (globalNoSession && userId <= 0) {
            globalNoSession = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UserSession session = UserSession.getInstance();
        if (session != null) {
            CurrentUser user = session.getCurrentUser();
            if (user != null) {
                loggedInUserId = user.getId();
                // Only a null name falls back to the logged-in user's name. An empty name gets the
                // placeholder below.
                if (displayName == null) {
                    displayName = user.getDisplayName();
                }
            }
        }

        if (TextUtils.isEmpty(displayName)) {
            displayName = "this user";
        }

        // The summary is inflated without a parent and added as a list header, so it scrolls
        // together with the posts.
        summaryView = View.inflate(getActivity(), R.layout.view_feed_user_summary, null);
        EndlessListView listView = findListView(view);
        listView.addHeaderView(summaryView);
        summaryContainer = summaryView.findViewById(R.id.viewSummaryContainer);
        // Stays hidden until bindSummary chooses its visibility from the user type.
        summaryContainer.setVisibility(View.GONE);
        avatarView = (AnimatedNetworkImageView) summaryView.findViewById(R.id.imageViewAvatar);
        displayNameView = (TextView) summaryView.findViewById(R.id.textViewDisplayName);
        postsCountView = (TextView) summaryView.findViewById(R.id.textViewPosts);
        followersCountView = (TextView) summaryView.findViewById(R.id.textViewFollowers);
        followingCountView = (TextView) summaryView.findViewById(R.id.textViewFollowing);
        shareButton = (ShareStatusButton) summaryView.findViewById(R.id.textViewBtn);
        emptyView = (TextView) getView().findViewById(R.id.textViewEmpty);
        emptyView.setVisibility(View.GONE);

        if (isOwnProfile()) {
            summaryContainer.setVisibility(View.GONE);
        } else {
            // On other users' profiles the share button stays hidden until bindSummary shows it.
            shareButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clears both waiting flags before the first refreshFeed, which sets the one it needs.
        awaitingSummary = false;
        awaitingPosts = false;

        refreshFeed(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar belongs to the hosting activity and may be missing.
        TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            if (isOwnProfile()) {
                actionBar.setCenterText(R.string.feed_me_my_posts);
            } else {
                actionBar.setCenterText(displayName);
            }
            actionBar.updateLayout();
            actionBar.show();
        }
    }

    @Override
    public void onRefresh() {
        // Hides the progress indicator before reloading. loadPosts(true) shows it again when it
        // requests the first page.
        hideProgress();
        refreshFeed(true);
    }

    @Override
    protected EndlessListView findListView(View v) {
        return (EndlessListView) v.findViewById(R.id.listViewFeeds);
    }

    @Override
    protected void openProfile(long userId, String displayName, boolean isGlobal) {
        // don't allow go to profile of current profile
        if (userId != this.userId) {
            super.openProfile(userId, displayName, isGlobal);
        }
    }

    @Override
    protected void onLoginStateChanged(boolean isLoggedIn) {
        super.onLoginStateChanged(isLoggedIn);

        // upgrade from global
        if (globalNoSession && isLoggedIn) {
            globalNoSession = false;
        }
    }

    private boolean isOwnProfile() {
        // Both id 0 and the logged-in user's id count as the viewer's own profile.
        if (userId == 0L || userId == loggedInUserId) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isProfileUser(long userId) {
        // Matches an event's user id to this profile. An id of 0 is also accepted when this
        // profile belongs to the logged-in user. For example, userId 42 with loggedInUserId 42
        // accepts event ids 42 and 0.
        if (userId == this.userId
                || (userId == 0L && this.userId == loggedInUserId)) {
            return true;
        } else {
            return false;
        }
    }

    // events

    @SuppressWarnings("unused")
    public void onEvent(PostsLoadedEvent event) {
        Log.v(TAG5, "onEvent " + event);
        // Ignored unless posts were requested and the event is for this profile.
        if (awaitingPosts && event != null && isProfileUser(event.getUserId())) {
            hideProgress();

            List<Post> incomingPosts = event.getPosts();
            if (incomingPosts == null) {
                incomingPosts = new ArrayList<Post>();
            }
            // a short page means there are no more posts
            if (incomingPosts.size() < 5) {
                // 5 is the page size that loadPosts passes to the dispatchers. For example, a page
                // of 3 posts stops any further load-more calls.
                listView.disableEndless();
            }
            // add posts
            posts.addAll(incomingPosts);

            // The empty message depends on the whole list, so a short later page does not show it.
            if (posts.size() == 0) {
                if (isOwnProfile()) {
                    emptyView.setText(R.string.feed_list_no_posts_for_me);
                } else {
                    emptyView.setText(getString(R.string.feed_list_no_posts_for_user));
                }
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setText("");
                emptyView.setVisibility(View.GONE);
            }

            listView.onLoadComplete();

            awaitingPosts = false;
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(UserProfileEvent event) {
        Log.v(TAG5, "onEvent " + event);
        // The summary must also be non-null. Otherwise awaitingSummary stays set and a later
        // matching event can still be handled.
        if (awaitingSummary && event != null && isProfileUser(event.getUserId())
                && event.getSummary() != null) {
            bindSummary(event.getSummary());

            UserSummary summary = event.getSummary();
            // Posts are fetched only when canViewPosts allows it. Otherwise the list is emptied
            // and a not-following message is shown.
            if (canViewPosts(summary)) {
                loadPosts(true);
            } else {
                posts = new ArrayList<Post>();
                listView.onLoadComplete();
                emptyView.setText(getString(R.string.feed_list_not_following));
                emptyView.setVisibility(View.VISIBLE);
            }

            awaitingSummary = false;

            // log event
            if (MobileUser.UserType.GLOBAL == summary.getUserType()) {
                Map<String, String> params = new HashMap<>();
                params.put("GLOBAL_ACCOUNT_NAME", summary.getDisplayName());
                FlurryAgent.logEvent("SOCIAL_SHOW_PROFILE_OF_GLOBAL_ACCOUNT", params);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(FollowUsersEvent event) {
        // The first user in the event whose id matches this profile triggers one refresh, and the
        // loop then stops. Other ids are ignored.
        if (event.getUsers() != null) {
            for (MobileUser user : event.getUsers()) {
                long id = user.getId();
                if (id == userId) {
                    hideProgress();
                    refreshFeed(true);
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(FriendsRevokedEvent event) {
        if (event.getUsers() != null) {
            for (MobileUser user : event.getUsers()) {
                long id = user.getId();
                if (id == userId) {
                    hideProgress();
                    refreshFeed(true);
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(ApiResponseEvent event) {
        Log.v(TAG5, "onEvent " + event);
        // Errors are ignored while not resumed, so the waiting flags stay set in that case.
        if (!isResumed()) {
            return;
        }
        // A summary failure only clears its flag and shows no alert.
        if ("/getUserSummary".equalsIgnoreCase(event.getApiPath())) {
            awaitingSummary = false;
        }

        String label = null;
        if ("/getPostsByAuthor".equalsIgnoreCase(event.getApiPath())) {
            label = "load feed";
            awaitingPosts = false;
        }

        if (label != null) {
            // Only posts failures reach this point. The alert text comes from the event's error,
            // with the label filled in.
            showAlertDialog(event.getError().getCustomerFriendlyTitle(),
                    event.getError().getCustomerFriendlyMessage(label));
            hideProgress();
        }
    }

    // helper

    private boolean canViewPosts(UserSummary summary) {
        // Posts load if this is the viewer's own profile, if the viewer follows the user, or if
        // the user's share status is YES.
        if (isOwnProfile() || summary.isFollowing()
                || MobileUser.ShareStatus.YES.equals(summary.getShareStatus())) {
            return true;
        } else {
            return false;
        }
    }

    private void bindSummary(UserSummary summary) {
        // Global accounts hide the container holding the counts.
        if (MobileUser.UserType.GLOBAL.equals(summary.getUserType())) {
            summaryContainer.setVisibility(View.GONE);
        } else {
            summaryContainer.setVisibility(View.VISIBLE);
        }
        postsCountView.setText(String.valueOf(summary.getPostCount()));
        followersCountView.setText(String.valueOf(summary.getFollowerCount()));
        followingCountView.setText(String.valueOf(summary.getFollowingCount()));
        displayNameView.setText(summary.getDisplayName());
        avatarView.setImageUrl(summary.getAvatarUrl(), RunnerAndroidApplication.getInstance().getImageLoader());

        if (!isOwnProfile()) {
            shareButton.setVisibility(View.VISIBLE);

            // A MobileUser is built from the summary so the inherited bindShareStatusButton can
            // set up the button for this user.
            MobileUser user = new MobileUser(userId);
            user.setDisplayName(summary.getDisplayName());
            user.setShareStatus(summary.getShareStatus());
            user.setEmail(summary.getEmail());
            user.setUserType(summary.getUserType());

            bindShareStatusButton(shareButton, user);
        }
    }

    @Override
    protected void startRefreshing() {
        super.startRefreshing();

        // Empties the posts before a reload, so loadPosts then sees zero posts and requests from
        // the start.
        posts = new ArrayList<Post>();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void loadPosts(boolean fromPull) {
        // A refresh empties the list first. This matters because the branch below chooses the
        // first-page request when the list is empty.
        if (fromPull) {
            startRefreshing();
            showProgress(true);
        }

        if (RunnerAndroidApplication.isNetworkConnected()) {
            // Paging continues after the last loaded post, using its id and timestamp as the
            // cursor. For example, if the list ends at post 120, the next request for 5 starts
            // after 120.
            if (posts.size() > 0) {
                Post lst = posts.get(posts.size() - 1);
                long lastId = lst.getId();
                // No-session mode uses FeedNaDispatcher. The viewer's own profile asks for their
                // own posts, and any other profile asks by author id.
                if (globalNoSession) {
                    FeedNaDispatcher.getInstance().getPostsByAuthor(userId, 5, lastId, lst.getTimestamp());
                } else if (isOwnProfile()) {
                    FeedDispatcher.getInstance().getPostsForMe(5, lastId, lst.getTimestamp());
                } else {
                    FeedDispatcher.getInstance().getPostsByAuthor(userId, 5, lastId, lst.getTimestamp());
                }
            } else {
                if (globalNoSession) {
                    FeedNaDispatcher.getInstance().getPostsByAuthor(userId, 5);
                } else if (isOwnProfile()) {
                    FeedDispatcher.getInstance().getPostsForMe(5);
                } else {
                    FeedDispatcher.getInstance().getPostsByAuthor(userId, 5);
                }
            }
            // Set only after a request is sent, so when the network is down a later
            // PostsLoadedEvent is ignored.
            awaitingPosts = true;
        } else {
            showAlertDialog(R.string.exception_title_connection,getString(R.string.exception_message_network_unavailable, "load my feed"));
        }
    }

    @Override
    protected void refreshFeed(boolean fromPull) {
        // A new set means NetworkStatusEvents are no longer filtered against ids seen before the
        // reload.
        seenEventIds = new HashSet<String>();
        loadProfileData();
    }

    /** Load feed summary (skipped for no-session and own profiles) and it triggers {@link #loadPosts(boolean)} on success. */
    private void loadProfileData() {
        // Own and no-session profiles skip the summary and go straight to the first page of posts.
        if (globalNoSession || isOwnProfile()) {
            // No user summary for no session or Own
            loadPosts(true);
        } else {
            if (RunnerAndroidApplication.isNetworkConnected()) {
                if (isOwnProfile()) {
                    FeedDispatcher.getInstance().getMySummary();
                } else {
                    FeedDispatcher.getInstance().getUserSummary(userId);
                }
                // UserProfileEvent continues the load once the summary arrives.
                awaitingSummary = true;
            } else {
                showAlertDialog(R.string.exception_title_connection,getString(R.string.exception_message_network_unavailable, "load my feed"));
            }
        }
    }
}
