/*
 * Carries one friend entry through an Android Parcel and compares entries by value. writeToParcel
 * and the Parcel constructor must handle fields in the same order; an empty picture URL is sent as
 * a 0 flag, and on reading it becomes a fixed default image URL.
 */
package com.pelvivio.aps.runner.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Friend implements Parcelable {

    String id;
    String displayName;
    String pictureUrl;
    boolean linked;
    boolean enabled;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(displayName);
        // A null or empty URL writes only the flag 0, so the reader knows not to read a string.
        if (TextUtils.isEmpty(pictureUrl)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(pictureUrl);
        }
        dest.writeInt(linked ? 1 : 0);
        dest.writeInt(enabled ? 1 : 0);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. A round trip of an empty pictureUrl gives
     * back the default URL, so the copy is not equal to the original.
     */
    Friend(Parcel in) {
        id = in.readString();
        displayName = in.readString();
        if (in.readInt() == 1) {
            pictureUrl = in.readString();
        } else {
            pictureUrl = "http://images.example/Assets/Running/460/Interval-Training-for-Speed460.jpg";
        }
        linked = in.readInt() == 1 ? true : false;
        enabled = in.readInt() == 1 ? true : false;
    }

    /**
     * Parcel-based instances are produced through FriendCreator.
     */
    public static final Parcelable.Creator<Friend> CREATOR
            = new FriendCreator();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Friend friend = (Friend) o;

        // Compares all five fields. id and displayName are expected to be non-null, while
        // pictureUrl may be null on both sides.
        return enabled == friend.enabled
                && linked == friend.linked
                && displayName.equals(friend.displayName)
                && id.equals(friend.id)
                && !(pictureUrl != null ? !pictureUrl.equals(friend.pictureUrl) : friend.pictureUrl != null);
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals with the factor 31, so equal friends hash alike.
        int result = id.hashCode();
        result = 31 * result + displayName.hashCode();
        result = 31 * result + (pictureUrl != null ? pictureUrl.hashCode() : 0);
        result = 31 * result + (linked ? 1 : 0);
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Friend{" +
                "mId='" + id + '\'' +
                ", mDisplayName='" + displayName + '\'' +
                ", mPictureUrl='" + pictureUrl + '\'' +
                ", mLinked=" + linked +
                ", mEnabled=" + enabled +
                '}';
    }
}
