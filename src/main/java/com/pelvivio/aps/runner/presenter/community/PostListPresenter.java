/*
 * Loads paged posts for either the community feed or one author's profile and hands them to a
 * PostListView. Logged-in users load through FeedDispatcher and everyone else through
 * FeedNaDispatcher. Replies come back as event-bus events, so attach registers for them and detach
 * unregisters, and refresh and loadMore do nothing until attach has set the view. Every request
 * carries the current requestId, and each onEvent handler acts only on events whose id matches. A
 * PROFILE feed type loads by authorId, and any other type loads the community feed.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.AuthorFeedEvent;
import com.pelvivio.aps.runner.eventbus.CommunityFeedEvent;
import com.pelvivio.aps.runner.eventbus.EventBusHolder;
import com.pelvivio.aps.runner.eventbus.RequestFailedEvent;
import com.pelvivio.aps.runner.model.data.feed.Post;
import com.pelvivio.aps.runner.model.dispatchers.FeedDispatcher;
import com.pelvivio.aps.runner.model.dispatchers.FeedNaDispatcher;

import java.util.ArrayList;
import java.util.UUID;

public class PostListPresenter
{
    private PostListView view;
    private long authorId;
    private String requestId;
    
    /**
     * authorId is used only for PROFILE loads, and the initial requestId is replaced on every
     * refresh.
     */
    public PostListPresenter(final long authorId) {
        this.requestId = UUID.randomUUID().toString();
        this.authorId = authorId;
    }
    
    /**
     * Gives the view's feed type name as the dispatcher parameter. It returns null when there is
     * no view, no type, or the PROFILE type.
     */
    private String getFeedTypeParam() {
        if (this.view == null || this.view.getFeedType() == null || PostListContract.FeedType.PROFILE.equals(this.view.getFeedType())) {
            return null;
        }
        return this.view.getFeedType().name();
    }
    
    /**
     * Signed-out users go through the no-account dispatcher. For them a FRIENDS feed is skipped
     * entirely, with no loading shown and no request sent.
     */
    private void loadCommunityFeed() {
        if (RunnerAndroidApplication.isUserLoggedIn()) {
            this.view.showLoading();
            FeedDispatcher.getInstance().getCommunityFeed(this.getPageSize(), this.getFeedTypeParam(), this.requestId);
        }
        else if (!PostListContract.FeedType.FRIENDS.equals(this.view.getFeedType())) {
            this.view.showLoading();
            FeedNaDispatcher.getInstance().getCommunityFeed(this.getPageSize(), this.getFeedTypeParam(), this.requestId);
        }
    }
    
    /**
     * Unlike the community feed, author posts load whether or not the user is logged in, and only
     * the dispatcher differs.
     */
    private void loadAuthorPosts() {
        this.view.showLoading();
        if (RunnerAndroidApplication.isUserLoggedIn()) {
            FeedDispatcher.getInstance().getPostsByAuthor(this.authorId, this.getPageSize(), this.requestId);
        }
        else {
            FeedNaDispatcher.getInstance().getPostsByAuthor(this.authorId, this.getPageSize(), this.requestId);
        }
    }
    
    /**
     * Pages after the given last post, using its id and created date as the cursor. A null post
     * passes an empty list to showPosts instead of loading.
     */
    public void loadMore(final Post post) {
        if (this.view == null) {
            return;
        }
        if (post != null) {
            if (PostListContract.FeedType.PROFILE.equals(this.view.getFeedType())) {
                this.loadAuthorPostsAfter(post);
            }
            else {
                this.loadFeedAfter(post);
            }
        }
        else {
            this.view.showPosts(new ArrayList<Post>());
        }
    }
    
    /**
     * Fixed page size of 5 posts for first pages and for later ones.
     */
    public int getPageSize() {
        return 5;
    }
    
    /**
     * Unregisters from the event bus before dropping the view.
     */
    public void detach() {
        EventBusHolder.unregister(this);
        this.view = null;
    }
    
    public void refresh() {
        if (this.view == null) {
            return;
        }
        this.view.clearPosts();
        // A new id per reload drops the reply of a load still in flight, which would otherwise
        // be appended to the cleared list as well.
        this.requestId = UUID.randomUUID().toString();
        if (RunnerAndroidApplication.isNetworkConnected()) {
            if (PostListContract.FeedType.PROFILE.equals(this.view.getFeedType())) {
                this.loadAuthorPosts();
            }
            else {
                this.loadCommunityFeed();
            }
        }
        else {
            // Offline, no request is sent, and the connection error message fills its placeholder
            // with the action name load feed.
            this.view.hideLoading();
            this.view.showTitledError(R.string.exception_title_connection, RunnerAndroidApplication.getInstance().getString(R.string.exception_message_network_unavailable, "load feed"));
        }
    }
    
    /**
     * Acts only on replies to the current request id. A reply with null posts still hides loading.
     */
    public void onEvent(final CommunityFeedEvent communityFeedEvent) {
        if (this.view != null && communityFeedEvent.getRequestId() != null && this.requestId.equals(communityFeedEvent.getRequestId())) {
            this.view.hideLoading();
            if (communityFeedEvent.getPosts() != null) {
                this.view.showPosts(communityFeedEvent.getPosts());
            }
        }
    }
    
    /**
     * Uses the same login split as loadCommunityFeed but shows no loading indicator. A signed-out
     * FRIENDS feed sends nothing.
     */
    private void loadFeedAfter(final Post post) {
        if (RunnerAndroidApplication.isUserLoggedIn()) {
            FeedDispatcher.getInstance().getCommunityFeed(this.getPageSize(), post.getPostId(), post.getCreatedDate(), this.getFeedTypeParam(), this.requestId);
        }
        else if (!PostListContract.FeedType.FRIENDS.equals(this.view.getFeedType())) {
            FeedNaDispatcher.getInstance().getCommunityFeed(this.getPageSize(), post.getPostId(), post.getCreatedDate(), this.getFeedTypeParam(), this.requestId);
        }
    }
    
    public void attach(final PostListView view) {
        this.view = view;
        // Registers on the event bus once the view is set.
        EventBusHolder.register(this);
    }
    
    public void onEvent(final AuthorFeedEvent authorFeedEvent) {
        if (this.view != null && authorFeedEvent.getRequestId() != null && this.requestId.equals(authorFeedEvent.getRequestId())) {
            this.view.hideLoading();
            if (authorFeedEvent.getPosts() != null) {
                this.view.showPosts(authorFeedEvent.getPosts());
            }
        }
    }
    
    private void loadAuthorPostsAfter(final Post post) {
        if (RunnerAndroidApplication.isUserLoggedIn()) {
            FeedDispatcher.getInstance().getPostsByAuthor(this.authorId, this.getPageSize(), post.getPostId(), post.getCreatedDate(), this.requestId);
        }
        else {
            FeedNaDispatcher.getInstance().getPostsByAuthor(this.authorId, this.getPageSize(), post.getPostId(), post.getCreatedDate(), this.requestId);
        }
    }
    
    /**
     * Only a matching failure whose api method is /getCommunityFeed, in any letter case, hides
     * loading and shows the error's friendly title and message. Failures of any other method are
     * ignored.
     */
    public void onEvent(final RequestFailedEvent requestFailedEvent) {
        if (this.view != null && requestFailedEvent.getRequestId() != null && this.requestId.equals(requestFailedEvent.getRequestId())) {
            String s = null;
            if ("/getCommunityFeed".equalsIgnoreCase(requestFailedEvent.getApiMethod())) {
                s = "load feed";
            }
            if (s != null) {
                this.view.hideLoading();
                this.view.showCustomError(requestFailedEvent.getError().getCustomerFriendlyTitle(), requestFailedEvent.getError().getCustomerFriendlyMessage(s));
            }
        }
    }
}
