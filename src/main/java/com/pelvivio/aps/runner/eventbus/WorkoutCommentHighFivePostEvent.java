/*
 * Carries a comment flag and a guid to subscribers on the shared bus. Only isComment has a getter;
 * the guid is visible only through toString.
 */
package com.pelvivio.aps.runner.eventbus;

public class WorkoutCommentHighFivePostEvent {

    private String guid;
    private boolean isComment;

    private WorkoutCommentHighFivePostEvent(final boolean isComment, final String guid) {
        this.isComment = isComment;
        this.guid = guid;
    }

    public boolean isComment() {
        return isComment;
    }

    @Override
    public String toString() {
        return "WorkoutCommentHighFivePostEvent{" +
               "isComment=" + isComment +
               " guid=" + guid +
               '}';
    }

    /**
     * Builds the event with the given flag and guid and posts it on the shared bus.
     */
    public static void post(final boolean isComment, final String guid) {
        EventBusHolder.getBus().post(new WorkoutCommentHighFivePostEvent(isComment, guid));
    }
}
