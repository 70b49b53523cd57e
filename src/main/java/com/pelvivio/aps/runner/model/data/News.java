/*
 * Holds one recent-activity feed entry: a message, picture, workout guid, friend id, display name
 * and type, copied from a service RecentActivity. It is passed between components as a Parcelable.
 * Each of the six strings is written after a 0/1 presence flag, and the parcel constructor reads
 * them back in the same order.
 */
package com.pelvivio.aps.runner.model.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralnoro.consumer.spider.apis.domain.RecentActivity;

public class News implements Parcelable {

    String message;
    String pictureUrl;
    String workoutGuid;
    String friendId;
    String displayName;
    String type;

    @Override
    public String toString() {
        return "RecentActivity{" +
                "mMessage='" + message + '\'' +
                ", mPictureUrl='" + pictureUrl + '\'' +
                ", mWorkoutGuid='" + workoutGuid + '\'' +
                ", mFriendId='" + friendId + '\'' +
                ", mDisplayName='" + displayName + '\'' +
                ", mType='" + type + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // TextUtils.isEmpty treats null and "" alike, so an empty string is written as absent and
        // comes back from the parcel as null.
        if (TextUtils.isEmpty(message)) {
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
        if (TextUtils.isEmpty(workoutGuid)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(workoutGuid);
        }
        if (TextUtils.isEmpty(friendId)) {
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
        if (TextUtils.isEmpty(type)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(type);
        }
    }


    public News(RecentActivity recentActivity) {
        this.message = recentActivity.getMessage();
        this.pictureUrl = recentActivity.getPictureUrl();
        this.workoutGuid = recentActivity.getWorkoutGuid();
        // The friend id is the service user id when that is present, otherwise the value of
        // getFacebookUserId, which may itself be null.
        if (recentActivity.getUserId() != null) {
            this.friendId = recentActivity.getUserId();
        } else {
            this.friendId = recentActivity.getFacebookUserId();
        }
        this.displayName = recentActivity.getDisplayName();
        this.type = recentActivity.getType();
        recentActivity.getPostId();
    }

    /**
     * Each flag must be read before its string. Reading a string where only a 0 flag was written
     * would shift every later field.
     */
    private News(Parcel in) {
        if (in.readInt() == 1) {
            this.message = in.readString();
        } else {
            this.message = null;
        }
        // With no else branch, pictureUrl keeps its default null when the flag is 0, which matches
        // the other fields.
        if (in.readInt() == 1) {
            this.pictureUrl = in.readString();
        }
        if (in.readInt() == 1) {
            this.workoutGuid = in.readString();
        } else {
            this.workoutGuid = null;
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
        if (in.readInt() == 1) {
            this.type = in.readString();
        } else {
            this.type = null;
        }
    }

    /**
     * Android finds this field by name to rebuild News objects from a parcel, so it must stay
     * public, static, final and named CREATOR.
     */
    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };
}
