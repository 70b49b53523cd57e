/*
 * Shows the community feed in a paged list under a header that summarises the current user's
 * posts, followers and following counts. Once the activity is created it loads the first page.
 * loadPosts either starts over or continues from the last post's id and timestamp, using
 * FeedDispatcher on the UK build, which also requests the user's summary, and FeedNaDispatcher
 * otherwise. Pages and the summary arrive through the onEvent handlers, which append posts, mark
 * the end of paging and fill the header. The loadingSummary flag makes the summary handler take
 * only a response to a request this fragment made.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import app.connections.ConnectionsFragment;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.ApiResponseEvent;
import com.pelvivio.aps.runner.eventbus.FeedPageEvent;
import com.pelvivio.aps.runner.eventbus.UserProfileEvent;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.data.feed.Post;
import com.pelvivio.aps.runner.model.data.feed.UserSummary;
import com.pelvivio.aps.runner.model.dispatchers.FeedDispatcher;
import com.pelvivio.aps.runner.model.dispatchers.FeedNaDispatcher;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;
import com.pelvivio.aps.runner.ui.view.account.UserProfileEditFragment;
import com.pelvivio.aps.runner.ui.widget.AnimatedNetworkImageView;
import com.pelvivio.aps.runner.ui.widget.EndlessListView;
import com.pelvivio.aps.runner.ui.widget.ShareStatusButton;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import session.CurrentUserManager;

/**
 * Community feed page with the current user's summary header.
 */
public class FeedHomeFragment extends FeedListBaseFragment {
    private static final String TAG = FeedHomeFragment.class.getSimpleName();

    private View headerView;
    private View signInPromptView;

    // User Summary Info Fields
    private boolean loadingSummary;
    private View summaryLayout;
    private View userHeaderLayout;
    private View signInText;
    private TextView postLabelText;
    private View followersLayout;
    private View followingLayout;
	private View postsLayout;

    private AnimatedNetworkImageView avatarImage;
    private TextView displayNameText;
    private TextView postsCountText;
    private TextView followersCountText;
    private TextView followingCountText;
    private ShareStatusButton followButton;
	
	public View onCreateView(LayoutInflater layoutinflater, ViewGroup container, Bundle savedInstanceState) {
		return layoutinflater.inflate(R.layout.fragment_feed_home, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerView = View.inflate(getActivity(), R.layout.view_feed_home_user_header, null);
        listView.addHeaderView(headerView);

        // User Summary Info
        summaryLayout = headerView.findViewById(R.id.layout_user_summary);
        userHeaderLayout = headerView.findViewById(R.id.layout_user_header);
        signInText = headerView.findViewById(R.id.text_view_sign_in);

        avatarImage = (AnimatedNetworkImageView) headerView.findViewById(R.id.imageViewAvatar);
        displayNameText = (TextView) headerView.findViewById(R.id.textViewDisplayName);

        postsCountText = (TextView) headerView.findViewById(R.id.textViewPosts);
        postLabelText = (TextView) headerView.findViewById(R.id.text_view_post_label);
        followersCountText = (TextView) headerView.findViewById(R.id.textViewFollowers);
        followingCountText = (TextView) headerView.findViewById(R.id.textViewFollowing);

        followButton = (ShareStatusButton) headerView.findViewById(R.id.textViewBtn);

        postLabelText.setText(R.string.feed_me_my_posts);

        postsCountText.setTextColor(getResources().getColor(R.color.action_yellow));
        followersCountText.setTextColor(getResources().getColor(R.color.action_yellow));
        followingCountText.setTextColor(getResources().getColor(R.color.action_yellow));

		postsLayout = headerView.findViewById(R.id.layout_posts);
		followersLayout = headerView.findViewById(R.id.layout_follower);
		followingLayout = headerView.findViewById(R.id.layout_following);

        // The summary header shows at creation only when isUk is true; onLoginStateChanged later
        // switches it by sign-in state.
        setSignedInLayout(RunnerAndroidApplication.isUk());
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		signInPromptView = getView().findViewById(R.id.viewBuddiesConnect);
		TextView connectText = (TextView) getView().findViewById(R.id.textViewConnect);
		connectText.setText(R.string.buddies_sign_in_add_friends);
		// The empty-feed prompt opens the connections screen with showFollowing true.
		connectText.setOnClickListener(v -> openConnections(true));
		// Hidden until a page arrives; the page handler shows it only when no posts are loaded.
		signInPromptView.setVisibility(View.GONE);

        signInText.setOnClickListener(v -> openPassportCustomisation());

		// Cleared before loadPosts, which sets it again on the UK build when it requests a
		// summary.
		loadingSummary = false;
		loadPosts(true);
	}

	@Override
	protected EndlessListView findListView(View root) {
		return (EndlessListView) root.findViewById(R.id.listViewFeeds);
	}

	@Override
	public void onRefresh() {
		hideProgress();
		// With showProgress true, loadPosts empties the posts and shows progress again.
		loadPosts(true);
	}

	public void onEvent(final UserProfileEvent event) {
		Log.v(TAG, "onEvent " + event);
		// Takes only a summary this fragment asked for, whose user id is 0 or the current user's,
		// and only once per request because the flag is cleared right after.
		if (loadingSummary && event != null && isCurrentUser(event.getUserId()) && event.getUser() != null) {
			showUserSummary(event.getUser());

			loadingSummary = false;
			// Analytics are logged only when the summary belongs to a GLOBAL account, keyed by its
			// display name.
			if (MobileUser.UserType.GLOBAL == event.getUser().getUserType()) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("GLOBAL_ACCOUNT_NAME", event.getUser().getDisplayName());
				FlurryAgent.logEvent("SOCIAL_SHOW_PROFILE_OF_GLOBAL_ACCOUNT", params);
			}
		}
	}

