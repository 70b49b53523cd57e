/*
 * Base type for effort badges; its group id and name feed the calorie group that
 * earnCaloriesBadges obtains from CaloriesBadge.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;

import java.io.Serializable;

public class EffortBadge extends Badge implements Serializable {

    static final String TYPE_ID = "badge-effort";

    static final String GROUP_NAME = "Effort";

    public EffortBadge(BadgeResource res) {
        super(res);
    }

    public static BadgeGroup earnCaloriesBadges(int calories) {
        return CaloriesBadge.earnBadges(calories);
    }
}
