/*
 * Results type that adds the user's profile to the fields inherited from BaseResults.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.UserProfile;
import com.ralnoro.consumer.spider.rest.BaseResults;

/**
 * Results of getUserProfile: the signed-in user's account profile.
 */
public class UserProfileResults extends BaseResults {

    /**
     * Stays null when the reply has no profile object.
     */
    private UserProfile userProfile;

    public UserProfile getUserProfile() {
        return userProfile;
    }
}