	public void onEvent(final FeedPageEvent event) {
		Log.v(TAG, "onEvent " + event);

		if (event != null && event.getPosts() != null) {
			hideProgress();

			// Pages are requested 5 at a time, so a short page ends paging; for example 3 posts
			// ends it, while 5 leaves it open.
			if (event.getPosts().size() < 5) {
				listView.setEndOfList();
			}
			// Appends rather than replaces; startRefreshing is what empties the list for a full
			// reload.
			posts.addAll(event.getPosts());

			// With no posts at all, the list is swapped for the connect prompt.
			if (posts.size() == 0) {
				signInPromptView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				listView.setVisibility(View.VISIBLE);
				signInPromptView.setVisibility(View.GONE);
			}

			// Lets EndlessListView ask for the next page again.
			listView.onLoadComplete();
		}
	}

	public void onEvent(final ApiResponseEvent event) {
		Log.v(TAG, "onEvent " + event);

		// Only a failed feed load is shown to the user; a failed summary just clears
		// loadingSummary, so later profile events are ignored.
		String errorSource = null;

		if ("/getCommunityFeed".equalsIgnoreCase(event.getPath())) {
			errorSource = "load feed";
		}

		if ("/getUserSummary".equalsIgnoreCase(event.getPath())) {
			loadingSummary = false;
		}

		if (errorSource != null) {
	    	showAlertDialog(event.getError().getCustomerFriendlyTitle(), event.getError().getCustomerFriendlyMessage(errorSource));
	    	hideProgress();
		}
	}
	
