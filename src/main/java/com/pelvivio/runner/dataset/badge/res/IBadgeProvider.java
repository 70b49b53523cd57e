/*
 * Contract for loading badge resources from an Android Context and finding groups or badges by id.
 */
package com.pelvivio.runner.dataset.badge.res;

import android.content.Context;

import java.util.List;

public interface IBadgeProvider {
    void loadResource(Context context);

    BadgeGroupRes findGroupById(String groupId);

    BadgeResource findBadgeById(String badgeId);

    List<BadgeGroupRes> getBadgeGroups();

    int getCount();
}
