/*
 * Provides the shared behaviour for fragments that show a list of posts that loads more posts as
 * you scroll. onActivityCreated connects a PostAdapter over the posts field to the
 * EndlessListView. The list's load-more callback asks the subclass's loadPosts(false) for the next
 * page, and subclasses also supply findListView and refreshFeed. onResume checks the stored login
 * state and user id against the session, and calls refreshFeed(true) when either changed or when a
 * RefreshEvent arrived while the fragment was paused. NetworkStatusEvent results update comment
 * and cheer data on the matching posts in place, and each row's callbacks open post details, open
 * profiles or send high fives.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.NetworkStatusEvent;
import com.pelvivio.aps.runner.eventbus.RefreshEvent;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.data.feed.Post;
import com.pelvivio.aps.runner.model.data.feed.PostCheer;
import com.pelvivio.aps.runner.model.data.feed.PostComment;
import com.pelvivio.aps.runner.model.data.feed.PostType;
import com.pelvivio.aps.runner.model.dispatchers.CommentDispatcher;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;
import com.pelvivio.aps.runner.ui.view.community.feed.ViewPost;
import com.pelvivio.aps.runner.ui.widget.EndlessListView;
import com.flurry.android.FlurryAgent;

import com.pelvivio.aps.runner.config.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base fragment for post lists with endless loading.
 */
public abstract class FeedListBaseFragment extends ShareStatusBaseFragment {

    private static final String TAG3 = FeedListBaseFragment.class.getSimpleName();

    /**
     * Assigned in onViewCreated through the subclass hook. onActivityCreated needs it to be set
     * before it attaches the adapter.
     */
    protected EndlessListView listView;

    /**
     * PostAdapter reads this field on every call instead of keeping its own reference. A subclass
     * that assigns a new list therefore only needs notifyDataSetChanged to redraw.
     */
    protected List<Post> posts;
    protected PostAdapter adapter;

    /**
     * Last known login state and user id, which onResume compares against the session. -1 means no
     * user id has been recorded.
     */
    protected boolean loggedIn = false;
    protected long currentUserId = -1;
    protected String currentUserName;
    /**
     * Set when a RefreshEvent arrives while the fragment is not resumed. The next onResume
     * consumes it once.
     */
    private boolean refreshPending = false;
    /**
     * Ids of NetworkStatusEvents already applied, so a repeated delivery does not raise a count
     * twice. Subclasses may reset it on refresh.
     */
    protected Set<String> seenEventIds = new HashSet<String>();

    /** Subclass implement this to find list view and (optional) pagination view */
    protected abstract EndlessListView findListView(View v);
    /** Subclass implement this to load the next page of posts, or the first one on refresh */
    protected abstract void loadPosts(boolean isRefresh);
    /** Subclass implement this to trigger a {@link #startRefreshing()} and (optional) {@link #loadPosts(boolean)} */
    protected abstract void refreshFeed(boolean showProgress);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = findListView(getView());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new empty list each time the activity is created. The adapter and findPost both read
        // this field.
        posts = new ArrayList<Post>();

        UserSession session = UserSession.getInstance();
        CurrentUser user = session.getCurrentUser();
        if (user != null) {
            currentUserName = user.getUsername();
        } else {
            currentUserName = "UNKNOWN";
        }
        adapter = new PostAdapter(getActivity());
        listView.setAdapter(adapter);

        // The list view is registered as its own scroll listener. onLoadMore below asks for the
        // next page with loadPosts(false), not for a refresh.
        listView.setOnScrollListener(listView);
        listView.setEndlessListener(new EndlessListView.EndlessListener() {
            @Override
            public void onLoadMore() {
                loadPosts(false);
            }
        });
        listView.setLoadingView(R.layout.view_feed_list_loading);

        initRefreshLayout();

        // This snapshot is what onResume later compares against to decide whether to refresh.
        loggedIn = RunnerAndroidApplication.isUserLoggedIn();
        if (loggedIn) {
            currentUserId = UserSession.getInstance().getCurrentUser().getId();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // There are three reasons to refresh: a RefreshEvent that arrived while paused, a login or
        // logout since the last check, or a different logged-in user. Even when several apply,
        // refreshFeed runs only once.
        boolean isLoggedIn = RunnerAndroidApplication.isUserLoggedIn();
        boolean needRefresh = false;
        if (refreshPending) {
            refreshPending = false;
            needRefresh = true;
        }
        if (loggedIn != isLoggedIn) {
            // Flips the stored flag so it matches isLoggedIn before the subclass hook sees the new
            // state.
            loggedIn = !loggedIn;
            onLoginStateChanged(loggedIn);
            needRefresh = true;
        }

        // check logged in user ID changed even if loggedIn has not changed
        if (!needRefresh && isLoggedIn) {
            long myId = UserSession.getInstance().getCurrentUser().getId();
            if (currentUserId != myId) {
                currentUserId = myId;
                needRefresh = true;
            }
        }

        if (needRefresh) {
            refreshFeed(true);
        }
    }