	@Override
	protected void startRefreshing() {
		super.startRefreshing();
		// A new empty list makes the next loadPosts request the first page, since it branches on
		// the list's size.
		posts = new ArrayList<Post>();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void loadPosts(boolean showProgress) {
		// A true value means a full reload: the list is emptied first, so the request below is for
		// the first page.
		if (showProgress) {
			startRefreshing();
			showProgress(true);
		}
		
		if (RunnerAndroidApplication.isNetworkConnected()) {
            if (RunnerAndroidApplication.isUk()){
                // The summary is requested on every UK load, next-page loads included.
                loadingSummary = true;
                FeedDispatcher.getInstance().getMySummary();
            }

            // Load posts
			if (posts.size() > 0) {
				// Paging continues from the last loaded post; for example, if the last post has id
				// 812, the request passes 5, 812 and that post's timestamp.
				Post lastPost = posts.get(posts.size() - 1);
				long lastPostId = lastPost.getId();
                if (RunnerAndroidApplication.isUk())
				    FeedDispatcher.getInstance().getCommunityFeed(5, lastPostId, lastPost.getTimestamp());
                else
                    FeedNaDispatcher.getInstance().getCommunityFeed(5, lastPostId, lastPost.getTimestamp());
			} else {
                if (RunnerAndroidApplication.isUk())
				    FeedDispatcher.getInstance().getCommunityFeed(5);
                else
                    FeedNaDispatcher.getInstance().getCommunityFeed(5);
			}
		} else {
    		// Offline, no request is made and the user sees a network error naming "load feed".
    		showAlertDialog(R.string.exception_title_connection, 
    				getString(R.string.exception_message_network_unavailable, "load feed"));
		}
	}

    @Override
    protected void refreshFeed(boolean showProgress) {
        loadPosts(showProgress);
    }

    @Override
    protected void onLoginStateChanged(boolean signedIn) {
        super.onLoginStateChanged(signedIn);
        // The header follows the new sign-in state, and the feed then reloads from the start.
        setSignedInLayout(signedIn);
        refreshFeed(true);
    }

    private void openConnections(boolean showFollowing) {
		// Skipped once detached, since the transaction needs the host activity.
		if (getActivity() != null && isAttached()) {
			ConnectionsFragment fragment = ConnectionsFragment.newInstance(showFollowing);
			FragmentTransaction ft = getActivity().getSupportFragmentManager().a();
			ft.b(R.id.content, fragment, "fragment_ConnectionsFragment");
			// Put on the back stack so Back returns to the feed.
			ft.addToBackStack("fragment_ConnectionsFragment");
			ft.b();
		}
	}

    private boolean isCurrentUser(long userId) {
        // A user id of 0 counts as the current user; otherwise it must match the signed-in user,
        // and with no current user it never matches.
        return userId == 0 || CurrentUserManager.getInstance().getCurrentUser() != null && CurrentUserManager.getInstance().getCurrentUser().getId() == userId;
    }

    private void showUserSummary(UserSummary me) {
        postsCountText.setText(String.valueOf(me.getPostsCount()));
        followersCountText.setText(String.valueOf(me.getFollowersCount()));
        followingCountText.setText(String.valueOf(me.getFollowingCount()));

        displayNameText.setText(me.getDisplayName());
        avatarImage.setImageUrl(me.getAvatarUrl(), RunnerAndroidApplication.getInstance().getImageLoader());

        // The avatar and the header button both open profile editing.
        avatarImage.setOnClickListener(v -> openEditProfile());
        followButton.setOnClickListener(v -> openEditProfile());

        // A tap on the posts count shows the user's posts, flagged as global when the summary's
        // user type is GLOBAL.
        postsLayout.setOnClickListener(v -> showUserPosts(userId, me.getDisplayName(), MobileUser.UserType.GLOBAL.equals(me.getUserType())));
		// Followers opens connections with showFollowing false; following opens it with true.
		followersLayout.setOnClickListener(v -> openConnections(false));
        followingLayout.setOnClickListener(v -> openConnections(true));
    }

    final void openEditProfile() {
        replaceFragment(new UserProfileEditFragment(), "editProfile");
    }

	final void openPassportCustomisation() {
		startActivity(new Intent().setClass(getActivity(), CustomisePassportActivity.class));
	}

    /**
     * Signed in shows the summary counts and hides the sign-in header; signed out does the
     * reverse.
     */
    private void setSignedInLayout(boolean signedIn) {
        if (signedIn) {
            summaryLayout.setVisibility(View.VISIBLE);
            userHeaderLayout.setVisibility(View.GONE);
        } else {
            summaryLayout.setVisibility(View.GONE);
            userHeaderLayout.setVisibility(View.VISIBLE);
        }
    }
}
