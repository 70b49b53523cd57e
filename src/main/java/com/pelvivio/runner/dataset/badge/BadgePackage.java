/*
 * Groups a flat list of badges into BadgeGroup objects keyed by each badge's group string, counts
 * how many have a positive count, and orders the groups by a fixed name list before sorting the
 * badges inside each group. install is the only path shown that fills a package. The public
 * constructor leaves every field at its default. The Parcel constructor restores the three fields
 * in the order writeToParcel wrote them.
 */
package com.pelvivio.runner.dataset.badge;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvivio.runner.dataset.badge.res.BasicPojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BadgePackage implements Parcelable, BasicPojo {

    /**
     * Null until install or the Parcel constructor sets it; getBadgesInGroups iterates it without
     * a null check.
     */
    private ArrayList<BadgeGroup> badgeGroups;

    /**
     * Number of badges whose count is above zero, tallied in install; totalCount is taken as given
     * by the caller and is not checked against the list size.
     */
    private int earnedCount;
    private int totalCount;

    public BadgePackage() {
    }

    /**
     * Sorts groups by GroupOrderComparator, then lets each group sort its own badges; does nothing
     * when there are no groups.
     */
    private void format() {

        if (badgeGroups == null || badgeGroups.isEmpty()) {
            return;
        }

        Collections.sort(badgeGroups, new GroupOrderComparator());

        for (BadgeGroup group : badgeGroups) {
            group.sortBadges();
        }
    }

    static BadgePackage install(int total, List<Badge> serverBadges) {

        BadgePackage badgePackage = new BadgePackage();

        Map<String, BadgeGroup> groupMap = new HashMap<>();

        badgePackage.earnedCount = 0;
        badgePackage.totalCount = total;

        if (serverBadges == null || serverBadges.isEmpty()) {
            badgePackage.badgeGroups = new ArrayList<>();
            return badgePackage;
        }

        // 1) put badges to groups
        for (Badge badge : serverBadges) {

            // accumulate the count of the earned badges
            if (badge.count > 0) {
                badgePackage.earnedCount++;
            }

            // Badges sharing the same group string land in one BadgeGroup, and the group id comes
            // from whichever badge of that group appears first.
            String key = badge.getGroup();
            BadgeGroup group = groupMap.get(key);
            if (group == null) {
                group = new BadgeGroup();
                group.setGroupName((key));  // key different from type id
                group.setGroupId(badge.getType());
                groupMap.put(key, group);
            }

            group.addBadge(badge);
        }

        // 2) set group list
        badgePackage.badgeGroups = new ArrayList<>(groupMap.values());

        // 3) format
        badgePackage.format();

        return badgePackage;
    }

    public List<BadgeGroup> getBadgeGroups() {
        return badgeGroups;
    }

    public List<Badge> getBadgesInGroups() {

        List<Badge> badges = new ArrayList<>();

        for (BadgeGroup group : badgeGroups) {
            badges.addAll(group.getBadges());
        }

        return badges;
    }

    public int getEarnedCount() {
        return earnedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: list, then total, then earned.
        dest.writeTypedList(badgeGroups);
        dest.writeInt(totalCount);
        dest.writeInt(earnedCount);
    }

    protected BadgePackage(Parcel in) {
        this.badgeGroups = in.createTypedArrayList(BadgeGroup.CREATOR);
        this.totalCount = in.readInt();
        this.earnedCount = in.readInt();
    }

    public static final Parcelable.Creator<BadgePackage> CREATOR = new Parcelable.Creator<BadgePackage>() {
        @Override
        public BadgePackage createFromParcel(Parcel source) {
            return new BadgePackage(source);
        }

        @Override
        public BadgePackage[] newArray(int size) {
            return new BadgePackage[size];
        }
    };

    private static class GroupOrderComparator implements Comparator<BadgeGroup> {

        private static final String[] ORDERED_GROUPS = {
                "Distance", "Frequency", "Effort", "Community", "Event"
        };

        private final List<String> groupOrder = Arrays.asList(ORDERED_GROUPS);

        GroupOrderComparator() {
        }

        @Override
        public int compare(BadgeGroup lhs, BadgeGroup rhs) {
            // indexOf gives -1 for names not in ORDERED_GROUPS, so such groups sort ahead of
            // Distance; for example Event (4) follows Effort (2), and an unknown name (-1)
            // precedes both.
            return Integer.valueOf(this.groupOrder.indexOf(lhs.getGroupName())).compareTo(Integer.valueOf(this.groupOrder.indexOf(rhs.getGroupName())));
        }
    }
}
