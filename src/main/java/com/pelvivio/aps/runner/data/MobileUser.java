/*
 * Models a user with an id, names, a picture URL and two follow statuses, and builds users from
 * JSON or from a Parcel. Both paths replace missing names with "" and a missing or empty picture
 * with a fixed default image URL, so parsed users never have null strings. The id-only constructor
 * leaves the strings null and sets both statuses to NO. getDisplayName falls back to first and
 * last names when no display name is set.
 */
package com.pelvivio.aps.runner.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileUser implements android.os.Parcelable {

    /**
     * Only the constructors set it; no setter exists.
     */
    private long userId;
    String displayName;
    String firstName;
    String lastName;
    String pictureUrl;

    FollowStatus userSharing;
    FollowStatus friendSharing;

    public MobileUser(long userId) {
        this.userId = userId;

        userSharing = FollowStatus.NO;
        friendSharing = FollowStatus.NO;
    }

    public MobileUser(JSONObject json) throws JSONException {
        // userId is required: getLong throws JSONException when the key is absent.
        userId = json.getLong("userId");

        if (json.has("displayName") && json.isNull("displayName") == false) {
            displayName = json.getString("displayName");
        } else {
            displayName = "";
        }

        if (json.has("firstName") && json.isNull("firstName") == false) {
            firstName = json.getString("firstName");
        } else {
            firstName = "";
        }

        if (json.has("lastName") && json.isNull("lastName") == false) {
            lastName = json.getString("lastName");
        } else {
            lastName = "";
        }

        // Null, absent and empty values all end up as the default URL through the isEmpty check
        // below.
        if (json.has("pictureUrl") && json.isNull("pictureUrl") == false) {
            pictureUrl = json.getString("pictureUrl");
        }
        if (TextUtils.isEmpty(pictureUrl)) {
            pictureUrl = "http://images.example/Assets/Running/460/Interval-Training-for-Speed460.jpg";
        }

        if (json.has("userSharing") && json.isNull("userSharing") == false) {
            // The integer is used as an index into FollowStatus values, so 0 maps to the first
            // constant. An index outside the enum range throws ArrayIndexOutOfBoundsException.
            userSharing = FollowStatus.values()[json.getInt("userSharing")];
        } else {
            userSharing = FollowStatus.NO;
        }

        if (json.has("friendSharing") && json.isNull("friendSharing") == false) {
            friendSharing = FollowStatus.values()[json.getInt("friendSharing")];
        } else {
            friendSharing = FollowStatus.NO;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        // Each string writes a flag of 1 followed by the text, or just 0 when it is null or empty.
        // Both sharing statuses must be non-null here, because ordinal is called on them.
        if (TextUtils.isEmpty(displayName)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(displayName);
        }
        if (TextUtils.isEmpty(firstName)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(firstName);
        }
        if (TextUtils.isEmpty(lastName)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(lastName);
        }
        if (TextUtils.isEmpty(pictureUrl)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(pictureUrl);
        }
        dest.writeInt(userSharing.ordinal());
        dest.writeInt(friendSharing.ordinal());
    }

    public static final Parcelable.Creator<MobileUser> CREATOR = new MobileUserCreator();

    /**
     * Reads fields in the same order writeToParcel used. A 0 flag becomes "" for the names and the
     * default URL for the picture, so a user from the id-only constructor comes back with non-null
     * strings and is no longer equal to the original.
     */
    private MobileUser(Parcel in) {
        userId = in.readLong();
        if (in.readInt() == 1) {
            displayName = in.readString();
        } else {
            displayName = "";
        }
        if (in.readInt() == 1) {
            firstName = in.readString();
        } else {
            firstName = "";
        }     
        if (in.readInt() == 1) {
            lastName = in.readString();
        } else {
            lastName = "";
        }
        if (in.readInt() == 1) {
            pictureUrl = in.readString();
        } else {
            pictureUrl = "http://images.example/Assets/Running/460/Interval-Training-for-Speed460.jpg";
        }

        // Restores the statuses from the ordinals written by writeToParcel.
        userSharing = FollowStatus.values()[in.readInt()];
        friendSharing = FollowStatus.values()[in.readInt()];

    }

    public long getUserId() {
        return userId;
    }

    public String getDisplayName() {
        // Builds "first last" only when displayName is empty and at least one name is non-empty.
        // For example, first "X" with an empty last name gives "X " with a trailing space. A null
        // part prints as "null".
        if (TextUtils.isEmpty(displayName)
                && !(TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName))) {
            return String.format("%s %s", firstName, lastName);
        } else {
            return displayName;
        }
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public FollowStatus getUserSharing() {
        return userSharing;
    }

    public void setUserSharing(FollowStatus userSharing) {
        this.userSharing = userSharing;
    }

    public FollowStatus getFriendSharing() {
        return friendSharing;
    }

    public void setFriendSharing(FollowStatus friendSharing) {
        this.friendSharing = friendSharing;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MobileUser that = (MobileUser) o;

        // Compares all seven fields, treating two null strings as equal; the enum statuses are
        // compared by identity.
        return userId == that.userId &&
                !(displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) &&
                !(firstName != null ? !firstName.equals(that.firstName) : that.firstName != null) &&
                friendSharing == that.friendSharing &&
                !(lastName != null ? !lastName.equals(that.lastName) : that.lastName != null) &&
                !(pictureUrl != null ? !pictureUrl.equals(that.pictureUrl) : that.pictureUrl != null) &&
                userSharing == that.userSharing;

    }

    @Override
    public int hashCode() {
        int result;
        // Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half, then mixes
        // in the same fields as equals with the factor 31.
        result = (int) (userId ^ (userId >>> 32));
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (pictureUrl != null ? pictureUrl.hashCode() : 0);
        result = 31 * result + (userSharing != null ? userSharing.hashCode() : 0);
        result = 31 * result + (friendSharing != null ? friendSharing.hashCode() : 0);
        return result;
    }
}
