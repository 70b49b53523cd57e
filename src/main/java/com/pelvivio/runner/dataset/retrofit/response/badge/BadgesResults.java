/*
 * Wraps the decoded badge list as the reply payload, and getEntity turns a missing list into an
 * empty one.
 */
package com.pelvivio.runner.dataset.retrofit.response.badge;

import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.pelvivio.runner.pojo.ServerBadge;

import java.util.ArrayList;
import java.util.List;

public class BadgesResults extends BaseResults<List<ServerBadge>> {

    private List<ServerBadge> badges;

    public List<ServerBadge> getBadges() {
        return badges;
    }

    public void setBadges(List<ServerBadge> badges) {
        this.badges = badges;
    }

    @Override
    public List<ServerBadge> getEntity() {
        // When no badges were decoded, each call builds a new empty list, so a caller never gets
        // null, and adding to that list does not change this object.
        return badges == null ? new ArrayList<ServerBadge>() : badges;
    }
}
