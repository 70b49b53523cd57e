/*
 * Holds one high-five on a workout: who gave it (id, display name and picture URL), built from
 * server JSON or rebuilt from a Parcel. Like a comment, it falls back to a fixed default picture
 * URL on both paths, so pictureUrl is never null or empty after construction. Fields are parcelled
 * behind int presence flags, in one order shared by writer and reader.
 */
package com.pelvivio.aps.runner.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutHighFive implements Parcelable {
    public static final Parcelable.Creator<WorkoutHighFive> CREATOR = new WorkoutHighFiveCreator();

    String friendId;
    String pictureUrl;
    String displayName;

    /**
     * userId takes precedence over facebookId; missing or JSON-null keys leave the field null.
     */
    public WorkoutHighFive(JSONObject inJSON) throws JSONException {
        if (inJSON.has("userId") && !inJSON.isNull("userId")) {
            friendId = inJSON.getString("userId");
        } else if (inJSON.has("facebookId") && !inJSON.isNull("facebookId")) {
            friendId = inJSON.getString("facebookId");
        }
        if (inJSON.has("displayName") && !inJSON.isNull("displayName")) {
            displayName = inJSON.getString("displayName");
        }
        if (inJSON.has("pictureUrl") && !inJSON.isNull("pictureUrl")) {
            pictureUrl = inJSON.getString("pictureUrl");
        }
        // Both a missing and an empty picture URL get the default.
        if (TextUtils.isEmpty(pictureUrl)) {
            pictureUrl = "http://images.example/Assets/Running/460/Interval-Training-for-Speed460.jpg";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is pictureUrl, friendId, displayName, which differs from WorkoutComment; the
     * private constructor must keep this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (TextUtils.isEmpty(pictureUrl)) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(pictureUrl);
        }
        // A null test rather than isEmpty, so an empty friendId survives the round trip as "".
        if (friendId == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(friendId);
        }
        if (TextUtils.isEmpty(displayName)) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(displayName);
        }
    }

    /**
     * A flag other than 1 gives the default picture URL or null for the other fields.
     */
    private WorkoutHighFive(Parcel parcel) {
        if (parcel.readInt() == 1) {
            pictureUrl = parcel.readString();
        } else {
            pictureUrl = "http://images.example/Assets/Running/460/Interval-Training-for-Speed460.jpg";
        }
        if (parcel.readInt() == 1) {
            friendId = parcel.readString();
        } else {
            friendId = null;
        }
        if (parcel.readInt() == 1) {
            displayName = parcel.readString();
        } else {
            displayName = null;
        }
    }

    public String getFriendId() {
        return friendId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // All three fields are compared null-safely; instanceof lets subclass instances compare
        // equal.
        if (!(o instanceof WorkoutHighFive)) return false;

        WorkoutHighFive that = (WorkoutHighFive) o;

        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
            return false;
        if (friendId != null ? !friendId.equals(that.friendId) : that.friendId != null)
            return false;
        if (pictureUrl != null ? !pictureUrl.equals(that.pictureUrl) : that.pictureUrl != null)
            return false;

        return true;
    }

    /**
     * Uses the same three fields as equals, with 0 for any null.
     */
    @Override
    public int hashCode() {
        int result;
        result = friendId != null ? friendId.hashCode() : 0;
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (pictureUrl != null ? pictureUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WorkoutComment{");
        sb.append("mFriendId='").append(friendId).append('\'');
        sb.append(", mDisplayName='").append(displayName).append('\'');
        sb.append(", mPictureUrl='").append(pictureUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
