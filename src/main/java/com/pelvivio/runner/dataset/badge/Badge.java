/*
 * Holds an earned badge: the static description copied from a BadgeResource, plus per-user state
 * such as the show flag, counts, earn date, owner and child badges. The same object is turned into
 * a RealmBadge for local storage and a ServerBadge for upload, and it is merged back from a
 * ServerBadge. It also travels between Android components as a Parcelable. Subclasses such as
 * AnnualBadge extend the Realm key, merge and conversion hooks with their own fields.
 */
package com.pelvivio.runner.dataset.badge;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;
import com.pelvivio.runner.pojo.ServerBadge;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Badge extends BadgeResource implements Serializable, Parcelable {

    /**
     * Used as the regular expression in replaceFirst; it contains no metacharacters, so it matches
     * literally.
     */
    private static final String MESSAGE_OWNER_PREFIX = "You\u2019ve now";

    // base Badge member variables
    boolean show;
    int count;
    /**
     * Null until set; realmObject fills it with the current time if it is still null.
     */
    Date earnDate;
    String userId;
    List<Badge> children;

    /**
     * Filled from the server by mergeServerBadge.
     */
    int annualCount;
    boolean isChild;

    Integer order;
    boolean isDownloaded;

    // Constructor
    public Badge(BadgeResource badgeResource) {

        // does shallow copy from BadgeResource instance.
        setId(badgeResource.getId());
        setIcon(badgeResource.getIcon());
        setMessage(badgeResource.getMessage());
        setEarnMessage(badgeResource.getEarnMessage());
        setName(badgeResource.getName());
        order = badgeResource.getOrder();
        type = badgeResource.getType();
        group = badgeResource.getGroup();

        // Per-user state starts empty; show, earnDate, userId and children keep their defaults of
        // false and null.
        count = 0;
        annualCount = 0;
        isChild = false;
        isDownloaded = false;
    }

    /**
     * Looks the id up in the shared BadgeManager singleton.
     */
    static BadgeResource findByBadgeId(String id) {
        return BadgeManager.getInstance().findBadgeResource(id);
    }

    /**
     * Can only turn show on, never off. Returns true exactly when it does so, that is, for a
     * non-null badge with showFlag true.
     */
    static boolean setShowFlag(boolean showFlag, Badge badge) {
        boolean result = false;
        if (null != badge && showFlag) {
            result = true;
            badge.show = true;
        }
        return result;
    }

    String buildRealmPrimaryKey(String userId) {
        // User u1 and badge id badge-5 give u1-badge-5; AnnualBadge appends the year.
        return String.format("%s-%s", userId, getId());
    }

    public void addChildBadge(Badge childBadge) {
        // do nothing
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a Badge never equals an AnnualBadge with the
        // same fields.
        if (o == null || getClass() != o.getClass()) return false;

        Badge badge = (Badge) o;

        // Only the fields declared in this class are compared; id, name and the other
        // BadgeResource fields are not.
        if (show != badge.show) return false;
        if (count != badge.count) return false;
        if (annualCount != badge.annualCount) return false;
        if (isChild != badge.isChild) return false;
        if (earnDate != null ? !earnDate.equals(badge.earnDate) : badge.earnDate != null)
            return false;
        if (userId != null ? !userId.equals(badge.userId) : badge.userId != null) return false;
        if (children != null ? !children.equals(badge.children) : badge.children != null)
            return false;
        return order != null ? order.equals(badge.order) : badge.order == null;

    }

    public int getAnnualCount() {
        return annualCount;
    }

    public int getCount() {
        return count;
    }

    public Date getEarnDate() {
        return earnDate;
    }

    public String getUserBadgeMessage(String userName) {
        // replaceFirst treats userName as a replacement string, so $ and \ inside it have special
        // meaning. For example, "You’ve now run 10 km" with userName runner1 becomes "runner1 has
        // run 10 km". A message without the prefix comes back unchanged.
        return message.replaceFirst(MESSAGE_OWNER_PREFIX, String.format("%s has", userName));
    }

    public String getUserId() {
        return userId;
    }

    boolean hasChildren() {
        return ((null != children) && (!children.isEmpty()));
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal badges share a hash code.
        int result = (show ? 1 : 0);
        result = 31 * result + count;
        result = 31 * result + (earnDate != null ? earnDate.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (children != null ? children.hashCode() : 0);
        result = 31 * result + annualCount;
        result = 31 * result + (isChild ? 1 : 0);
        result = 31 * result + (order != null ? order.hashCode() : 0);
        return result;
    }

    public boolean isChild() {
        return isChild;
    }

    public boolean isShow() {
        return this.show;
    }

    void mergeServerBadge(ServerBadge serverBadge) {
        // Only annualCount is taken from the server here; AnnualBadge adds the year on top.
        this.annualCount = serverBadge.getAnnualCount();
    }

    RealmBadge realmObject(String userId) {

        // create Realm instance
        this.userId = userId;
        // Setting userId above and earnDate below changes this badge, not just the returned
        // record, so a later serverObject call sends the filled-in earn date.
        RealmBadge realmBadge = new RealmBadge();
        realmBadge.setTitle(group);
        realmBadge.setType(type);
        realmBadge.setBadgeId(getId());
        realmBadge.setOrder(order);

        if (earnDate == null) {
            earnDate = new Date();
        }
        realmBadge.setEarnDate(earnDate);
        realmBadge.setPrimaryKey(buildRealmPrimaryKey(userId));
        realmBadge.setUserId(userId);
        return realmBadge;
    }

    ServerBadge serverObject() {
        ServerBadge serverBadge = new ServerBadge();
        serverBadge.setEarnedDate(getEarnDate());
        serverBadge.setGroup(getGroup());
        serverBadge.setId(getId());
        serverBadge.setType(getType());
        // annualCount is sent as null; AnnualBadge sets the year after this method returns.
        serverBadge.setAnnualCount(null);

        return serverBadge;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    @Override
    public String toString() {
        return "Badge{" +
            "id='" + id + '\'' +
            ", name='" + name + '\'' +
            ", count=" + count +
            ", annualCount=" + annualCount +
            ", type='" + type + '\'' +
            ", group='" + group + '\'' +
            ", userId='" + userId + '\'' +
            ", children='" + children + '\'' +
            ", earnDate=" + earnDate +
            '}';
    }

    //region parcelable methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Badge(Parcel) exactly, field by field,
        // after the BadgeResource part.
        super.writeToParcel(dest, flags);
        dest.writeByte(this.show ? (byte) 1 : (byte) 0);
        dest.writeInt(this.count);
        // -1 stands for a null earn date and is turned back into null when read.
        dest.writeLong(this.earnDate != null ? this.earnDate.getTime() : -1);
        dest.writeString(this.userId);
        dest.writeTypedList(this.children);
        dest.writeInt(this.annualCount);
        dest.writeByte(this.isChild ? (byte) 1 : (byte) 0);
        // writeValue preserves a null order, and the constructor reads it back as an Integer.
        dest.writeValue(this.order);
    }

    protected Badge(Parcel in) {
        super(in);
        this.show = in.readByte() != 0;
        this.count = in.readInt();
        long tmpEarnDate = in.readLong();
        this.earnDate = tmpEarnDate == -1 ? null : new Date(tmpEarnDate);
        this.userId = in.readString();
        this.children = in.createTypedArrayList(Badge.CREATOR);
        this.annualCount = in.readInt();
        this.isChild = in.readByte() != 0;
        this.order = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<Badge> CREATOR = new Creator<Badge>() {
        @Override
        public Badge createFromParcel(Parcel source) {
            return new Badge(source);
        }

        @Override
        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };
    //endregion

}
