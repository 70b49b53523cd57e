/*
 * Models a user as the app sees them: names, picture, two sharing states, an access flag and a
 * user type. An instance is built from just an id, from a service domain user, or from a parcel.
 * equals and hashCode cover the same nine fields, so two instances are equal exactly when every
 * field matches. Enums pass through the parcel as ordinals, with -1 standing for null, and the
 * parcel constructor reads fields in the same order writeToParcel writes them.
 */
package com.pelvivio.aps.runner.model.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

public class MobileUser implements Parcelable {
    private static final String LOG_TAG = "MobileUser";

    public enum ShareStatus {
        NO, YES, REQUESTED
    }

    public enum UserType {
        DEFAULT,
        GLOBAL,
        UNKNOWN;

        /**
         * Maps a name onto a constant with the exact, case-sensitive valueOf. A null name gives
         * DEFAULT, and so does a name with no matching constant, after a warning is logged, so
         * callers never get null or an exception. For example "GLOBAL" gives GLOBAL, while
         * "global" gives DEFAULT.
         */
        public static UserType valueForName(String name) {
            UserType result = DEFAULT;

            if (name != null) {
                try {
                    result = valueOf(name);
                } catch (IllegalArgumentException iaEx) {
                    Log.w(LOG_TAG, "User type parser issue.", iaEx);
                }
            }

            return result;
        }
    }

    private long userId;
    String displayName;
    String firstName;
    String lastName;
    String pictureUrl;
    ShareStatus userSharing;
    ShareStatus friendSharing;
    /**
     * Defaults to true, which the id-only constructor keeps; the domain and parcel constructors
     * overwrite it.
     */
    boolean access = true;
    UserType userType;

    /**
     * Initialize this user identifier. Required.
     */
    public MobileUser(long userId) {
        this.userId = userId;

        // A new user shares nothing in either direction and has the DEFAULT type, so neither
        // sharing field and not the type is null after this constructor.
        friendSharing = userSharing = ShareStatus.NO;
        userType = UserType.DEFAULT;
    }

    /**
     * @return the display name, or "first last" when the display name is empty
     */
    public String getFullName() {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }

        // When both name parts are empty, the display name is returned as it stands, and it may be
        // null or empty. For example, display name "" with first name "Ann" and last name "Lee"
        // gives "Ann Lee".
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            return displayName;
        } else {
            return String.format("%s %s", firstName, lastName);
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MobileUser)) return false;

        MobileUser that = (MobileUser) o;

        if (userId != that.userId) return false;
        if (access != that.access) return false;
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
            return false;
        if (firstName != null ? !firstName.equals(that.firstName) : that.firstName != null)
            return false;
        if (lastName != null ? !lastName.equals(that.lastName) : that.lastName != null)
            return false;
        if (pictureUrl != null ? !pictureUrl.equals(that.pictureUrl) : that.pictureUrl != null)
            return false;
        if (userSharing != that.userSharing) return false;
        if (friendSharing != that.friendSharing) return false;
        return userType == that.userType;

    }

    public long getUserId() {
        return userId;
    }

    public UserType getUserType() {
        return userType;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves. Each field is then
        // mixed in with the usual multiply-by-31 step, and nulls hash as 0, so the result agrees
        // with equals.
        int result = (int) (userId ^ (userId >>> 32));
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (pictureUrl != null ? pictureUrl.hashCode() : 0);
        result = 31 * result + (userSharing != null ? userSharing.hashCode() : 0);
        result = 31 * result + (friendSharing != null ? friendSharing.hashCode() : 0);
        result = 31 * result + (access ? 1 : 0);
        result = 31 * result + (userType != null ? userType.hashCode() : 0);
        return result;
    }

    public boolean isAccess() {
        return access;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.userId);
        dest.writeString(this.displayName);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.pictureUrl);
        // Ordinals are written instead of names, and the parcel constructor indexes values() with
        // them, so reordering the enum constants changes what a parcel decodes to.
        dest.writeInt(this.userSharing == null ? -1 : this.userSharing.ordinal());
        dest.writeInt(this.friendSharing == null ? -1 : this.friendSharing.ordinal());
        dest.writeByte(this.access ? (byte) 1 : (byte) 0);
        dest.writeInt(this.userType == null ? -1 : this.userType.ordinal());
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public ShareStatus getFriendSharing() {
        return friendSharing;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setUserType(String userType) {
        this.userType = UserType.valueForName(userType);
    }

    /**
     * status is an index into ShareStatus: 0 is NO, 1 is YES, 2 is REQUESTED. Any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    public void setUserSharing(int status) {
        this.userSharing = ShareStatus.values()[status];
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFriendSharing(int status) {
        this.friendSharing = ShareStatus.values()[status];
    }

    public void setAccess(boolean access) {
        this.access = access;
    }

    public MobileUser(com.ralnoro.consumer.spider.apis.domain.MobileUser resultsUser) {
        this.userId = resultsUser.getUserId();
        this.displayName = resultsUser.getDisplayName();
        this.firstName = resultsUser.getFirstName();
        this.lastName = resultsUser.getLastName();
        this.pictureUrl = resultsUser.getPictureUrl();
        // The domain sharing values are used directly as ShareStatus ordinals, so each must lie
        // between 0 and 2.
        this.userSharing = ShareStatus.values()[resultsUser.getUserSharing()];
        this.friendSharing = ShareStatus.values()[resultsUser.getFriendSharing()];
        this.access = resultsUser.isAccess();
        this.userType = UserType.valueForName(resultsUser.getUserType());
    }

    protected MobileUser(Parcel in) {
        this.userId = in.readLong();
        this.displayName = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.pictureUrl = in.readString();
        int tmpUserSharing = in.readInt();
        // -1 marks a null written by writeToParcel; any other value is used as an ordinal.
        this.userSharing = tmpUserSharing == -1 ? null : ShareStatus.values()[tmpUserSharing];
        int tmpFriendSharing = in.readInt();
        this.friendSharing = tmpFriendSharing == -1 ? null : ShareStatus.values()[tmpFriendSharing];
        this.access = in.readByte() != 0;
        int tmpUserType = in.readInt();
        this.userType = tmpUserType == -1 ? null : UserType.values()[tmpUserType];
    }

    public static final Parcelable.Creator<MobileUser> CREATOR = new Parcelable.Creator<MobileUser>() {
        @Override
        public MobileUser createFromParcel(Parcel source) {
            return new MobileUser(source);
        }

        @Override
        public MobileUser[] newArray(int size) {
            return new MobileUser[size];
        }
    };
}
