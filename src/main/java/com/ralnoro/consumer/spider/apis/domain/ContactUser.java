/*
 * Read-only bean pairing a contact's record id with the app users matched to it.
 */
package com.ralnoro.consumer.spider.apis.domain;

import java.io.Serializable;
import java.util.List;

/**
 * The app users found for one address-book contact, keyed by the contact's record id.
 */
public class ContactUser implements Serializable {

    private int recordId;
    /**
     * Null when never filled; nothing here replaces it with an empty list.
     */
    private List<MobileUser> mobileUsers;

    public int getRecordId() {
        return recordId;
    }

    public List<MobileUser> getMobileUsers() {
        return mobileUsers;
    }
}
