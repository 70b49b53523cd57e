/*
 * Feeds a RecyclerView with posts and, while more may follow, one extra load-more row after the
 * last post. The hasMore flag sets both the item count and the type of the final position. New
 * pages arrive through appendPosts, whose size alone decides whether the load-more row stays.
 * appendPosts and clear both end with notifyDataSetChanged.
 */
package com.pelvivio.aps.runner.ui.view.community.postlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.feed.Post;
import com.pelvivio.aps.runner.ui.view.community.feed.ViewPost;

import java.util.ArrayList;
import java.util.List;

public class PostListAdapter extends RecyclerView.Adapter<PostListViewHolder> {

    private static final int VIEW_TYPE_POST = 1;
    private static final int VIEW_TYPE_LOAD_MORE = 2;

    private List<Post> posts;
    private Context context;
    private ViewPost.FeedListener listener;
    private boolean hasMore = false;
    private int pageSize;

    public PostListAdapter(Context context,
                           List<Post> posts,
                           ViewPost.FeedListener listener,
                           int pageSize) {
        this.context = context;
        // The caller's list is kept, not copied, so appendPosts adds to that same list.
        this.posts = posts;
        if (this.posts == null) {
            this.posts = new ArrayList<Post>();
        }
        // A non-empty first batch is taken to have a following page, so the load-more row shows at
        // once.
        this.hasMore = this.posts.size() > 0;
        this.listener = listener;
        this.pageSize = pageSize;
    }

    public void appendPosts(List<Post> posts) {
        if (posts != null) {
            this.posts.addAll(posts);
        }

        // A null page counts as zero posts, which switches the load-more row off.
        int size = (posts != null ? posts.size() : 0);
        updateHasMore(size);

        notifyDataSetChanged();
    }

    /**
     * Calculate hasMore based on last returned page size.
     * A page smaller than the configured pageSize is the last page.
     */
    private void updateHasMore(int size) {
        // pageSize must be non-zero, as it is the divisor. With pageSize 20, a page of 20 gives 1
        // and keeps hasMore; a page of 15 gives 0 and ends paging.
        int pages = size / this.pageSize;
        this.hasMore = (pages == 1);
    }

    @Override
    public int getItemViewType(int position)
    {
        int viewType = VIEW_TYPE_POST;
        // With hasMore set, getItemCount is one past the last post, so only that final index is
        // the load-more row.
        if (this.hasMore && position == getItemCount() - 1) {
            return VIEW_TYPE_LOAD_MORE;
        }

        return viewType;
    }

    public void clear() {
        this.posts = new ArrayList<Post>();
        this.hasMore = false;
        notifyDataSetChanged();
    }

    public Post getLastPost() {
        if (this.posts.size()  == 0) {
            return null;
        }
        return this.posts.get(this.posts.size() - 1);
    }

    public List<Post> getPosts()
    {
        return this.posts;
    }


    @Override
    public PostListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case VIEW_TYPE_POST: {
                return new PostItemHolder(new ViewPost(this.context));
            }
            case VIEW_TYPE_LOAD_MORE: {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_loadmore, parent, false);
                return new PostListItemHolder(itemView);
            }
        }

        return null;
    }

    @Override
    public int getItemCount() {
        int size = this.posts.size();
        return this.hasMore ? size + 1 : size;
    }

    @Override
    public void onBindViewHolder(PostListViewHolder holder, int pos) {

        // The load-more holder needs no data, so only post holders are bound, and their positions
        // run from 0 to posts.size() - 1.
        if (holder instanceof PostItemHolder) {
            List<Post> list = this.posts;
            pos = keepPosition(pos);
            Post post = list.get(pos);

            ((PostItemHolder) holder).bind(post, listener);
        }
    }

    private int keepPosition(int pos) {
        return pos;
    }
}
