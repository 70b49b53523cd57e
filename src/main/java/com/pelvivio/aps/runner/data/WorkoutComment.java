/*
 * Holds one comment on a workout, with the author's id, display name, picture URL and message
 * text, and builds it from server JSON or rebuilds it from a Parcel. Both paths fall back to the
 * same fixed default picture URL when none is given, so pictureUrl is never null or empty after
 * either constructor. The parcel methods write each field behind an int presence flag, and the
 * read order must match the write order.
 */
package com.pelvivio.aps.runner.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutComment implements Parcelable {
    public static final Parcelable.Creator<WorkoutComment> CREATOR = new WorkoutCommentCreator();

    String friendId;
    String message;
    String pictureUrl;
    String displayName;

    /**
     * Each optional key stays null when it is missing or holds a JSON null; userId takes
     * precedence over facebookId for the author id.
     */
    public WorkoutComment(JSONObject inJSON) throws JSONException {
        if (inJSON.has("userId") && !inJSON.isNull("userId")) {
            friendId = inJSON.getString("userId");
        } else if (inJSON.has("facebookId") && !inJSON.isNull("facebookId")) {
            friendId = inJSON.getString("facebookId");
        }
        if (inJSON.has("message") && !inJSON.isNull("message")) {
            message = inJSON.getString("message");
        }
        if (inJSON.has("displayName") && !inJSON.isNull("displayName")) {
            displayName = inJSON.getString("displayName");
        }
        if (inJSON.has("pictureUrl") && !inJSON.isNull("pictureUrl")) {
            pictureUrl = inJSON.getString("pictureUrl");
        }
        // Also replaces an empty string, not just a missing key, with the default picture.
        if (TextUtils.isEmpty(pictureUrl)) {
            pictureUrl = "http://images.example/Assets/Running/460/Interval-Training-for-Speed460.jpg";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes message, pictureUrl, friendId and displayName in that order, each after a 1 or 0
     * flag; the private constructor reads them in the same order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (TextUtils.isEmpty(message)) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(message);
        }
        if (TextUtils.isEmpty(pictureUrl)) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(pictureUrl);
        }
        // Checked with a null test rather than isEmpty, so an empty friendId is kept as "", while
        // an empty message or displayName comes back as null.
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
     * A flag of 1 means the string follows; otherwise the field gets its default, null for most
     * fields and the default URL for the picture.
     */
    private WorkoutComment(Parcel parcel) {
        if (parcel.readInt() == 1) {
            message = parcel.readString();
        } else {
            message = null;
        }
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

    public String getMessage() {
        return message;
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
        // Uses instanceof, so subclass instances can compare equal; all four fields are compared
        // null-safely.
        if (!(o instanceof WorkoutComment)) return false;

        WorkoutComment that = (WorkoutComment) o;

        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
            return false;
        if (friendId != null ? !friendId.equals(that.friendId) : that.friendId != null)
            return false;
        if (message != null ? !message.equals(that.message) : that.message != null)
            return false;
        if (pictureUrl != null ? !pictureUrl.equals(that.pictureUrl) : that.pictureUrl != null)
            return false;

        return true;
    }

    /**
     * Combines the four fields that equals checks, using 0 for any null.
     */
    @Override
    public int hashCode() {
        int result;
        result = friendId != null ? friendId.hashCode() : 0;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (pictureUrl != null ? pictureUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WorkoutComment{");
        sb.append("mFriendId='").append(friendId).append('\'');
        sb.append(", mMessage='").append(message).append('\'');
        sb.append(", mDisplayName='").append(displayName).append('\'');
        sb.append(", mPictureUrl='").append(pictureUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
