/*
 * Results type that nests the matched contacts one level down. The JSON object
 * "findUsersByContactInfo" holds a "contacts" array of ContactUser entries.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.ContactUser;
import com.ralnoro.consumer.spider.rest.BaseResults;

import java.io.Serializable;
import java.util.List;

/**
 * Results of findUsersByContacts: for each contact sent, the app users it matched.
 */
public class UsersByContactInfoResults extends BaseResults {

    private FindUsersByContactInfo findUsersByContactInfo;

    public FindUsersByContactInfo getFindUsersByContactInfo() {
        return findUsersByContactInfo;
    }

    /**
     * The wrapper exists only to mirror that nesting; callers must null-check it before reading
     * its contacts.
     */
    public static class FindUsersByContactInfo implements Serializable {

        private List<ContactUser> contacts;

        public List<ContactUser> getContacts() {
            return contacts;
        }
    }
}
