/*
 * Payload for a lookup by contact details: the findUsersByContactInfo object holds a contacts
 * list, and getEntity returns that list directly. Both the outer and the nested class skip unknown
 * JSON keys.
 */
package com.pelvivio.runner.dataset.retrofit.response.community.connections;

import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.pelvivio.runner.pojo.ContactUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UsersByContactInfoResults extends BaseResults<List<ContactUser>> {

    private FindUsersByContactInfo findUsersByContactInfo;

    public FindUsersByContactInfo getFindUsersByContactInfo() {
        return findUsersByContactInfo;
    }

    public void setFindUsersByContactInfo(FindUsersByContactInfo findUsersByContactInfo) {
        this.findUsersByContactInfo = findUsersByContactInfo;
    }

    @Override
    public List<ContactUser> getEntity() {
        // Reads through findUsersByContactInfo with no null check, so that object must have been
        // decoded before this is called; the contacts list it returns may still be null.
        return findUsersByContactInfo.getContacts();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FindUsersByContactInfo implements Serializable {

        /**
         * Filled from the JSON key contacts under Jackson's default naming.
         */
        private List<ContactUser> contacts;

        public List<ContactUser> getContacts() {
            return contacts;
        }

        public void setContacts(List<ContactUser> contacts) {
            this.contacts = contacts;
        }
    }
}
