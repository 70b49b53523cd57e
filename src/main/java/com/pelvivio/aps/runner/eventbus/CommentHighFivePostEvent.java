/*
 * Reports the outcome of a comment or high-five action on a post. It holds a comment flag, the
 * post id, an optional message, a success flag, a cheer total and a request id. Three static
 * methods build it. post passes a null message through postWithMessageAndCheers. postWithMessage
 * uses the five-argument constructor, and postWithMessageAndCheers uses the six-argument one. Each
 * of them ends by posting the new event on the shared bus.
 */
package com.pelvivio.aps.runner.eventbus;

public class CommentHighFivePostEvent {

    private String message;
    private long postId;
    private boolean isComment;
    private boolean success;
    private String requestId;
    /**
     * Stays at the int default of 0 for events built by postWithMessage, because the five-argument
     * constructor never assigns it.
     */
    private int totalCheers;

    public long getPostId() {
        return postId;
    }

    public String getMessage() {
        return message;
    }

    public boolean isComment() {
        return isComment;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Leaves totalCheers unset, so getTotalCheers on these events returns 0.
     */
    private CommentHighFivePostEvent(final boolean isComment, final long postId,
                                     final String message,
                                     final boolean success, final String requestId) {
        this.isComment = isComment;
        this.postId = postId;
        this.message = message;
        this.success = success;
        this.requestId = requestId;
    }

    public int getTotalCheers() {
        return totalCheers;
    }

    private CommentHighFivePostEvent(final boolean isComment, final long postId,
                                     final String message,
                                     final boolean success, final int totalCheers,
                                     final String requestId) {
        this.isComment = isComment;
        this.postId = postId;
        this.message = message;
        this.success = success;
        this.requestId = requestId;
        this.totalCheers = totalCheers;
    }

    @Override
    public String toString() {
        return "CommentHighFivePostEvent{" +
               "mComment=" + isComment +
               ", mPostId=" + postId +
               ", mMessage='" + message + '\'' +
               ", mSuccess=" + success +
               ", mTotalCheers=" + totalCheers +
               ", mRequestId='" + requestId + '\'' +
               '}';
    }

    public static void post(final boolean isComment, final long postId, final boolean success,
                            final int totalCheers, final String requestId) {
        // Delegates with a null message, so getMessage returns null. For example, post(false, 7,
        // true, 3, id) yields a non-comment, successful event for post 7 with 3 cheers and no
        // message.
        postWithMessageAndCheers(isComment, postId, null, success, totalCheers, requestId);
    }

    public static void postWithMessage(final boolean isComment, final long postId,
                                       final String message, final boolean success,
                                       final String requestId) {
        EventBusHolder.getBus().post(
                new CommentHighFivePostEvent(isComment, postId, message, success, requestId));
    }

    public static void postWithMessageAndCheers(final boolean isComment, final long postId,
                                                final String message, final boolean success,
                                                final int totalCheers, final String requestId) {
        EventBusHolder.getBus().post(
                new CommentHighFivePostEvent(isComment, postId, message, success, totalCheers,
                        requestId));
    }
}
