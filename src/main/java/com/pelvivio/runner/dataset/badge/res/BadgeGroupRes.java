/*
 * Holds one badge group (an id, a name and its badge list), with a lookup that scans that list.
 */
package com.pelvivio.runner.dataset.badge.res;

import java.util.List;

public class BadgeGroupRes implements BasicPojo {
    String groupId;
    String groupName;
    List<BadgeResource> badges;

    /**
     * Returns the first badge whose id matches ignoring case, so "a1" finds "A1", or null when
     * none matches. A null id or a null badges list throws NullPointerException.
     */
    public BadgeResource getBadgeById(String id) {
        for (BadgeResource br : badges) {
            if (id.equalsIgnoreCase(br.getId())) {
                return br;
            }
        }
        return null;
    }

    public List<BadgeResource> getBadges() {
        return badges;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setBadges(List<BadgeResource> badges) {
        this.badges = badges;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
