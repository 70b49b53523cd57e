/*
 * Holds one high-five on a workout, made up of the friend id, display name and picture URL of the
 * person who gave it. It is taken from the API-domain high-five object or rebuilt from an Android
 * Parcel. It mirrors the comment type without a message, and equals and hashCode use all three
 * fields. The parcel layout is picture URL, friend id, display name, each preceded by an int that
 * is 1 when a string follows, and the Parcel constructor reads in that same order.
 */
package com.pelvivio.aps.runner.model.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class WorkoutHighFive implements Parcelable {
    /**
     * Set from getUserId, falling back to getFacebookUserId when the user id is null.
     */
    String friendId;
    String displayName;
    String pictureUrl;

    public String getDisplayName() {
        return displayName;
    }

    public String getFriendId() {
        return friendId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WorkoutHighFive)) {
            return false;
        }

        WorkoutHighFive that = (WorkoutHighFive) o;

        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) {
            return false;
        }
        if (friendId != null ? !friendId.equals(that.friendId) : that.friendId != null) {
            return false;
        }
        if (pictureUrl != null ? !pictureUrl.equals(that.pictureUrl) : that.pictureUrl != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the friend id hash and folds in display name, then picture URL, with
        // multiplier 31. Null fields add 0, matching the null-tolerant equals.
        int result = friendId != null ? friendId.hashCode() : 0;
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (pictureUrl != null ? pictureUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "WorkoutComment{" +
                "mFriendId='" + friendId + '\'' +
                ", mDisplayName='" + displayName + '\'' +
                ", mPictureUrl='" + pictureUrl + '\'' +
                '}';
    }

    public static final Creator<WorkoutHighFive> CREATOR = new Creator<WorkoutHighFive>() {
        @Override
        public WorkoutHighFive createFromParcel(Parcel in) {
            return new WorkoutHighFive(in);
        }

        @Override
        public WorkoutHighFive[] newArray(int size) {
            return new WorkoutHighFive[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each value is preceded by a presence flag (1 = written, 0 = absent)
        if (TextUtils.isEmpty(pictureUrl)) {
            // An empty or null picture URL writes flag 0 and no string, so it reads back as null.
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(pictureUrl);
        }

        // Friend id is checked only for null, so an empty id round-trips as an empty string.
        if (friendId == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(friendId);
        }

        if (TextUtils.isEmpty(displayName)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(displayName);
        }
    }

    public WorkoutHighFive(com.ralnoro.consumer.spider.apis.domain.WorkoutHighFive other) {
        if (other.getUserId() != null) {
            this.friendId = other.getUserId();
        } else {
            this.friendId = other.getFacebookUserId();
        }
        this.displayName = other.getDisplayName();
        this.pictureUrl = other.getPictureUrl();
    }

    /**
     * Each readInt consumes a flag written by writeToParcel, and the string is read only when that
     * flag is 1, which keeps the following fields aligned.
     */
    private WorkoutHighFive(Parcel in) {
        if (in.readInt() == 1) {
            this.pictureUrl = in.readString();
        }


        if (in.readInt() == 1) {
            this.friendId = in.readString();
        } else {
            this.friendId = null;
        }

        if (in.readInt() == 1) {
            this.displayName = in.readString();
        } else {
            this.displayName = null;
        }
    }

}
