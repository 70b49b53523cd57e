/*
 * Holds one cheer on a post: the cheering user's id, display name, picture URL and user type. A
 * cheer is built either from plain values or from the spider API domain object, and is parceled so
 * it can be stored in a Post's cheer list.
 */
package com.pelvivio.aps.runner.model.data.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvivio.aps.runner.model.data.MobileUser;

public class PostCheer implements Parcelable {
    private long userId;
    private String displayName;
    private String pictureUrl;
    private MobileUser.UserType userType;

    public PostCheer(long userId, String displayName, String pictureUrl, MobileUser.UserType type) {
        this.userId = userId;
        this.displayName = displayName;
        this.pictureUrl = pictureUrl;
        this.userType = type;
    }

    public PostCheer(com.ralnoro.consumer.spider.apis.domain.PostCheer spiderCheer) {

        // A null source leaves id 0 and null name, picture and type. A Post gets this state when
        // its spider cheer list holds a null entry.
        if (spiderCheer == null) {
            return;
        }

        userId = spiderCheer.getUserId();
        displayName = spiderCheer.getDisplayName();
        pictureUrl = spiderCheer.getPictureUrl();
        userType = MobileUser.UserType.valueForName(spiderCheer.getUserType());
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getUserId() {
        return userId;
    }

    public MobileUser.UserType getUserType() {
        return userType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeString(displayName);
        dest.writeString(pictureUrl);
        // The type is written as its ordinal with -1 for null. The Parcel constructor reverses
        // this through values(), so both sides must share the UserType constant order.
        dest.writeInt(userType == null ? -1 : userType.ordinal());
    }

    protected PostCheer(Parcel in) {
        this.userId = in.readLong();
        this.displayName = in.readString();
        this.pictureUrl = in.readString();
        int tmpUserType = in.readInt();
        // The read order matches writeToParcel: id, name, picture, then type.
        this.userType = tmpUserType == -1 ? null : MobileUser.UserType.values()[tmpUserType];
    }

    public static final Parcelable.Creator<PostCheer> CREATOR = new Parcelable.Creator<PostCheer>() {
        @Override
        public PostCheer createFromParcel(Parcel source) {
            return new PostCheer(source);
        }

        @Override
        public PostCheer[] newArray(int size) {
            return new PostCheer[size];
        }
    };
}
