/*
 * Holds one comment on a post: the commenter's id, name and picture URL, the text, the creation
 * time and the user type. A comment is created from plain values, from the spider API domain
 * object or from a Parcel, and is stored in a Post's comment list, whose typed-list parceling goes
 * through CREATOR.
 */
package com.pelvivio.aps.runner.model.data.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvivio.aps.runner.model.data.MobileUser;

import java.util.Date;

public class PostComment implements Parcelable {
    private long userId;
    private String displayName;
    private String message;
    private String pictureUrl;
    private Date createdDate;
    private MobileUser.UserType userType;


    /**
     * Stores the given references as they are, including nulls. A null date and a null type both
     * survive parceling through the -1 markers in writeToParcel.
     */
    public PostComment(long userId, String displayName, String message, String pictureUrl, Date createdDate, MobileUser.UserType userType) {
        this.userId = userId;
        this.displayName = displayName;
        this.message = message;
        this.pictureUrl = pictureUrl;
        this.createdDate = createdDate;
        this.userType = userType;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMessage() {
        return message;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public long getUserId() {
        return userId;
    }

    public MobileUser.UserType getUserType() {
        return userType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.userId);
        dest.writeString(this.displayName);
        dest.writeString(this.message);
        dest.writeString(this.pictureUrl);
        // The date travels as epoch milliseconds and the type as its ordinal, each with -1 for
        // null. The Parcel constructor reads them back in this same order, after the three
        // strings.
        dest.writeLong(this.createdDate != null ? this.createdDate.getTime() : -1);
        dest.writeInt(this.userType == null ? -1 : this.userType.ordinal());
    }

    public PostComment(com.ralnoro.consumer.spider.apis.domain.PostComment spiderComment) {
        // A null source leaves id 0 and every reference field null.
        if (spiderComment == null) {
            return;
        }

        userId = spiderComment.getUserId();
        displayName = spiderComment.getDisplayName();
        message = spiderComment.getMessage();
        pictureUrl = spiderComment.getPictureUrl();
        createdDate = spiderComment.getCreatedDate();
        userType = MobileUser.UserType.valueForName(spiderComment.getUserType());
    }


    protected PostComment(Parcel in) {
        this.userId = in.readLong();
        this.displayName = in.readString();
        this.message = in.readString();
        this.pictureUrl = in.readString();
        long tmpCreatedDate = in.readLong();
        this.createdDate = tmpCreatedDate == -1 ? null : new Date(tmpCreatedDate);
        int tmpUserType = in.readInt();
        // A non-negative value indexes values() directly, so it must come from writeToParcel with
        // the same UserType order.
        this.userType = tmpUserType == -1 ? null : MobileUser.UserType.values()[tmpUserType];
    }

    public static final Parcelable.Creator<PostComment> CREATOR = new Parcelable.Creator<PostComment>() {
        @Override
        public PostComment createFromParcel(Parcel source) {
            return new PostComment(source);
        }

        @Override
        public PostComment[] newArray(int size) {
            return new PostComment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
