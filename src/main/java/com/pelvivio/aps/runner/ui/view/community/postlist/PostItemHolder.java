/*
 * Recycler view holder for a full feed post. It keeps the ViewPost it wraps and binds posts to it,
 * always passing true as the middle argument of ViewPost.bind together with the caller's listener.
 */
package com.pelvivio.aps.runner.ui.view.community.postlist;

import com.pelvivio.aps.runner.model.data.feed.Post;
import com.pelvivio.aps.runner.ui.view.community.feed.ViewPost;

public class PostItemHolder extends PostListViewHolder {

    ViewPost postView;

    public PostItemHolder(final ViewPost itemView) {
        super(itemView);
        postView = itemView;
    }

    public void bind(final Post post, final ViewPost.FeedListener listener) {
        postView.bind(post, true, listener);
    }
}
