/*
 * Holds one entry of a recent-activity feed, built from a server JSON object and passed between
 * Android components as a Parcelable. The JSON constructor copies each present, non-null key into
 * a string field and falls back to a fixed default image URL when no picture is given.
 * writeToParcel and the private Parcel constructor mirror each other field by field. Each string
 * travels as a 0/1 presence flag followed by the value when the flag is 1, so the write and read
 * orders must stay identical.
 */
package com.pelvivio.aps.runner.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentActivity implements Parcelable {

    public static final Creator<RecentActivity> CREATOR = new RecentActivityCreator();
    String message;
    String pictureUrl;
    String workoutGuid;
    String friendId;
    String displayName;
    String type;

    /**
     * A null object yields an instance with every field null, including pictureUrl, because the
     * return comes before the default image is applied.
     */
    public RecentActivity(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }

        if (jsonObject.has("message") && !jsonObject.isNull("message")) {
            this.message = jsonObject.getString("message");
        }
        if (jsonObject.has("pictureUrl") && !jsonObject.isNull("pictureUrl")) {
            this.pictureUrl = jsonObject.getString("pictureUrl");
        }
        // Runs after the optional read, so a missing, null or empty "pictureUrl" all end up as the
        // default image URL.
        if (TextUtils.isEmpty(pictureUrl)) {
            this.pictureUrl = "http://images.example/Assets/Running/460/Interval-Training-for-Speed460.jpg";
        }
        if (jsonObject.has("workoutGuid") && !jsonObject.isNull("workoutGuid")) {
            this.workoutGuid = jsonObject.getString("workoutGuid");
        }
        // userId wins over facebookId: when both keys carry values facebookId is ignored, and when
        // neither does friendId stays null.
        if (jsonObject.has("userId") && !jsonObject.isNull("userId")) {
            this.friendId = jsonObject.getString("userId");
        } else if (jsonObject.has("facebookId") && !jsonObject.isNull("facebookId")) {
            this.friendId = jsonObject.getString("facebookId");
        }
        if (jsonObject.has("displayName") && !jsonObject.isNull("displayName")) {
            this.displayName = jsonObject.getString("displayName");
        }
        if (jsonObject.has("type") && !jsonObject.isNull("type")) {
            this.type = jsonObject.getString("type");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Empty strings are written as absent with flag 0, so after a round trip an empty message, id,
     * name or type comes back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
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

    /**
     * Reads the six flag/value pairs in the same order writeToParcel writes them; changing either
     * order shifts every later read onto the wrong field.
     */
    private RecentActivity(Parcel in) {
        if (in.readInt() == 1) {
            this.message = in.readString();
        } else {
            this.message = null;
        }
        if (in.readInt() == 1) {
            this.pictureUrl = in.readString();
        } else {
            // An absent picture becomes the default URL here as well. A copy rebuilt from a parcel
            // therefore never has a null pictureUrl, even when the instance that wrote it did, as
            // after a null JSON object.
            this.pictureUrl = "http://images.example/Assets/Running/460/Interval-Training-for-Speed460.jpg";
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

    public String getMessage() {
        return message;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getWorkoutGuid() {
        return workoutGuid;
    }

    public String getFriendId() {
        return friendId;
    }

    public String getDisplayName() {
        return displayName;
    }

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
}
