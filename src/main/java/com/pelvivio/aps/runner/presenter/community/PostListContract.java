/*
 * Declares the contract between a community post-list presenter and its view: which feed type the
 * view shows, its loading, empty and list states, in-place text updates by position, and
 * load-failure reporting.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.model.data.feed.Post;

import java.util.List;

public interface PostListContract {

    enum FeedType {
        ARTICLES,
        PUBLIC,
        FRIENDS,
        PROFILE
    }

    interface PostListView {

        void showLoading();

        void hideLoading();

        void showEmptyState();

        void showPosts(List<Post> posts);

        void updatePostText(int position, String text);

        FeedType getFeedType();

        Post getPost(int position);

        void onLoadFailed(String feedFullName, String userEndPoint);
    }
}