    /**
     * Hook for subclasses. onResume calls it with the new login state before it refreshes.
     */
    protected void onLoginStateChanged(boolean isLoggedIn) {
    }

    // events

    @SuppressWarnings("unused")
    public void onEvent(NetworkStatusEvent event) {
        // Events without an id, and ids already handled, are ignored, so the same result is never
        // applied twice.
        if (event != null && event.getEventId() != null
                && !seenEventIds.contains(event.getEventId())) {
            seenEventIds.add(event.getEventId());

            if (event.isSuccess()) {
                if (event.isComment()) {
                    // comments
                    for (Post post : posts) {
                        // Every post with a matching id is updated. The comment count rises by one
                        // even when the preview list is not extended.
                        if (post.getId() == event.getPostId()) {
                            // log event
                            logPostEvent(post, "SOCIAL_POSTED_ON_AD_OF_GLOBAL_ACCOUNT");

                            post.setCommentCount(post.getCommentCount() + 1);
                            List<PostComment> comments = post.getComments();
                            if (comments == null) {
                                comments = new ArrayList<PostComment>();
                            }

                            UserSession session = UserSession.getInstance();
                            // Only three comments are kept as a preview: a new one is added only
                            // while fewer than three are stored. For example, with 3 already shown
                            // the count goes from 10 to 11, but the list stays at 3.
                            if (session != null && comments.size() < 3) {
                                CurrentUser user = session.getCurrentUser();
                                comments.add(new PostComment(user.getId(), user.getDisplayName(),
                                        event.getCommentText(), "", null, MobileUser.UserType.DEFAULT));
                                post.setComments(comments);
                            }
                        }
                    }
                } else {
                    // cheers
                    for (Post post : posts) {
                        if (post.getId() == event.getPostId()) {
                            // log event
                            logPostEvent(post,"SOCIAL_POSTED_ON_AD_OF_GLOBAL_ACCOUNT");

                            post.setCheerCount(post.getCheerCount() + 1);
                            // A successful cheer clears any earlier failed state shown on the
                            // post.
                            post.setFailed(false);

                            List<PostCheer> cheers = post.getCheers();
                            if (cheers == null) {
                                cheers = new ArrayList<PostCheer>();
                            }

                            UserSession session = UserSession.getInstance();
                            if (session != null) {
                                CurrentUser user = session.getCurrentUser();
                                cheers.add(new PostCheer(user.getId(), user.getDisplayName(), "", MobileUser.UserType.DEFAULT));
                                post.setCheers(cheers);
                            }
                        }
                    }
                }

                // Redraws once, after all matching posts have been updated.
                adapter.notifyDataSetChanged();
            } else {
                // for failed post, display failed view
                Post post = findPost(event.getPostId());

                // log event
                String log = event.isComment() ? "SOCIAL_POST_FAILED_ON_AD_OF_GLOBAL_ACCOUNT" : "SOCIAL_POST_FAIELD_ON_GLOBAL_ACCOUNT";
                logPostEvent(post, log);

                // Only a failed cheer marks the post as failed. A failed comment is only logged.
                if (!event.isComment() && post != null) {
                    post.setFailed(true);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(RefreshEvent event) {
        // While paused, the refresh is deferred to onResume through refreshPending rather than
        // reloading a list nobody can see.
        if (isResumed()) {
            refreshFeed(true);
        } else {
            refreshPending = true;
        }
    }

    protected void startRefreshing() {
    }

    /**
     * Opens post details.
     *
     * @param post post to open
     * @param openCommentsOnly show keyboard on open
     */
    protected void openPostDetails(Post post, boolean openCommentsOnly) {
        // Opening details from a plain tap needs no login. Opening with the keyboard for
        // commenting goes through checkLoggedIn, which starts the login screen for anonymous
        // users.
        if (!openCommentsOnly || checkLoggedIn()) {
            Intent intent = new Intent(getActivity(), PostDetailsActivity.class);
            intent.putExtra("EXTRA_POST", post);
            intent.putExtra("EXTRA_SHOW_KEYBOARD", openCommentsOnly);
            startActivity(intent);
        }
    }

    protected void openProfile(long userId, String displayName, boolean isGlobal) {
        Intent intent = new Intent(getActivity(), FeedProfileActivity.class);
        intent.putExtra("EXTRA_USER_ID", userId);
        intent.putExtra("EXTRA_USER_DISPLAY_NAME", displayName);
        // The no-session flag is set only for global accounts viewed while logged out.
        intent.putExtra("EXTRA_GLOBAL_NO_SESSION", isGlobal && !RunnerAndroidApplication.isUserLoggedIn());
        startActivity(intent);
    }

    /**
     * Cheers a post.
     *
     * @param postId post id
     * @return true if user logged in
     */
    protected boolean highFive(long postId) {
        // Returns true whenever checkLoggedIn passes, including when nothing was sent because the
        // network is down. False means the login screen was opened instead.
        if (checkLoggedIn()) {
            if (RunnerAndroidApplication.isNetworkConnected()) {
                // Counts are not changed here. onEvent(NetworkStatusEvent) applies them when a
                // success event with this post id arrives.
                CommentDispatcher.getInstance().postHighFive(postId);
                Post post = findPost(postId);
                if (post != null) {
                    post.setFailed(false);
                    adapter.notifyDataSetChanged();
                }
            } else {
                showAlertDialog(R.string.exception_title_connection,getString(R.string.exception_message_network_unavailable, "post cheer"));
            }
            return true;
        } else {
            return false;
        }
    }

    protected void replaceFragment(Fragment fragment, String name) {
        // Does nothing when the fragment is not attached, because getActivity() is then null.
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.a();
            transaction.b(R.id.content, fragment);
            transaction.a(name);
            transaction.b();
        }
    }

    protected Post findPost(long postId) {
        // Linear scan that returns the first post with the id. Returns null when the list is
        // missing or empty, or when no post matches.
        if (posts != null && posts.size() != 0) {
            for(Post post : posts) {
                if(post.getId() == postId) {
                    return post;
                }
            }
        }
        return null;
    }

    /**
     * Check user logged in on feed.
     *
     * @return true if logged in
     */
    protected boolean checkLoggedIn() {
        // A detached fragment counts as logged in, so no Intent is built without a context.
        // Otherwise, anonymous users are sent to the login screen with account creation turned
        // off.
        if (getActivity() == null || RunnerAndroidApplication.isUserLoggedIn()) {
            return true;
        } else {
            // go log in
            Intent intent = new Intent(getActivity(), CustomisePassportActivity.class);
            intent.putExtra("EXTRA_CREATE_ACCOUNT", false);
            startActivity(intent);
            return false;
        }
    }

    private void logPostEvent(Post post, String eventName){
        // Analytics are recorded only for IMAGEANDLINK posts, tagged with the global account's
        // name. Null posts are ignored.
        if (post != null && PostType.IMAGEANDLINK == post.getType()) {
            Map<String, String> params = new HashMap<>();
            params.put("GLOBAL_ACCOUNT_NAME", post.getGlobalAccount().getName());
            FlurryAgent.logEvent(eventName, params);
        }
    }

    /**
     * Builds one ViewPost row per entry in the enclosing fragment's posts. Its row callbacks are
     * wired to the fragment's navigation and high-five methods.
     */
    public class PostAdapter extends BaseAdapter {
        Context context;

        public PostAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public Object getItem(int position) {
            return posts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Post ids serve as the row ids.
            return posts.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewPost currentPost = null;
            // Reuses the recycled row only if it is a ViewPost. Any other view is replaced by a
            // new ViewPost.
            if (convertView != null && (convertView instanceof ViewPost)) {
                currentPost = (ViewPost) convertView;
            }
            if (currentPost == null) {
                currentPost = new ViewPost(context);
            }

            Post currentItem = (Post) getItem(position);
            // Logged every time a row is bound, which includes rebinding while scrolling.
            logPostEvent(currentItem, "SOCIAL_POST_LOADED");
            currentPost.bind(currentItem, true, new ViewPost.PostActionListener() {
                @Override
                public void onPostClicked(Post post) {
                    openPostDetails(post, false);
                }

                @Override
                public void onProfileClicked(long userId, String displayName, boolean isGlobal) {
                    // Global profiles open without a login; all others require one.
                    if (isGlobal || checkLoggedIn()) {
                        openProfile(userId, displayName, isGlobal);
                    }
                }

                @Override
                public boolean onHighFive(long postId) {
                    // Returns true to the row only when highFive stopped because a login was
                    // needed, and logs that attempt. For a logged-in user it returns false.
                    if (!highFive(postId)) {
                        Post post = findPost(postId);
                        logPostEvent(post, "SOCIAL_POSTING_ON_AD_OF_GLOBAL_ACCOUNT");
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onCommentClicked(Post post) {
                    openPostDetails(post, true);
                }
            });

            return currentPost;
        }
    }
}
