/*
 * Request body listing address-book contacts, each with its record id and email addresses, so the
 * server can match them to app users.
 */
package com.ralnoro.consumer.spider.apis.request;

import java.io.Serializable;
import java.util.List;

/**
 * Address-book contacts to match against app users; each contact keeps its record id so the
 * answer can be mapped back to it.
 */
public class ContactsRequest extends FitnessRequest {

    private List<Contact> contacts;

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public static class Contact implements Serializable {

        /**
         * An int chosen by the caller; results come back per contact, so the id should be unique
         * within one request.
         */
        private int recordId;
        private List<String> emails;

        public int getRecordId() {
            return recordId;
        }

        public void setRecordId(int recordId) {
            this.recordId = recordId;
        }

        /**
         * One contact may carry several emails; all are sent as given, without deduplication.
         */
        public List<String> getEmails() {
            return emails;
        }

        public void setEmails(List<String> emails) {
            this.emails = emails;
        }
    }
}
