/*
 * Base holder type for the post list adapter, passing its item view to RecyclerView.ViewHolder.
 */
package com.pelvivio.aps.runner.ui.view.community.postlist;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class PostListViewHolder extends RecyclerView.ViewHolder {

    public PostListViewHolder(View view) {
        super(view);
    }

}
