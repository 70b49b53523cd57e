/*
 * Single-action presenter contract: share the attached view's image as a post.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.presenter.Presenter;

public interface PostImagePresenterContract extends Presenter<PostImageView>
{
    void share();
}
