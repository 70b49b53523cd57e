/*
 * A parcelable, ordered list of badges with an optional group id and name. Badges are added one at
 * a time or in bulk and can be sorted by their order value. getFirstBadge picks the
 * highest-ordered badge to stand for the group.
 */
package com.pelvivio.runner.dataset.badge;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BadgeGroup implements Parcelable {

    List<Badge> badges; // list of badges within the group
    private String groupId; // group id
    private String groupName;  // group name

    // constructor
    BadgeGroup() {
        super();
        // Starts empty and non-null, so addBadge and addBadges can append straight away.
        badges = new ArrayList<>();
    }

    void addBadge(Badge badge) {
        // Null badges are skipped, so this method adds no null entries to the list.
        if (null != badge) {
            badges.add(badge);
        }
    }

    public List<Badge> getBadges() {
        // Returns the live list; changes made through it change the group.
        return badges;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Returns the badge with the highest order in the group,
     * to represent the group as a whole.
     */
    Badge getFirstBadge() {
        if (null != badges) {
            // sort the list by order property, descending.
            List<Badge> sorted = new ArrayList<>(this.badges);
            // The sort key is size minus order, so higher orders sort first. With 3 badges of
            // order 1, 2 and 3, the keys are 2, 1 and 0, and the order-3 badge is returned. The
            // list must not be empty and the compared orders must be non-null, otherwise get(0) or
            // unboxing throws.
            Collections.sort(sorted, (b1, b2) -> {
                Integer y1 = sorted.size() - b1.order;
                Integer y2 = sorted.size() - b2.order;
                return y1.compareTo(y2);
            });
            return sorted.get(0);
        }

        return null;
    }

    @Override
    public String toString() {
        return "BadgeGroup{" +
            "badges=" + badges +
            ", groupId='" + groupId + '\'' +
            ", groupName='" + groupName + '\'' +
            '}';
    }

    //region parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Badges are written before the group id and name, the same order in which
        // BadgeGroup(Parcel) reads them.
        dest.writeTypedList(this.badges);
        dest.writeString(this.groupId);
        dest.writeString(this.groupName);
    }

    protected BadgeGroup(Parcel in) {
        this.badges = in.createTypedArrayList(Badge.CREATOR);
        this.groupId = in.readString();
        this.groupName = in.readString();
    }

    public static final Parcelable.Creator<BadgeGroup> CREATOR = new Parcelable.Creator<BadgeGroup>() {
        @Override
        public BadgeGroup createFromParcel(Parcel source) {
            return new BadgeGroup(source);
        }

        @Override
        public BadgeGroup[] newArray(int size) {
            return new BadgeGroup[size];
        }
    };

    //endregion

    // getters and setters
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    void addBadges(List<Badge> badges) {
        // badges must be non-null; unlike addBadge, this method does not filter out null entries
        // inside it.
        this.badges.addAll(badges);
    }

    void sortBadges() {
        // Sorts ascending by order, in place; a null order throws when compared.
        Collections.sort(this.badges, (b1, b2) -> b1.order.compareTo(b2.order));
    }

}
