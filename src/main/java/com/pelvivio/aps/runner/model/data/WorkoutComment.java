/*
 * Holds one comment on a workout as a friend id, message text, display name and picture URL, built
 * either from the API-domain comment object or by unpacking an Android Parcel. Fields are set only
 * in the constructors and read through getters. equals and hashCode compare all four fields, so
 * two comments with the same text from the same person are equal. writeToParcel and the private
 * Parcel constructor must agree on the field order (message, picture URL, friend id, display name)
 * and on the int presence flag written before each string.
 */
package com.pelvivio.aps.runner.model.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class WorkoutComment implements Parcelable {
    /**
     * Filled from getUserId, or from getFacebookUserId when that is null, so the value alone does
     * not show which kind of id it is.
     */
    String friendId;
    String message;
    String displayName;
    String pictureUrl;

    public String getDisplayName() {
        return displayName;
    }

    public String getFriendId() {
        return friendId;
    }

    public String getMessage() {
        return message;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WorkoutComment)) {
            return false;
        }

        WorkoutComment that = (WorkoutComment) o;

        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) {
            return false;
        }
        if (friendId != null ? !friendId.equals(that.friendId) : that.friendId != null) {
            return false;
        }
        if (message != null ? !message.equals(that.message) : that.message != null) {
            return false;
        }
        if (pictureUrl != null ? !pictureUrl.equals(that.pictureUrl) : that.pictureUrl != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the 31-multiplier scheme, treating null as
        // 0, so equal comments always hash alike.
        int result = friendId != null ? friendId.hashCode() : 0;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (pictureUrl != null ? pictureUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "WorkoutComment{" +
                "mFriendId='" + friendId + '\'' +
                ", mMessage='" + message + '\'' +
                ", mDisplayName='" + displayName + '\'' +
                ", mPictureUrl='" + pictureUrl + '\'' +
                '}';
    }

    public static final Creator<WorkoutComment> CREATOR = new Creator<WorkoutComment>() {
        @Override
        public WorkoutComment createFromParcel(Parcel in) {
            return new WorkoutComment(in);
        }

        @Override
        public WorkoutComment[] newArray(int size) {
            return new WorkoutComment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each value is preceded by a presence flag (1 = written, 0 = absent)
        if (TextUtils.isEmpty(message)) {
            // An empty message is written as absent, so after a round trip it reads back as null
            // rather than as an empty string.
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(message);
        }

        if (TextUtils.isEmpty(pictureUrl)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(pictureUrl);
        }

        // Unlike the other fields, friend id is tested only for null, so an empty id is still
        // written and comes back as an empty string.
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

    /**
     * Copies every field from the API object; other must be non-null because its getters are
     * called unconditionally.
     */
    public WorkoutComment(com.ralnoro.consumer.spider.apis.domain.WorkoutComment other) {
        if (other.getUserId() != null) {
            this.friendId = other.getUserId();
        } else {
            this.friendId = other.getFacebookUserId();
        }
        this.message = other.getMessage();
        this.displayName = other.getDisplayName();
        this.pictureUrl = other.getPictureUrl();
    }

    /**
     * Reads in exactly the order writeToParcel wrote. Each flag int is consumed before its string,
     * and reading a string whose flag was 0 would shift every later field.
     */
    private WorkoutComment(Parcel in) {
        if (in.readInt() == 1) {
            this.message = in.readString();
        } else {
            this.message = null;
        }

        // No else branch is needed here because the field still holds its initial null.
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
