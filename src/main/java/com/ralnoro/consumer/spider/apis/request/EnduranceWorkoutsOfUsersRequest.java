/*
 * Sends a list of user ids, each wrapped in a UserId object, along with the inherited app name and
 * API version.
 */
package com.ralnoro.consumer.spider.apis.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class EnduranceWorkoutsOfUsersRequest extends FitnessRequest {
    /**
     * Written to and read from JSON under the key "friends".
     */
    @JsonProperty("friends")
    private List<UserId> userIdList;

    /**
     * List.equals compares element by element in order, so the same ids in another order make the
     * requests unequal. The elements compare through UserId.equals.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        if (!super.equals(other)) {
            return false;
        }

        EnduranceWorkoutsOfUsersRequest that = (EnduranceWorkoutsOfUsersRequest) other;

        return userIdList != null ? userIdList.equals(that.userIdList) : that.userIdList == null;
    }

    public List<UserId> getUserIdList() {
        return userIdList;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (userIdList != null ? userIdList.hashCode() : 0);
        return result;
    }

    public void setUserIdList(List<UserId> userIdList) {
        this.userIdList = userIdList;
    }

    /**
     * Shows only the id list, not the inherited app name or version.
     */
    @Override
    public String toString() {
        return "EnduranceWorkoutsOfUsersRequest{" +
                "userIdList=" + userIdList +
                '}';
    }

    public static class UserId implements Serializable {
        private long id;

        public UserId(long id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }

            UserId userId = (UserId) other;

            return id == userId.id;
        }

        public long getId() {
            return id;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int by XORing its high half onto its low half. Id 5
            // hashes to 5, and id -1 hashes to 0 because both halves are all ones.
            return (int) (id ^ (id >>> 32));
        }

        public void setId(long id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "UserId{" +
                    "id=" + id +
                    '}';
        }
    }
}
