/*
 * Adds a message text to the post id, app name and API version it inherits.
 */
package com.ralnoro.consumer.spider.apis.request;

public class CommentRequest extends PostIdRequest {
    private String message;

    /**
     * Needs the exact same class, so it never equals a plain PostIdRequest with the same post id.
     * The parent check covers post id, app name and version before the message is compared.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        if (!super.equals(other)) {
            return false;
        }

        CommentRequest that = (CommentRequest) other;

        return message != null ? message.equals(that.message) : that.message == null;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (message != null ? message.hashCode() : 0);
        return result;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
