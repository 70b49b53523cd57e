/*
 * Wraps one feed post and sends it on the shared bus. Subscribers read the post back with getPost.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.feed.Post;

public class PostEvent {

    private Post post;

    private PostEvent(Post post) {
        this.post = post;
    }

    public Post getPost() {
        return post;
    }

    public static void post(Post post) {
        EventBusHolder.getBus().post(new PostEvent(post));
    }
}
