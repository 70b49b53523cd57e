/*
 * Reply whose userProfile key Jackson maps onto the field through the setter name; getEntity
 * exposes that same profile as the generic entity of BaseResults.
 */
package com.pelvivio.runner.dataset.retrofit.response.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.pelvivio.runner.pojo.UserProfile;

/**
 * The signed-in user's profile, under the JSON key userProfile.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileResults extends BaseResults<UserProfile> {

    private UserProfile userProfile;

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * Null when userProfile was absent.
     */
    @Override
    public UserProfile getEntity() {
        return userProfile;
    }
}
