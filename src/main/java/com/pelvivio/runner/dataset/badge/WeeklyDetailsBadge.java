/*
 * Represents one earned week of the weekly-workouts badge, identified by its year and week of
 * year, and is always flagged as a child. Its Realm row, its server object and its Realm primary
 * key all carry the year and week, and the FrequencyBadge converters read them back to rebuild it.
 * mergeServerBadge takes the year and week from the server copy after the base merge.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;
import com.pelvivio.runner.pojo.ServerBadge;

import java.io.Serializable;
import java.util.Locale;

/**
 * Captures information related to a particular year + calendar week combination
 * where the user completed at least three workouts.
 */
public class WeeklyDetailsBadge extends FrequencyBadge implements Serializable {

    public static final String GROUP_ID = "badge-frequency";
    public static final String BADGE_ID = "badge-frequency-weekly-3-workouts";

    WeeklyDetailsBadge(final int year, final int weekOfYear, BadgeResource resource) {
        super(resource);
        this.year = year;
        this.weekOfYear = weekOfYear;
        this.isChild = true;
    }

    static final WeeklyDetailsBadge newWeeklyDetailsBadge(final int year, final int weekOfYear) {
        // Every week uses the weekly badge's resource, so only the year and week tell two
        // instances apart.
        BadgeResource resource = findByBadgeId(WeeklyDetailsBadge.BADGE_ID);
        return new WeeklyDetailsBadge(year, weekOfYear, resource);
    }

    @Override
    String buildRealmPrimaryKey(String userId) {
        // Locale.US keeps the formatted numbers in ASCII digits whatever the device locale. For
        // user u1, year y and week 5, the key ends in "-y-5", so each week of a user gets its own
        // key.
        return String.format(Locale.US,"%s-%s-%d-%d", userId, getId(), year, weekOfYear);
    }

    private int year;
    private int weekOfYear;

    @Override
    void mergeServerBadge(ServerBadge serverBadge) {
        // Year and week are assigned after the base merge, so they end up taken from the server
        // copy.
        super.mergeServerBadge(serverBadge);
        this.weekOfYear = serverBadge.getWeekOfYear();
        this.year = serverBadge.getYear();
    }

    @Override
    RealmBadge realmObject(String userId) {
        // Adds year and week to the base row so that FrequencyBadgeConverter.toBadge can rebuild
        // this exact week from it.
        RealmBadge realmBadge = super.realmObject(userId);
        realmBadge.setYear(year);
        realmBadge.setWeekOfYear(weekOfYear);
        return realmBadge;
    }

    @Override
    ServerBadge serverObject() {
        // Adds year and week to the base server object, which is what
        // ServerFrequencyBadgeConverter reads back.
        ServerBadge serverCommonObject = super.serverObject();
        serverCommonObject.setWeekOfYear(weekOfYear);
        serverCommonObject.setYear(year);
        return serverCommonObject;
    }

    @Override
    public String toString() {
        return "WeeklyDetailsBadge{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", message='" + message + '\'' +
                ", icon='" + icon + '\'' +
                ", count=" + count +
                ", year=" + year +
                ", weekOfYear=" + weekOfYear +
                ", annualCount=" + annualCount +
                ", type='" + type + '\'' +
                ", group='" + group + '\'' +
                ", userId='" + userId + '\'' +
                ", children='" + children + '\'' +
                ", earnDate=" + earnDate +
                '}';
    }
}
