/*
 * Jackson target for the get-user response: the user sits under results.user, and unknown
 * top-level fields are ignored instead of failing the mapping.
 */
package com.pelvivio.passport.network.results;

import com.pelvivio.runner.pojo.MobileUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MobileUserResults extends BaseResults implements Serializable {

    // member variables
    private UserData results;

    // getters and setters
    public UserData getResults() {
        return results;
    }

    public void setResults(UserData results) {
        this.results = results;
    }

    // intermediate class
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class UserData {

        /**
         * The NON_NULL setting on UserData only affects serialization, where a null user is left
         * out.
         */
        private MobileUser user;

        public MobileUser getUser() {
            return user;
        }

    }
}
