/*
 * Fragment showing a paged feed of posts for one feed type, and optionally one user, in a
 * RecyclerView backed by PostListAdapter and driven by PostListPresenter. The arguments set in
 * newInstance are read in onCreate to build the presenter. Views are created in onCreateView, and
 * onActivityCreated attaches the presenter, sets up the adapter with infinite scroll, and loads
 * the first page if the list is empty. Taps on posts, users, cheers and comments arrive through
 * ViewPost.FeedListener. Results of cheers and comments arrive as CommentHighFivePostEvent and
 * update the cached posts locally. A ResetRequestedEvent reloads at once, or defers the reload to
 * the next resume.
 */
package com.pelvivio.aps.runner.ui.view.community.postlist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.eventbus.CommentHighFivePostEvent;
import com.pelvivio.aps.runner.eventbus.ResetRequestedEvent;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.data.feed.Post;
import com.pelvivio.aps.runner.model.data.feed.PostCheer;
import com.pelvivio.aps.runner.model.data.feed.PostComment;
import com.pelvivio.aps.runner.model.data.feed.PostType;
import com.pelvivio.aps.runner.model.dispatchers.CommentDispatcher;
import com.pelvivio.aps.runner.presenter.community.PostListContract;
import com.pelvivio.aps.runner.presenter.community.PostListPresenter;
import com.pelvivio.aps.runner.presenter.community.PostListView;
import com.pelvivio.aps.runner.presenter.community.BadgePopupPresenter;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;
import com.pelvivio.aps.runner.ui.view.base.EducationCapable;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.view.community.FeedProfileActivity;
import com.pelvivio.aps.runner.ui.view.community.PostDetailsActivity;
import com.pelvivio.aps.runner.ui.view.community.feed.ViewPost;
import com.pelvivio.aps.runner.utils.ScreenUtils;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PostListFragment extends BaseFragment2 implements PostListView, ViewPost.FeedListener {

    protected static final String ARGS_FEED_TYPE = "ARGS_FEED_TYPE";
    protected static final String ARGS_CONFIG = "ARGS_CONFIG";
    protected static final String ARGS_USER_ID = "ARGS_USER_ID";

    private RecyclerView recyclerView;

    /**
     * Read from the arguments in onCreate and given to the presenter. newInstance stores -1 when
     * no user is given.
     */
    private long userId = -1;
    /**
     * Used only when the arguments carry no feed type. newInstance always stores one, writing 0
     * for a null type.
     */
    private PostListContract.FeedType feedType = PostListContract.FeedType.PROFILE;

    private PostListAdapter adapter;
    private PostListPresenter presenter;

    protected Config config;

    /**
     * The fragment's own record of loaded posts. showPosts appends to it, and clearPosts replaces
     * it with a new list rather than emptying it.
     */
    private List<Post> posts = new ArrayList<Post>();

    private TextView emptyView;

    /**
     * Set when a reset arrives while the fragment is not resumed. consumePendingReload turns it
     * into one reload.
     */
    protected boolean reloadPending = false;
    /**
     * Request ids of high-five and comment results already applied, so a repeated event does not
     * count twice. It is emptied on each reload.
     */
    private Set<String> handledPostIds = new HashSet<String>();

    /**
     * Carries the pixel height of any overlay above the list through the fragment arguments. The
     * list spacing, the empty message, the refresh spinner and the guest message are all shifted
     * down by it. It defaults to 0.
     */
    public static class Config implements Parcelable {
        private int topOffset = 0;

        public Config() {
        }

        public Config(int topOffset) {
            this.topOffset = topOffset;
        }

        protected Config(Parcel in) {
            topOffset = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(topOffset);
        }

        public static final Creator<Config> CREATOR = new Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel in) {
                return new Config(in);
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };

        public int getTopOffset() {
            return topOffset;
        }
    }

    /**
     * Returns true when signed in, or when there is no activity to start from. Otherwise it opens
     * the passport screen without the create-account option and returns false.
     */
    protected boolean ensureSignedIn() {
        if (getActivity() != null && !RunnerAndroidApplication.isUserLoggedIn()) {
            Intent registerIntent = new Intent(getActivity(), CustomisePassportActivity.class);
            registerIntent.putExtra("EXTRA_CREATE_ACCOUNT", false);
            startActivity(registerIntent);
            return false;
        }
        return true;
    }

    @Override
    public void showPosts(final List<Post> posts) {
        // The page is appended to both lists, and the adapter receives it even when it is null.
        // The empty message depends on the total loaded so far, so an empty later page keeps
        // earlier posts visible.
        if (posts != null) {
            this.posts.addAll(posts);
        }
        adapter.appendPosts(posts);

        if (this.posts.size() == 0) {
            setEmptyMessageVisible(true);
        }
        else {
            setEmptyMessageVisible(false);
        }
    }

    @Override
    public void clearPosts() {
        adapter.clear();
        this.posts = new ArrayList<Post>();
    }

    @Override
    public void onRefresh() {
        // A pull to refresh (the swipe layout's listener) reloads the list, and the parent
        // fragment, if it supports it, shows its education content.
        reload();

        if (getParentFragment() != null && getParentFragment() instanceof EducationCapable) {
            ((EducationCapable)getParentFragment()).showEducation();
        }
        setEmptyMessageVisible(false);
    }

    @Override
    public void showLoading() {
        showProgress(false);
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void showTitledError(final int titleResourceId, final String message) {
        showErrorDialog(titleResourceId, message);
    }

    @Override
    public void showCustomError(final String title, final String message) {
        showMessageDialog(title, message);
    }

    protected void setEmptyMessageVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static PostListFragment newInstance(PostListContract.FeedType type, Config config) {
        return newInstance(type, config, -1);
    }

    public static PostListFragment newInstance(PostListContract.FeedType type, Config config, final long userId) {
        PostListFragment postListFragment = new PostListFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_FEED_TYPE, (type == null) ? 0 : type.ordinal());
        if (config != null) {
            args.putParcelable(ARGS_CONFIG, config);
        }
        args.putLong(ARGS_USER_ID, userId);
        postListFragment.setArguments(args);
        return postListFragment;
    }

    @Override
    public PostListContract.FeedType getFeedType() {
        return feedType;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The presenter must be attached before its page size is read for the adapter.
        presenter.attach(this);

        adapter = new PostListAdapter(getActivity(), posts, this, presenter.getPageSize());
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Each further page is requested from the adapter's last post, so the presenter pages from
        // the oldest item loaded.
        recyclerView.addOnScrollListener(new recycler.InfiniteScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                presenter.loadMore(adapter.getLastPost());
            }
        });
        recyclerView.addItemDecoration(new recycler.DividerItemDecoration.DividerItemDecorationBuilder(getActivity()).setHeight(R.dimen.feed_list_divider_height).build());
        // The top spacing adds the configured offset to the normal padding so the first post is
        // not hidden under the overlay.
        recyclerView.addItemDecoration(new recycler.SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.feed_list_padding) + config.getTopOffset()));
        recyclerView.addItemDecoration(new recycler.BottomSpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.tab_bottom_height)));

        // Posts kept in the field survive view recreation, so a returning fragment reuses them
        // instead of fetching again.
        if (posts.size() == 0) {
            reload();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // -1 marks a missing argument and keeps the default feed type.
            int ordinal = getArguments().getInt(ARGS_FEED_TYPE, -1);
            if (ordinal >= 0) {
                feedType = PostListContract.FeedType.values()[ordinal];
            }
            config = getArguments().getParcelable(ARGS_CONFIG);
            userId = getArguments().getLong(ARGS_USER_ID, userId);
        }

        // A missing or null Config falls back to a zero offset, so later code can use config
        // without a null check.
        if (config == null) {
            config = new Config();
        }
        // The presenter is created once per fragment instance, so it outlives view recreation. It
        // is attached and detached with the view.
        presenter = new PostListPresenter(userId);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);

        // Subclasses replace this hook to supply their own empty view.
        addEmptyView(view);

        return view;
    }

    protected void addEmptyView(View contentView) {
        emptyView = (TextView)View.inflate(getContext(), R.layout.view_post_list_message, null);
        emptyView.setText(R.string.community_list_no_posts);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // For example, with a top offset of 120 px, the message sits 120 px plus 100 dp below the
        // top.
        params.topMargin = config.getTopOffset() + ScreenUtils.dpToPx(100);
        ((ViewGroup)contentView).addView(emptyView, params);

        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initSwipeRefresh();

        // The spinner start is pushed down by one circle diameter plus the top offset so it
        // appears below the overlay.
        swipeRefreshLayout.setProgressViewOffset(false, swipeRefreshLayout.getProgressViewStartOffset() + swipeRefreshLayout.getProgressCircleDiameter() + config.getTopOffset(), swipeRefreshLayout.getProgressViewEndOffset());
    }

    @Override
    public void onDestroyView() {
        // Detaching comes before super, so presenter callbacks stop before the views go away.
        presenter.detach();
        super.onDestroyView();
    }

    @Override
    public void onPostClick(final Post post) {
        openPostDetails(post, false);
    }

    @Override
    public void onUserClick(final long userId, final String userName, final boolean isGlobal) {
        // Global profiles open without signing in. Other profiles require a session first.
        if (!isGlobal && !ensureSignedIn()) {
            return;
        }

        Intent feedIntent = new Intent(getActivity(), FeedProfileActivity.class);
        feedIntent.putExtra("EXTRA_USER_ID", userId);
        feedIntent.putExtra("EXTRA_USER_DISPLAY_NAME", userName);
        // True only when a global profile is opened with no session.
        feedIntent.putExtra("EXTRA_GLOBAL_NO_SESSION", isGlobal && !RunnerAndroidApplication.isUserLoggedIn());
        startActivity(feedIntent);
    }

    @Override
    public boolean onCheerClick(final long postId) {
        // highFivePost returns true whenever it handled the tap, including the offline error. The
        // analytics event is logged only when it returns false, which happens when the user was
        // sent to sign in.
        if (highFivePost(postId)) {
            return false;
        }

        logPostEvent(findPost(adapter.getPosts(), postId), "SOCIAL_POSTING_ON_AD_OF_GLOBAL_ACCOUNT");
        return true;
    }

    private void logPostEvent(Post post, String eventName) {
        if (post != null && PostType.IMAGEANDLINK == post.getPostType()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("GLOBAL_ACCOUNT_NAME", post.getAuthor().getDisplayName());
            FlurryAgent.logEvent(eventName, params);
        }
    }

    /**
     * Disables cheering on the post at once, before the server replies. The result event later
     * adjusts the totals, or re-enables cheering on failure.
     */
    protected boolean highFivePost(final long postId) {
        if (!ensureSignedIn()) {
            return false;
        }
        if (RunnerAndroidApplication.isNetworkConnected()) {
            CommentDispatcher.getInstance().postHighFive(postId);
            final Post post = findPost(adapter.getPosts(), postId);

            if (post != null) {
                post.setCanCheer(false);
                updatePost(post);
                adapter.notifyDataSetChanged();
            }
        }
        else {
            String messageFmt = getString(R.string.exception_message_network_unavailable, "post cheer");

            showErrorDialog(R.string.exception_title_connection, messageFmt);
        }
        return true;
    }

    private void updatePost(Post post) {
        // Copies the counts, comments and cheers from the adapter's post onto the matching post in
        // this fragment's own list, when that list holds one with the same id.
        Post feedPost = findPost(posts, post.getPostId());
        if (feedPost != null) {
            feedPost.setCommentTotal(post.getCommentTotal());
            feedPost.setComments(post.getComments());
            feedPost.setHighFiveTotal(post.getHighFiveTotal());
            feedPost.setCanCheer(post.isCanCheer());
            feedPost.setCheers(post.getCheers());
        }
    }

    @Override
    public void onCommentClick(final Post post) {
        openPostDetails(post, true);
    }

    /**
     * Linear search by id. A null or empty list, or no match, gives null.
     */
    protected Post findPost(List<Post> posts, long postId) {
        if (posts == null || posts.size() == 0) {
            return null;
        }
        for (Post post : posts) {
            if (post.getPostId() == postId) {
                return post;
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any reset deferred while paused is applied before the list is redrawn.
        consumePendingReload();

        adapter.notifyDataSetChanged();
        // Every resume scrolls back to the first post.
        recyclerView.getLayoutManager().scrollToPosition(0);
    }

    protected boolean consumePendingReload() {
        if (reloadPending) {
            reloadPending = false;
            reload();
            return true;
        }
        return false;
    }

    public void scrollToTop() {
        recyclerView.getLayoutManager().scrollToPosition(0);
    }

    public void onEvent(final CommentHighFivePostEvent comment) {

        if (comment == null) {
            return;
        }

        final Post post = findPost(adapter.getPosts(), comment.getPostId());
        // A result is applied only once per request id, and only if the post is still in the
        // adapter. Results without a request id are ignored.
        if (post != null && comment.getRequestId() != null && !handledPostIds.contains(comment.getRequestId())) {

            handledPostIds.add(comment.getRequestId());

            if (comment.isSuccess()) {
                if (comment.isComment()) {
                    logPostEvent(post, "SOCIAL_POSTED_ON_AD_OF_GLOBAL_ACCOUNT");

                    post.setCommentTotal(post.getCommentTotal() + 1);
                    List<PostComment> comments = post.getComments();
                    if (comments == null) {
                        comments = new ArrayList<PostComment>();
                    }

                    UserSession session = UserSession.load();
                    if (session != null) {
                        // Only up to three comments are kept locally. With two cached comments,
                        // the new one is added. With three, only the total goes up.
                        if (comments.size() < 3) {
                            MobileUser current = session.getCurrentUser();
                            comments.add(new PostComment(current.getUserId(), current.getFullName(), comment.getMessage(), "", null, MobileUser.UserType.DEFAULT));
                            post.setComments(comments);
                        }
                    }
                }
                else {
                    logPostEvent(post, "SOCIAL_POSTED_ON_AD_OF_GLOBAL_ACCOUNT");

                    post.setHighFiveTotal(post.getHighFiveTotal() + 1);
                    post.setCanCheer(false);
                    List<PostCheer> cheers = post.getCheers();
                    if (cheers == null) {
                        cheers = new ArrayList<PostCheer>();
                    }

                    UserSession session = UserSession.load();
                    if (session != null) {
                        MobileUser current = session.getCurrentUser();
                        cheers.add(new PostCheer(current.getUserId(), current.getFullName(), "", MobileUser.UserType.DEFAULT));
                        post.setCheers(cheers);
                    }

                    // The badge popup receives the cheer total reported by the event.
                    final BadgePopupPresenter badgePopupPresenter = new BadgePopupPresenter(getActivity());
                    badgePopupPresenter.showBadges(comment.getTotalCheers());
                }
                updatePost(post);

                adapter.notifyDataSetChanged();
            }
            else {
                // On failure, only a failed high five needs undoing: cheering is re-enabled, while
                // a failed comment changed nothing locally.
                logPostEvent(post, (comment.isComment()) ? "SOCIAL_POST_FAILED_ON_AD_OF_GLOBAL_ACCOUNT" : "SOCIAL_POST_FAIELD_ON_GLOBAL_ACCOUNT");

                if (!comment.isComment()) {
                    post.setCanCheer(true);
                    updatePost(post);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void onEvent(ResetRequestedEvent resetRequestedEvent) {
        // A reset while the fragment is not resumed is deferred and then applied by
        // consumePendingReload on the next resume.
        if (isResumed()) {
            reload();
        }
        else {
            reloadPending = true;
        }
    }

    protected void openPostDetails(Post post, boolean addComment) {
        // Viewing details is open to everyone. Opening them to add a comment needs a session.
        if (addComment && !ensureSignedIn()) {
            return;
        }
        Intent postIntent = new Intent(getActivity(), PostDetailsActivity.class);
        postIntent.putExtra("EXTRA_POST", post);
        postIntent.putExtra("EXTRA_SHOW_KEYBOARD", addComment);
        startActivity(postIntent);
    }

    protected void reload() {
        // Handled request ids are cleared before fetching, so results for the reloaded posts are
        // applied again.
        handledPostIds = new HashSet<String>();
        presenter.refresh();
    }
}
