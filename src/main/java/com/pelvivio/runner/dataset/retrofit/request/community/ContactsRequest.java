/*
 * Request bean holding a list of device contacts, each a record id with its e-mail addresses, set
 * through setters before sending.
 */
package com.pelvivio.runner.dataset.retrofit.request.community;

import java.util.List;

/**
 * Device contacts sent to find the users they belong to; the server matches each contact by its
 * e-mail addresses and answers with its record id.
 */
public class ContactsRequest extends CommunityVersionRequest {

    private List<Contact> contacts;

    public ContactsRequest() {
        super();
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    /**
     * One device contact: its record id and e-mail addresses.
     */
    public static class Contact {

        /**
         * Primitive, so a contact whose id was never set goes out as 0.
         */
        private int recordId;
        /**
         * May hold several addresses or none; nothing here checks the list or its entries.
         */
        private List<String> emails;

        public int getRecordId() {
            return recordId;
        }

        public void setRecordId(int recordId) {
            this.recordId = recordId;
        }

        public List<String> getEmails() {
            return emails;
        }

        public void setEmails(List<String> emails) {
            this.emails = emails;
        }
    }
}
