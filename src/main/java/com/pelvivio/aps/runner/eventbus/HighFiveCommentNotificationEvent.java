/*
 * One class serves two kinds of event. postOwnerId sends an owner id with read set to false.
 * postRead sends an empty owner id with the given read flag. Only the read flag has a getter, so
 * subscribers see the owner id only through toString.
 */
package com.pelvivio.aps.runner.eventbus;

public class HighFiveCommentNotificationEvent {

    private String ownerId;
    private boolean read;

    public boolean isRead() {
        return read;
    }

    private HighFiveCommentNotificationEvent(String ownerId) {
        this.ownerId = ownerId;
        read = false;
    }

    @Override
    public String toString() {
        return "HighFiveCommentNotificationEvent{" +
               "ownerId='" + ownerId + '\'' +
               ", read=" + read +
               '}';
    }

    public static void postOwnerId(String ownerId) {
        EventBusHolder.getBus().post(new HighFiveCommentNotificationEvent(ownerId));
    }

    private HighFiveCommentNotificationEvent(boolean read) {
        ownerId = "";
        this.read = read;
    }

    public static void postRead(boolean hasRead) {
        EventBusHolder.getBus().post(new HighFiveCommentNotificationEvent(hasRead));
    }
}
