/*
 * Post list fragment for the friends feed that refreshes its posts when the login state or the
 * signed-in user changes. onResume and shouldRefresh run the same check. A change in login state
 * updates the login message and forces a refresh. Otherwise, a logged-in user whose id differs
 * from the last recorded id forces one. lastLoginState is reset to null after each view creation,
 * so the first check always counts as a change.
 */
package com.pelvivio.aps.runner.ui.view.community.postlist;

import android.os.Bundle;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.presenter.community.PostListContract;

import com.pelvivio.aps.runner.config.UserSession;

public class FriendsPostListFragment extends PostListFragment {

    /**
     * Null means no state has been recorded yet. It must be tested before the != comparison, which
     * unboxes it.
     */
    protected Boolean lastLoginState = null;
    /**
     * Stays -1 until a logged-in pass records an id. It is only updated when no other refresh
     * reason exists. A pass that refreshed for a login change leaves it as it was, so the next
     * pass may refresh again because of the id.
     */
    protected long lastUserId = -1;

    private boolean pendingRefresh = false;

    public static FriendsPostListFragment newInstance(PostListContract.FeedType feedType) {
        return newInstance(feedType, -1);
    }

    public static FriendsPostListFragment newInstance(PostListContract.FeedType feedType, long userId) {
        FriendsPostListFragment fragment = new FriendsPostListFragment();
        Bundle b = new Bundle();
        // A null feed type is stored as ordinal 0, the same value as the first FeedType constant.
        b.putInt("ARGS_FEED_TYPE", feedType == null ? 0 : feedType.ordinal());
        b.putLong("ARGS_USER_ID", userId);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lastLoginState = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean currentLoginState = RunnerAndroidApplication.isUserLoggedIn();
        boolean needsPostRefresh = false;

        // A pending refresh is used once here and then cleared.
        if (pendingRefresh) {
            pendingRefresh = false;
            needsPostRefresh = true;
        }

        if (lastLoginState == null || lastLoginState != currentLoginState) {
            lastLoginState = currentLoginState;
            refreshForLoginState(lastLoginState);
            needsPostRefresh = true;
        }

        // refresh if login user changed
        if (!needsPostRefresh && currentLoginState) {
            // Assumes a current user exists whenever isUserLoggedIn returns true.
            long currentUserId = UserSession.getInstance().getCurrentUser().getId();
            if (lastUserId != currentUserId) {
                lastUserId = currentUserId;
                needsPostRefresh = true;
            }
        }

        if (needsPostRefresh) {
            refreshPosts();
        }
    }

    protected void refreshForLoginState(boolean loginState) {
        // When logged out, the first argument is true and the friends message is passed along with
        // it.
        showLoginMessage(!loginState, getString(R.string.community_friends_message), loginState);
    }

    @Override
    protected boolean shouldRefresh() {
        // The login and user check runs only when the base class declines. The method returns true
        // only if it refreshed here, and returns false whenever the base class returned true.
        if (!super.shouldRefresh()) {
            boolean currentLoginState = RunnerAndroidApplication.isUserLoggedIn();
            boolean needsPostRefresh = false;

            if (lastLoginState == null || lastLoginState != currentLoginState) {
                lastLoginState = currentLoginState;
                refreshForLoginState(lastLoginState);
                needsPostRefresh = true;
            }

            // refresh if login user changed
            if (!needsPostRefresh && currentLoginState) {
                long currentUserId = UserSession.getInstance().getCurrentUser().getId();
                if (lastUserId != currentUserId) {
                    lastUserId = currentUserId;
                    needsPostRefresh = true;
                }
            }

            if (needsPostRefresh) {
                refreshPosts();
                return true;
            }
        }
        return false;
    }
}
