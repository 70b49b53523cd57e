/*
 * Wraps a list of workout comments and posts it on the shared bus. The constructor keeps the
 * caller's list reference rather than a copy.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.WorkoutComment;

import java.util.Arrays;
import java.util.List;

public class CommentsChangedEvent {

    private List<WorkoutComment> comments;

    private CommentsChangedEvent(List<WorkoutComment> comments) {
        this.comments = comments;
    }

    public List<WorkoutComment> getComments() {
        return comments;
    }

    @Override
    public String toString() {
        return "CommentsChangedEvent{" +
               "mComments=" + (comments == null ? "null" : Arrays.toString(comments.toArray())) +
               '}';
    }

    public static void post(List<WorkoutComment> comments) {
        EventBusHolder.getBus().post(new CommentsChangedEvent(comments));
    }
}
