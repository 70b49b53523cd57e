/*
 * Holds the service's reply as read by Jackson, which fills it through the setters and skips JSON
 * fields not listed here.
 */
package com.pelvivio.mobile.reminder.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the findVersionUpgrade call: a success flag and the reminder messages for the app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageResponse implements Serializable {

    private boolean success;
    /**
     * Nothing here ties this value to success; each field is filled as the reply sends it.
     */
    private String errorString;
    /**
     * Null when the reply has no message list, so check it before iterating or sorting.
     */
    private List<Message> messageList;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public List<Message> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
    }
}
