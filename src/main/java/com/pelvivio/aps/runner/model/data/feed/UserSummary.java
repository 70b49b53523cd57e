/*
 * Summarizes a user's profile for the feed: post, follower and following counts, display name,
 * picture, two sharing statuses, an access flag and user type. It converts the spider API domain
 * object and passes the result through Parcels.
 */
package com.pelvivio.aps.runner.model.data.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvivio.aps.runner.model.data.MobileUser;

public class UserSummary implements Parcelable {

    private int totalPosts;
    private int totalFollowers;
    private int totalFollowing;
    private String displayName;
    private String pictureUrl;
    /**
     * Starts true, so a summary built from a null source still reports access.
     */
    boolean access = true;

    MobileUser.ShareStatus userSharing;
    MobileUser.ShareStatus friendSharing;
    MobileUser.UserType userType;

    public UserSummary(com.ralnoro.consumer.spider.apis.domain.UserSummary spiderUserSummary) {
        if (spiderUserSummary == null) {
            return;
        }
        totalPosts = spiderUserSummary.getTotalPosts();
        totalFollowers = spiderUserSummary.getTotalFollowers();
        totalFollowing = spiderUserSummary.getTotalFollowing();
        // A null name becomes the empty string, so for a non-null source this constructor never
        // leaves displayName null.
        displayName = spiderUserSummary.getDisplayName() != null ? spiderUserSummary.getDisplayName() : "";
        pictureUrl = spiderUserSummary.getPictureUrl();
        // The API sends sharing statuses as integers that are used directly as ShareStatus
        // ordinals. Each must lie between 0 and the constant count minus one, or the array index
        // throws ArrayIndexOutOfBoundsException.
        userSharing = MobileUser.ShareStatus.values()[spiderUserSummary.getUserSharing()];
        friendSharing = MobileUser.ShareStatus.values()[spiderUserSummary.getFriendSharing()];
        access = spiderUserSummary.isAccess();
        userType = MobileUser.UserType.valueForName(spiderUserSummary.getUserType());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.totalPosts);
        dest.writeInt(this.totalFollowers);
        dest.writeInt(this.totalFollowing);
        dest.writeString(this.displayName);
        dest.writeString(this.pictureUrl);
        // Enum fields are written as ordinals with -1 for null, and access as a single byte of 1
        // or 0. The Parcel constructor reads all nine values back in this order.
        dest.writeInt(this.userSharing == null ? -1 : this.userSharing.ordinal());
        dest.writeInt(this.friendSharing == null ? -1 : this.friendSharing.ordinal());
        dest.writeByte(this.access ? (byte) 1 : (byte) 0);
        dest.writeInt(this.userType != null ? this.userType.ordinal() : -1);
    }

    protected UserSummary(Parcel in) {
        this.totalPosts = in.readInt();
        this.totalFollowers = in.readInt();
        this.totalFollowing = in.readInt();
        this.displayName = in.readString();
        this.pictureUrl = in.readString();
        int tmpUserSharing = in.readInt();
        this.userSharing = tmpUserSharing == -1 ? null : MobileUser.ShareStatus.values()[tmpUserSharing];
        int tmpFriendSharing = in.readInt();
        this.friendSharing = tmpFriendSharing == -1 ? null : MobileUser.ShareStatus.values()[tmpFriendSharing];
        // Any nonzero byte reads as true, matching the 1 written for true.
        this.access = in.readByte() != 0;
        int tmpUserType = in.readInt();
        this.userType = tmpUserType == -1 ? null : MobileUser.UserType.values()[tmpUserType];
    }

    public static final Parcelable.Creator<UserSummary> CREATOR = new Parcelable.Creator<UserSummary>() {
        @Override
        public UserSummary createFromParcel(Parcel source) {
            return new UserSummary(source);
        }

        @Override
        public UserSummary[] newArray(int size) {
            return new UserSummary[size];
        }
    };
}
