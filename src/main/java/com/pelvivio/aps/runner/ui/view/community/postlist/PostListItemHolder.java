/*
 * Holder for list rows that need no binding. It only hands its view to PostListViewHolder.
 */
package com.pelvivio.aps.runner.ui.view.community.postlist;

import android.view.View;

public class PostListItemHolder extends PostListViewHolder {

    public PostListItemHolder(final View itemView) {
        super(itemView);
    }
}
