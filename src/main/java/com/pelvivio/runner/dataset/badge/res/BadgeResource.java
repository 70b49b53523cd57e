/*
 * Plain holder of one badge definition that can travel three ways: as a bean through its setters,
 * through Java serialization, and as an Android Parcel. The Parcel path writes the eight fields in
 * a fixed order, and CREATOR rebuilds the object through the Parcel constructor, which reads them
 * back in that order.
 */
package com.pelvivio.runner.dataset.badge.res;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Definition of one badge as the badge provider loads it: id, type and group, display name,
 * icon key, messages and the order within its group. The fields are protected so that the badge
 * classes can read them directly.
 */
public class BadgeResource implements BasicPojo, Serializable, Parcelable {
    protected String id;
    protected String name;
    protected String icon;
    protected String message;
    protected String earnMessage;
    protected String type;
    protected String group;
    /**
     * Boxed, so a badge without an order keeps null instead of 0.
     */
    protected Integer order;

    public BadgeResource() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEarnMessage() {
        return earnMessage;
    }

    public void setEarnMessage(String earnMessage) {
        this.earnMessage = earnMessage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    //region parcelable methods
    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and one Integer, with no file descriptors.
        return 0;
    }

    /**
     * The field order here must match the read order in BadgeResource(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.icon);
        dest.writeString(this.message);
        dest.writeString(this.earnMessage);
        dest.writeString(this.type);
        dest.writeString(this.group);
        // writeValue rather than writeInt, since it writes a type tag first and so carries a null
        // order through the parcel.
        dest.writeValue(this.order);
    }

    /**
     * Protected, so subclasses can read these eight fields before their own; a field added here
     * needs the same position in writeToParcel, or every later field is read shifted.
     */
    protected BadgeResource(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.icon = in.readString();
        this.message = in.readString();
        this.earnMessage = in.readString();
        this.type = in.readString();
        this.group = in.readString();
        // The class loader lets readValue rebuild the boxed Integer, or null, from its tag.
        this.order = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Android looks up this field by the name CREATOR to unparcel the type.
     */
    public static final Creator<BadgeResource> CREATOR = new Creator<BadgeResource>() {
        @Override
        public BadgeResource createFromParcel(Parcel source) {
            return new BadgeResource(source);
        }

        @Override
        public BadgeResource[] newArray(int size) {
            return new BadgeResource[size];
        }
    };
    //endregion
}
