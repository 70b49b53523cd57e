/*
 * Screen for a paged post list: shows or clears posts, toggles loading, shows errors and reports
 * which feed type it displays.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.model.data.feed.Post;

import java.util.List;

public interface PostListView
{
    void showPosts(List<Post> posts);
    
    void showLoading();
    
    void hideLoading();
    
    void showTitledError(int integer, String string);
    
    void showCustomError(String string, String string2);
    
    PostListContract.FeedType getFeedType();
    
    void clearPosts();
}
